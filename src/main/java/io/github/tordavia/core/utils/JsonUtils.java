/*
 * Every conversion goes through one shared ObjectMapper, which starts from a default builder and
 * is replaced whole when a configured builder is passed in.
 */
package io.github.tordavia.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * JSON 工具，Spring 启动前使用默认配置，启动后使用 Spring 全局 Jackson 配置
 */
public abstract class JsonUtils {

    /**
     * Volatile so a mapper swapped in by one thread is seen by conversions on other threads.
     */
    private static volatile ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();

    public static void initJackson2ObjectMapperBuilder(Jackson2ObjectMapperBuilder builder) {
        objectMapper = builder.build();
    }

    public static <T> T convertValue(Object value, Class<T> type) {
        return objectMapper.convertValue(value, type);
    }

}
