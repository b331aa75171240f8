/*
 * Unchecked exception with an optional numeric code and an alarm flag that starts false and can be
 * set after construction; the varargs constructor leaves the code null.
 */
package io.github.tordavia.core.exception;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.helpers.MessageFormatter;

/**
 * 调用异常
 */
@Getter
public class CallException extends RuntimeException {

    private final Integer code;

    @Setter
    private Boolean alarm = false;

    public CallException(String message, Throwable cause, Integer code) {
        super(message, cause);
        this.code = code;
    }

    /**
     * 消息中的每个 {} 依次由参数填充
     */
    public CallException(String message, Object... args) {
        // SLF4J fills each {} in order, e.g. "id {} missing" with 7 gives "id 7 missing"; extra
        // arguments are ignored.
        super(MessageFormatter.arrayFormat(message, args).getMessage());
        this.code = null;
    }

}
