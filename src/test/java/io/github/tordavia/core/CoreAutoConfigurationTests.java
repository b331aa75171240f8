/*
 * Boots the example application against a local Redis and checks two things: that the
 * spring.jackson date format reaches both the context's ObjectMapper and JsonUtils, and that
 * snowflake worker ids are claimed in a Redis set while the app runs and released when it closes.
 * The key is deleted before and after every test so no test sees another's claims, and the one
 * Lettuce connection is shut down after all tests. Worker id claiming is checked for a configured
 * id, a taken id that moves on to the next one, two instances starting at once, and a full set of
 * 64 ids that makes startup fail.
 */
package io.github.tordavia.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.yitter.idgen.YitIdHelper;

import io.github.tordavia.core.example.ExampleApplication;
import io.github.tordavia.core.exception.CallException;
import io.github.tordavia.core.properties.JacksonBuilder;
import io.github.tordavia.core.support.snowflake.SnowFlakeStartStopLifecycle;
import io.github.tordavia.core.utils.JsonUtils;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * 以应用的方式启动（自动配置来自 imports 文件），需要 localhost:6379 上的 Redis
 */
class CoreAutoConfigurationTests {

    /**
     * Redis set of claimed worker ids, one string member per running instance.
     */
    private static final String KEY = "snow_flake:workerid:list";

    private static final String DATE_FORMAT = "--spring.jackson.date-format=yyyy/MM/dd HH:mm:ss";

    /**
     * Under DATE_FORMAT this value is written as 2024/01/02 03:04:05.
     */
    private static final LocalDateTime TIME = LocalDateTime.of(2024, 1, 2, 3, 4, 5);

    private static final RedisClient client = RedisClient.create("redis://localhost:6379");

    private static final RedisCommands<String, String> redis = client.connect().sync();

    @BeforeEach
    @AfterEach
    void clearWorkerIds() {
        redis.del(KEY);
    }

    @AfterAll
    static void closeClient() {
        client.shutdown();
    }

    /** 取 YitIdHelper 生成的 id 中的机器id（默认 6 位序列号、6 位机器id） */
    private static String idGeneratorWorkerId() {
        // E.g. worker id 5 with sequence 3 sets the low bits to (5 << 6) | 3 = 323; shifting right
        // by 6 gives 5, and masking with 63 keeps just those 6 bits.
        return String.valueOf((YitIdHelper.nextId() >> 6) & 63);
    }

    @Test
    void appliesDateFormatAndHoldsWorkerIdWhileRunning() throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, DATE_FORMAT)) {
            ObjectMapper objectMapper = context.getBean(ObjectMapper.class);
            assertThat(objectMapper.writeValueAsString(TIME)).isEqualTo("\"2024/01/02 03:04:05\"");
            assertThat(objectMapper.readValue("\"2024/01/02 03:04:05\"", LocalDateTime.class)).isEqualTo(TIME);
            // JsonUtils received the Spring builder during startup, so it uses the same pattern;
            // converting to String gives the text without JSON quotes.
            assertThat(JsonUtils.convertValue(TIME, String.class)).isEqualTo("2024/01/02 03:04:05");
            // The set holds just the id the running generator uses.
            assertThat(redis.smembers(KEY)).containsExactly(idGeneratorWorkerId());
        }
        // Closing the context removes that claim.
        assertThat(redis.smembers(KEY)).isEmpty();
    }

    @Test
    void optimizeFalseKeepsJacksonDefaults() throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, DATE_FORMAT, "--dc.jackson.optimize=false")) {
            assertThat(context.getBean(JacksonBuilder.class).getOptimize()).isFalse();
            // Even though the date-format argument is passed, the ISO-8601 form is expected here.
            assertThat(context.getBean(ObjectMapper.class).writeValueAsString(TIME)).isEqualTo("\"2024-01-02T03:04:05\"");
        }
    }

    @Test
    void configuredWorkerIdIsClaimedOrTheNextFreeOne() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, "--workerId=5")) {
            assertThat(idGeneratorWorkerId()).isEqualTo("5");
            assertThat(redis.smembers(KEY)).containsExactly("5");
        }
        // Mark 5 as taken so the next start has to move to 6.
        redis.sadd(KEY, "5");
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, "--workerId=5")) {
            assertThat(idGeneratorWorkerId()).isEqualTo("6");
            assertThat(redis.smembers(KEY)).containsExactlyInAnyOrder("5", "6");
        }
        // Only the second instance's 6 is released; the 5 added by hand stays.
        assertThat(redis.smembers(KEY)).containsExactly("5");
    }

    @Test
    void instancesStartingTogetherClaimDifferentWorkerIds() {
        LettuceConnectionFactory factory = new LettuceConnectionFactory();
        // Initialises the default localhost connection before the template uses it.
        factory.afterPropertiesSet();
        ReactiveStringRedisTemplate template = new ReactiveStringRedisTemplate(factory);
        // Twenty fresh rounds give a race between the two starts many chances to show.
        for (int round = 0; round < 20; round++) {
            redis.del(KEY);
            List<SnowFlakeStartStopLifecycle> lifecycles = Stream.generate(() -> new SnowFlakeStartStopLifecycle(template)).limit(2).toList();
            // No context binds workerId here, so both instances are given 5 directly.
            lifecycles.forEach(lifecycle -> ReflectionTestUtils.setField(lifecycle, "workerId", (short) 5));
            // Both start concurrently, so one has to end up with 5 and the other with 6.
            lifecycles.parallelStream().forEach(SnowFlakeStartStopLifecycle::start);
            assertThat(redis.smembers(KEY)).containsExactlyInAnyOrder("5", "6");
        }
        factory.destroy();
    }

    @Test
    void failsWhenEveryWorkerIdIsTaken() {
        // Claims 0 through 63, all 64 values a 6-bit worker id can take.
        redis.sadd(KEY, IntStream.rangeClosed(0, 63).mapToObj(String::valueOf).toArray(String[]::new));
        // Startup wraps the failure, so the root cause is what is checked.
        assertThatThrownBy(() -> SpringApplication.run(ExampleApplication.class))
                .hasRootCauseInstanceOf(CallException.class)
                .hasRootCauseMessage("雪花算法初始化失败！机器id已用完！");
    }

}
