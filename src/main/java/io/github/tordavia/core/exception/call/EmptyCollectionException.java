/*
 * Call error raised for an empty collection, with code 102 and a fixed message.
 */
package io.github.tordavia.core.exception.call;

import io.github.tordavia.core.exception.CallException;

/**
 * 集合为空异常
 */
public class EmptyCollectionException extends CallException {

    private static final Integer CODE = 102;

    public EmptyCollectionException(Throwable cause) {
        super("集合不能为空", cause, CODE);
    }

    public EmptyCollectionException() {
        // No cause is given, so the error stands alone.
        this(null);
    }

}
