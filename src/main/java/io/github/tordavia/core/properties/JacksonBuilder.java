/*
 * Spring binds the dc.jackson properties onto this bean, and optimize stays true unless a property
 * sets it.
 */
package io.github.tordavia.core.properties;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Jackson 配置，dc.jackson.optimize=false 时关闭 DcJacksonAutoConfiguration 的优化
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "dc.jackson")
public class JacksonBuilder {

    private Boolean optimize = true;

}
