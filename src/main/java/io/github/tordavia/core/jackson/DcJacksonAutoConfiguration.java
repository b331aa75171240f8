/*
 * Spring configuration that makes Jackson format LocalDateTime with the configured
 * spring.jackson.date-format pattern and passes Spring's Jackson2ObjectMapperBuilder to JsonUtils.
 * Both pieces sit in a nested configuration that is on by default.
 */
package io.github.tordavia.core.jackson;

import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import io.github.tordavia.core.properties.JacksonBuilder;
import io.github.tordavia.core.utils.JsonUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.jackson.JacksonProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@EnableConfigurationProperties(JacksonBuilder.class)
@Configuration(proxyBeanMethods = false)
public class DcJacksonAutoConfiguration {

    /**
     * Missing dc.jackson.optimize counts as true, so only an explicit value other than "true"
     * disables the nested beans.
     */
    @ConditionalOnProperty(value = "dc.jackson.optimize", havingValue = "true", matchIfMissing = true)
    @Configuration(proxyBeanMethods = false)
    static class JacksonOptimizeConfiguration {

        /**
         * Applies the configured spring.jackson.date-format to LocalDateTime serialization and deserialization.
         */
        @ConditionalOnProperty("spring.jackson.date-format")
        @Bean
        public Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperDateFormatBuilderCustomizer(JacksonProperties jacksonProperties) {
            // The pattern is parsed when the bean is created. An invalid pattern throws
            // IllegalArgumentException and fails context startup.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(jacksonProperties.getDateFormat()).withResolverStyle(ResolverStyle.SMART);
            // One formatter is shared by the serializer and the deserializer. Written values
            // therefore parse back with the same pattern.
            return jacksonObjectMapperBuilder -> jacksonObjectMapperBuilder.serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(formatter))
                    .deserializerByType(LocalDateTime.class, new LocalDateTimeDeserializer(formatter));
        }

        /**
         * Because it is nested, this class is active only while the enclosing optimize condition
         * holds.
         */
        @Configuration(proxyBeanMethods = false)
        static class JsonUtilsConfiguration {

            private static final Logger log = LoggerFactory.getLogger(JsonUtilsConfiguration.class);

            /**
             * Constructor injection makes the hand-off happen once, while the context starts.
             * JsonUtils then builds its mapper from the builder Spring supplies instead of its own
             * defaults.
             */
            public JsonUtilsConfiguration(Jackson2ObjectMapperBuilder builder) {
                JsonUtils.initJackson2ObjectMapperBuilder(builder);
                log.info("已使用Spring全局Jackson配置覆盖JsonUtils的jackson配置");
            }

        }

    }

}
