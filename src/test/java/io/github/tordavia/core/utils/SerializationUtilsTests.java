/*
 * Exercises the SerializationUtils class whitelist: a class added through registerClass
 * round-trips and clones, an unregistered class is rejected with IllegalArgumentException both
 * when written directly and when found nested during reading, and several JDK types round-trip
 * without registration. One test also reads serialized bytes back as a different target type.
 */
package io.github.tordavia.core.utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SerializationUtilsTests {

    static class Base implements Serializable {
        String name;
    }

    /**
     * Extends Base so the round trip also covers the inherited name field.
     */
    static class Registered extends Base {
        int age;
    }

    /**
     * Never registered, so it serves for the rejection cases.
     */
    static class Unregistered implements Serializable {
    }

    /**
     * Not Serializable; only used as the target type of the conversion test.
     */
    public static class Plain {
        public String name;
        public String city;
    }

    @Test
    void registeredClassRoundTripsAndClones() {
        SerializationUtils.registerClass(Registered.class);
        Registered value = new Registered();
        value.name = "张三";
        value.age = 18;
        assertThat(SerializationUtils.deserialize(SerializationUtils.serialize(value))).usingRecursiveComparison().isEqualTo(value);
        // The clone must be a separate object holding equal field values.
        assertThat(SerializationUtils.clone(value)).isNotSameAs(value).usingRecursiveComparison().isEqualTo(value);
    }

    @Test
    void unregisteredClassIsRejectedOnBothSides() {
        assertThatThrownBy(() -> SerializationUtils.serialize(new Unregistered())).isInstanceOf(IllegalArgumentException.class);
        // Serializing succeeds although the map holds an unregistered value; the rejection comes
        // when the bytes are read back.
        byte[] data = SerializationUtils.serialize(new HashMap<>(Map.of("key", new Unregistered())));
        assertThatThrownBy(() -> SerializationUtils.deserialize(data)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void deserializeConvertsToAnotherTypeThroughJson() {
        byte[] data = SerializationUtils.serialize(new HashMap<>(Map.of("name", "张三", "city", "北京")));
        // Map keys name and city become the matching public fields of Plain.
        Plain plain = SerializationUtils.deserialize(data, Plain.class);
        assertThat(plain.name).isEqualTo("张三");
        assertThat(plain.city).isEqualTo("北京");
    }

    @Test
    void whitelistedJdkTypesRoundTrip() {
        List<Serializable> values = List.of(new BigDecimal("3.14"), ZonedDateTime.now(), new ConcurrentHashMap<>(Map.of(1, 2L)), new GregorianCalendar());
        for (Serializable value : values) {
            // These types compare by value, so equals shows the copy matches.
            assertThat(SerializationUtils.clone(value)).isEqualTo(value);
        }
        AtomicReferenceArray<Integer> array = new AtomicReferenceArray<>(new Integer[]{1, 2});
        // AtomicReferenceArray does not override equals, so its contents are compared through
        // toString.
        assertThat(SerializationUtils.clone(array)).hasToString("[1, 2]");
    }

}
