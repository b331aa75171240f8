package io.github.tordavia.core.support.snowflake;

import com.github.yitter.contract.IdGeneratorOptions;
import com.github.yitter.idgen.YitIdHelper;

import io.github.tordavia.core.exception.CallException;

import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;

/**
 * 雪花算法生成器生命周期管理
 *
 */
public class SnowFlakeStartStopLifecycle implements SmartLifecycle {

    private final static Logger log = LoggerFactory.getLogger(SnowFlakeStartStopLifecycle.class);

    @Value("${workerId:#{null}}")
    private Short workerId;

    private final ReactiveStringRedisTemplate reactiveStringRedisTemplate;

    private volatile boolean running;

    public SnowFlakeStartStopLifecycle(ReactiveStringRedisTemplate reactiveStringRedisTemplate) {
        this.reactiveStringRedisTemplate = reactiveStringRedisTemplate;
    }

    // 生成唯一workerId-从起点向上查找redis中未被占用的workerId
    private void setWorkerIdFromRedis(Short workerId) throws Exception {
        if (workerId == null) {
            // 从0-49中随机一个开始生成
            workerId = (short) ThreadLocalRandom.current().nextInt(0, 50);
        }
        for (short i = workerId; i <= 63; i++) {
            // Blocks on each SADD so the ids are tried one at a time; SADD adds and answers in one
            // step, so an id it did not add (answer 0) is held by another instance.
            if (Long.valueOf(1).equals(reactiveStringRedisTemplate.opsForSet().add(SNOW_FLAKE_WORKERID_LIST_KEY, String.valueOf(i)).block())) {
                this.workerId = i;
                return;
            }
        }
        // The two passes range only up to 63, so worker ids are kept within 0..63; a start value
        // above 63 skips the first pass entirely.
        if (this.workerId == null) {
            for (int i = 0; i <= 63; i++) {// 未指定workerId且随机起点之后已无可用id，从0重新遍历一遍
                if (Long.valueOf(1).equals(reactiveStringRedisTemplate.opsForSet().add(SNOW_FLAKE_WORKERID_LIST_KEY, String.valueOf(i)).block())) {
                    this.workerId = (short)i;
                    return;
                }
            }
        }
        // Reached when every id the passes covered is already in the set; start turns this into a
        // CallException.
        throw new Exception("机器id已用完！");

    }

    @Override
    public void start() {
        try {
            this.setWorkerIdFromRedis(workerId);
        } catch (Exception e) {
            throw new CallException("雪花算法初始化失败！{}", e.getMessage());
        }
        IdGeneratorOptions options = new IdGeneratorOptions(workerId);
        // Generated ids count time from this base, so changing it changes the value range of every
        // new id.
        options.BaseTime = 1657209600000L;// 2022-07-08 00:00:00 (UTC+8)
        YitIdHelper.setIdGenerator(options);
        running = true;
        log.info("雪花算法生成器初始化完成，机器id：{}", workerId);
    }

    @Override
    public void stop() {
        // Removes this instance's id from the shared set so another instance can claim it after
        // shutdown.
        reactiveStringRedisTemplate.opsForSet().remove(SNOW_FLAKE_WORKERID_LIST_KEY, workerId.toString()).block();
        running = false;
        if (log.isInfoEnabled()) {
            log.info("雪花算法移除机器id：{}", workerId);
        }
    }

    @Override
    public boolean isRunning() {
        // Running only after start claimed an id, so a configured workerId still goes through start,
        // and stop frees only the id that this instance claimed.
        return running;
    }

    private static final String SNOW_FLAKE_WORKERID_LIST_KEY = "snow_flake:workerid:list";
}
