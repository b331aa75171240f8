/*
 * Call error with code 111 that keeps the list of failing field validations, so a handler can read
 * each field error through the getter.
 */
package io.github.tordavia.core.exception.call;

import io.github.tordavia.core.exception.CallException;
import lombok.Getter;

import java.util.List;

import org.springframework.validation.FieldError;

/**
 * 字段校验错误异常
 */
public class FieldErrorException extends CallException {

    private static final Integer CODE = 111;

    @Getter
    private final List<FieldError> errors;

    public FieldErrorException(Throwable cause, List<FieldError> errors) {
        super("字段错误", cause, CODE);
        // The list is stored as given, without checks for null or empty.
        this.errors = errors;
    }

    public FieldErrorException(List<FieldError> errors) {
        this(null, errors);
    }

    public FieldErrorException(List<FieldError> errors, Boolean alarm) {
        this(null, errors);
        // Runs after the delegated constructor, so the caller's alarm flag replaces the superclass
        // setting.
        setAlarm(alarm);
    }

}
