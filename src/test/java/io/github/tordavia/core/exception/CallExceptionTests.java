/*
 * Checks the fixed codes of two CallException subclasses, that FieldErrorException keeps the exact
 * list passed in, and that its two-argument constructor sets the alarm flag.
 */
package io.github.tordavia.core.exception;

import io.github.tordavia.core.exception.call.EmptyCollectionException;
import io.github.tordavia.core.exception.call.FieldErrorException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.validation.FieldError;

import static org.assertj.core.api.Assertions.assertThat;

class CallExceptionTests {

    @Test
    void callExceptionsCarryTheirCodesAndAlarm() {
        assertThat(new EmptyCollectionException().getCode()).isEqualTo(102);
        List<FieldError> errors = List.of(new FieldError("user", "name", "不能为空"));
        FieldErrorException exception = new FieldErrorException(errors);
        assertThat(exception.getCode()).isEqualTo(111);
        assertThat(exception.getErrors()).isSameAs(errors);
        // Passing the opposite of the default alarm shows the second argument is stored rather
        // than ignored.
        assertThat(new FieldErrorException(errors, !exception.getAlarm()).getAlarm()).isNotEqualTo(exception.getAlarm());
    }

}
