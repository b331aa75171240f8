/*
 * Converts Serializable objects to byte arrays and back with Java object streams, allowing only
 * class names held in a static whitelist. The static initializer fills the whitelist with JDK
 * types, and registerClass adds a caller's type together with its superclass chain. serialize
 * checks only the top-level object's class, while deserialize sends every class descriptor in the
 * stream through SecureObjectInputStream.resolveClass, so nested field types must be registered
 * too. A system property read once at class load can turn every check off. The typed deserialize
 * and clone build on the untyped deserialize and fall back to JsonUtils when the result is not the
 * requested type.
 */
package io.github.tordavia.core.utils;

import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>对象序列化为字节数组，反之也可</p>
 * <p>只有已注册（白名单中）的类型才允许序列化和反序列化</p>
 * <hr>
 * <p>序列化对象时，务必先注册类</p>
 * <p>注册类时会一并注册其所有父类</p>
 * <hr>
 * <p>可通过系统属性 dc.serialization.check.enabled=false 关闭类型检查</p>
 */
public abstract class SerializationUtils {

    private static final Logger log = LoggerFactory.getLogger(SerializationUtils.class);

    /**
     * Holds names exactly as Class.getName reports them and is matched by exact string, so
     * registering a class never admits its subclasses; entries are only added, never removed.
     */
    private static final Set<String> whiteClass = new HashSet<>();

    /**
     * Guards additions made through registerClass; its reentrancy lets the recursive superclass
     * registration take it again on the same thread.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so a value such as "yes" or
     * "1" also turns the checks off.
     */
    private static final boolean serializationCheckEnabled = Boolean.parseBoolean(System.getProperty("dc.serialization.check.enabled", "true"));

    static {
        // 基本类型
        registerPrimitive();
        // 集合
        registerCollection();
        // 时间、日期
        registerTime();
        // 数字、原子类
        registerMath();
    }

    // 基本类型、基本类型包装类
    private static void registerPrimitive() {
        whiteClass.add(int.class.getName());
        whiteClass.add(long.class.getName());
        whiteClass.add(float.class.getName());
        whiteClass.add(double.class.getName());
        whiteClass.add(boolean.class.getName());
        whiteClass.add(char.class.getName());
        whiteClass.add(byte.class.getName());
        whiteClass.add(short.class.getName());
        whiteClass.add(Integer.class.getName());
        whiteClass.add(Long.class.getName());
        whiteClass.add(Float.class.getName());
        whiteClass.add(Double.class.getName());
        whiteClass.add(Boolean.class.getName());
        whiteClass.add(Character.class.getName());
        whiteClass.add(Byte.class.getName());
        whiteClass.add(Short.class.getName());
        whiteClass.add(Number.class.getName());
        // Arrays use JVM descriptor names such as "[I"; the Object[] entry matches only
        // "[Ljava.lang.Object;", so a String[] would still be rejected.
        whiteClass.add(int[].class.getName());
        whiteClass.add(long[].class.getName());
        whiteClass.add(boolean[].class.getName());
        whiteClass.add(byte[].class.getName());
        whiteClass.add(Object[].class.getName());
    }

    // 集合
    private static void registerCollection() {
        whiteClass.add("java.util.HashMap");
        whiteClass.add("java.util.LinkedHashMap");
        whiteClass.add("java.util.TreeMap");
        whiteClass.add("java.util.TreeSet");
        whiteClass.add("java.util.ArrayList");
        whiteClass.add("java.util.LinkedList");
        whiteClass.add("java.util.LinkedHashSet");
        whiteClass.add(HashSet.class.getName());
        whiteClass.add("java.util.concurrent.ConcurrentHashMap");
        whiteClass.add("java.util.ConcurrentLinkedHashMap");
        whiteClass.add("java.util.concurrent.ConcurrentSkipListMap");
        whiteClass.add("java.util.concurrent.ConcurrentSkipListSet");
        // ConcurrentHashMap 序列化时写出的分段锁
        whiteClass.add("java.util.concurrent.ConcurrentHashMap$Segment");
        whiteClass.add("[Ljava.util.concurrent.ConcurrentHashMap$Segment;");
        // ConcurrentHashMap$Segment extends ReentrantLock, so its whole superclass chain shows up
        // as descriptors in the stream and has to be listed.
        whiteClass.add("java.util.concurrent.locks.ReentrantLock");
        whiteClass.add("java.util.concurrent.locks.ReentrantLock$Sync");
        whiteClass.add("java.util.concurrent.locks.ReentrantLock$NonfairSync");
        whiteClass.add("java.util.concurrent.locks.AbstractQueuedSynchronizer");
        whiteClass.add("java.util.concurrent.locks.AbstractOwnableSynchronizer");
    }

    private static void registerTime() {
        whiteClass.add("java.util.Date");
        whiteClass.add("java.util.Calendar");
        whiteClass.add("java.util.GregorianCalendar");
        whiteClass.add("java.util.TimeZone");
        whiteClass.add("java.util.SimpleTimeZone");
        whiteClass.add("sun.util.calendar.ZoneInfo");
        // java.time 类型经由序列化代理 java.time.Ser 写出
        whiteClass.add("java.time.Ser");
        // These names only satisfy serialize's top-level check; inside the stream the values are
        // written as java.time.Ser, which is registered above.
        whiteClass.add("java.time.LocalDateTime");
        whiteClass.add("java.time.LocalDate");
        whiteClass.add("java.time.LocalTime");
        whiteClass.add("java.time.OffsetDateTime");
        whiteClass.add("java.time.OffsetTime");
        whiteClass.add("java.time.ZonedDateTime");
        whiteClass.add("java.time.Instant");
    }

    private static void registerMath() {
        whiteClass.add("java.math.BigDecimal");
        whiteClass.add("java.math.BigInteger");
        whiteClass.add("java.util.concurrent.atomic.AtomicInteger");
        whiteClass.add("java.util.concurrent.atomic.AtomicLong");
        whiteClass.add("java.util.concurrent.atomic.AtomicReference");
        whiteClass.add("java.util.concurrent.atomic.AtomicBoolean");
        whiteClass.add("java.util.concurrent.atomic.AtomicIntegerArray");
        whiteClass.add("java.util.concurrent.atomic.AtomicLongArray");
        whiteClass.add("java.util.concurrent.atomic.AtomicReferenceArray");
        whiteClass.add("java.util.concurrent.atomic.AtomicBooleanArray");
    }

    /**
     * 注册可序列化类型（连同其父类）
     */
    public static void registerClass(Class<?> cls) {
        // Recursion walks to java.lang.Object, whose getSuperclass is null; e.g. registering
        // ArrayList adds Object, AbstractCollection, AbstractList, then ArrayList. Interfaces and
        // field types are not added.
        lock.lock();
        try {
            Class<?> superclass = cls.getSuperclass();
            if (superclass != null) {
                registerClass(superclass);
            }
            whiteClass.add(cls.getName());
        }finally {
            lock.unlock();
        }
    }

    private static void checkClass(Class<?> cls) {
        checkClass(cls.getName());
    }

    private static void checkClass(String className) {
        // Rejects with an unchecked IllegalArgumentException.
        if (serializationCheckEnabled && !whiteClass.contains(className)) {
            throw new IllegalArgumentException(className + " 未注册，不允许序列化和反序列化");
        }
    }

    /**
     * 对象序列化为二进制
     */
    public static <T extends Serializable> byte[] serialize(@Nullable T o) {
        // Null input yields null rather than the bytes of a serialized null.
        if (o == null) {
            return null;
        }
        // Only the root class is checked here; unregistered nested objects are written anyway and
        // are refused later when read back.
        checkClass(o.getClass());
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(o);
            // The array is taken only after try-with-resources has closed the stream, so any block
            // data still buffered has been written out.
            oos.flush();
        } catch (IOException e) {
            throw new IllegalArgumentException("无法序列化: " + o.getClass(), e);
        }
        return baos.toByteArray();
    }


    /**
     * 二进制反序列化为对象
     */
    @Nullable
    public static Object deserialize(@Nullable byte[] data) {
        if (data == null) {
            return null;
        }
        // An unregistered class makes resolveClass throw IllegalArgumentException, which neither
        // catch below handles, so it reaches the caller; malformed bytes or missing classes
        // instead end in a logged error and a null result.
        try (ObjectInputStream ois = new SecureObjectInputStream(new ByteArrayInputStream(data))) {
            return ois.readObject();
        }catch (IOException e) {
            log.error("无法反序列化对象 {} 失败，异常：{}", data, e.toString());
        } catch (ClassNotFoundException e) {
            log.error("无法反序列化对象类型 {} 失败，异常：{}", data, e.toString());
        }
        return null;
    }

    /**
     *
     * @param data 二进制数组
     * @param type 目标类型
     * @param <T> 反序列化目标类型
     * @return 反序列化目标类型实例
     */
    @Nullable
    public static <T> T deserialize(@Nullable byte[] data, Class<T> type) {
        // A byte[] target returns the input unchanged, null included, without parsing it.
        if (type == byte[].class) {
            log.warn("目标为字节数组，无需反序列化");
            return (T) data;
        }
        Object object = deserialize(data);
        if (object == null) {
            return null;
        }
        // Subclass instances of type pass as they are; only an unrelated result goes through the
        // JSON conversion.
        if (type.isInstance(object)) {
            return (T) object;
        }
        // 类型不一致时借助 JSON 转换为目标类型
        return JsonUtils.convertValue(object, type);
    }

    /**
     * 序列化克隆一个新对象
     */
    public static <T extends Serializable> T clone(T o) {
        // o must be non-null because o.getClass() is called to pick the target type; the copy
        // passes through both whitelist checks, so every class in its object graph must be
        // registered.
        return (T) deserialize(serialize(o), o.getClass());
    }

    /**
     * 只允许白名单类型反序列化的ObjectInputStream
     */
    private static class SecureObjectInputStream extends ObjectInputStream {
        public SecureObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // The name is checked before super.resolveClass loads the class, so a rejected class
            // is never loaded through this stream.
            checkClass(desc.getName());
            return super.resolveClass(desc);
        }
    }

}
