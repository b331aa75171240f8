/*
 * Starts the application with a default date format, prints the current time through the context's
 * ObjectMapper and two ids from YitIdHelper, then closes the context.
 */
package io.github.tordavia.core.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.yitter.idgen.YitIdHelper;

import java.time.LocalDateTime;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例应用：只引入本库，不声明本库的任何 Bean
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        // Builder properties are defaults, so a command-line spring.jackson.date-format, as the
        // tests pass, takes precedence.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.jackson.date-format=yyyy-MM-dd HH:mm:ss").run(args)) {
            System.out.println(context.getBean(ObjectMapper.class).writeValueAsString(LocalDateTime.now()));
            // Called after startup, so the ids use the worker id claimed while starting.
            System.out.println(YitIdHelper.nextId());
            System.out.println(YitIdHelper.nextId());
        }
    }

}
