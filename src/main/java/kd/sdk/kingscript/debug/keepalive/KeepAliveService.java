/*
 * Tracks a keep-alive timeout and an absolute expiry timestamp for each debug id, stored as a
 * Tuple (key timeout, value expiry) in DebugInfoRegistry. touchKeepAlive and setKeepAlive refresh
 * the expiry, start one daemon checker thread if none is running, and wake it through the shared
 * lock. The checker rescans every checkInterval and disables debugging for expired or missing
 * entries. It clears threadStarted and exits when no ids remain or when every listed id was
 * disabled in one pass.
 */
package kd.sdk.kingscript.debug.keepalive;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerKeepAlive;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.log.Loggable;
import kd.sdk.kingscript.util.Tuple;

/**
 * 保持调试连接的保活信号管理器
 *
 */
public final class KeepAliveService implements Loggable {
    /**
     * Read once at class load as a long in milliseconds; the default is 30000.
     */
    @ConfigurableItem(desc = "keep alive timeout")
    public static final String CONFIG_DEBUG_KEEP_ALIVE_TIMEOUT = "kingscript.debug.keepAliveTimeout";

    private static long
            /** 保活超时时间设置(ms) [kingscript.debug.keepAliveTimeout] */
            keepAliveTimeout = 30 * 1000,
            /** 检查间隔时间 */
            checkInterval = 5 * 1000;
    /** 是否启用保活机制 */
    private static boolean debuggerSupportKeepAlive = true;

    /**
     * Prevents a second checker from starting; the thread resets it to false while still holding
     * lock as it exits.
     */
    private static final AtomicBoolean
            /** 守护线程是否开启 */
            threadStarted = new AtomicBoolean();
    /**
     * Used only to number the checker thread names.
     */
    private static final AtomicInteger
            /** 守护线程执行序列 */
            threadSeq = new AtomicInteger();
    /**
     * The checker holds this monitor for its whole loop and releases it only inside wait, so
     * refresh calls block at synchronized until the checker waits or ends.
     */
    private static final Object
            /** 检查时的锁 */
            lock = new Object();

    static {
        // 保活超时时间
        keepAliveTimeout = Long.parseLong(System.getProperty(KeepAliveService.CONFIG_DEBUG_KEEP_ALIVE_TIMEOUT, String.valueOf(keepAliveTimeout)));
    }

    public static long getDefaultAliveTimeout() {
        return keepAliveTimeout;
    }

    /**
     * 刷新指定调试ID的保活到期时间
     *
     * @param debugId 调试ID
     */
    public static void touchKeepAlive(String debugId) {
        if (debuggerSupportKeepAlive) {
            DebugInfoRegistry dir = DebugInfoRegistry.get();
            // 获取注册表中指定debugId的保活信息
            Tuple<Long, Long> tp = dir.getKeepAlive(debugId);
            // The first touch of an id uses the global default timeout; later touches keep the
            // id's stored timeout and only move its expiry.
            if (tp == null) {
                tp = new Tuple<>(keepAliveTimeout, genTimeoutTS(keepAliveTimeout));
            } else {
                // 更新该值
                tp.setValue(genTimeoutTS(tp.getKey()));
            }
            // 更新保持调试服务连接的时间戳
            dir.setKeepAlive(debugId, tp);

            synchronized (lock) {
                // Because threadStarted is reset under this same lock, the check here sees either
                // a live checker or one that has fully finished, and starts a new thread only in
                // the second case.
                ensureStartTimeoutChecker();
                // Wakes a waiting checker so it rescans at once rather than after up to
                // checkInterval.
                lock.notifyAll();
            }
        }
    }

    /**
     * 设置指定调试ID的保活时间
     *
     * @param debugId      调试ID
     * @param aliveTimeout 保持调试连接的时间(ms)
     *                     到时间后则视为客户端已断开调试连接
     */
    public static void setKeepAlive(String debugId, long aliveTimeout) {
        // 激活keepAlive检查机制
        if (!debuggerSupportKeepAlive) {
            debuggerSupportKeepAlive = true;
        }

        DebugInfoRegistry dir = DebugInfoRegistry.get();
        Tuple<Long, Long> tp = dir.getKeepAlive(debugId);
        if (tp == null) {
            // key: 保活超时时间  value: 到时间(绝对时间)
            tp = new Tuple<>(aliveTimeout, genTimeoutTS(aliveTimeout));
        } else {
            // key: 保活超时时间  value: 到时间(绝对时间)
            tp.setKey(aliveTimeout);
            // Example: aliveTimeout 60000 set at time T gives key 60000 and expiry T+60000; later
            // touches extend the expiry from that key.
            tp.setValue(genTimeoutTS(aliveTimeout));
        }
        logger.info("[" + debugId + "] " + DebuggerKeepAlive.METHOD + " setKeepAlive=" + aliveTimeout);

        // 更新保持调试服务连接的时间戳
        dir.setKeepAlive(debugId, tp);

        synchronized (lock) {
            ensureStartTimeoutChecker();
            lock.notifyAll();
        }
    }

    /**
     * 调试连接到期时间戳
     *
     * @param timeout 保活时间(毫秒)
     * @return 调试连接到期时间戳
     */
    private static long genTimeoutTS(long timeout) {
        // Based on wall-clock time, so a jump in the system clock shifts how soon each expiry is
        // reached.
        return System.currentTimeMillis() + timeout;
    }

    /**
     * 移除
     *
     * @param debugId 调试ID
     */
    public static void remove(String debugId) {
        // 移除
        DebugInfoRegistry.get().removeKeepAlive(debugId);
    }

    private static void ensureStartTimeoutChecker() {
        if (threadStarted.compareAndSet(false, true)) {
            DebugInfoRegistry dir = DebugInfoRegistry.get();
            Thread th = new Thread(() -> {
                synchronized (lock) {
                    while (true) {
                        // Re-read on each pass, so ids added since the last pass are checked and
                        // ids removed since then drop out.
                        List<String> debugIdList = dir.getKeepAliveDebugIdList();
                        if (debugIdList.isEmpty()) {
                            break;
                        }

                        // 判断各调试是否已保活超时
                        long now = System.currentTimeMillis();
                        // 统计已禁用的调试数量
                        int removed = 0;
                        for (String debugId : debugIdList) {
                            Tuple<Long, Long> tp = dir.getKeepAlive(debugId);
                            // An id that is still listed but has no tuple counts as expired and is
                            // disabled too.
                            boolean timeout = tp == null ||                    // 已经被移除
                                    tp.getValue() < now;      // 超时禁用调试
                            if (timeout) {
                                if (tp != null) {
                                    logger.warn("[" + debugId + "] Debugger will be disable cause keep alive timeout(" + tp.getValue() + "<now): " + CONFIG_DEBUG_KEEP_ALIVE_TIMEOUT + "=" + tp.getKey());
                                }
                                removed++;
                                // This loop does not remove the id from the list itself; the next
                                // pass sees whatever the registry holds by then.
                                DebuggerDisable.disable(debugId);
                            }
                        }

                        // Example: three ids that are all expired give removed 3 and the thread
                        // ends; if one is still alive, the thread waits and rescans.
                        if (debugIdList.size() == removed) {
                            // 全部已禁用，结束检查线程
                            break;
                        }

                        // wait releases lock so refresh calls can proceed, and their notifyAll
                        // ends the wait early.
                        try {
                            // 按检查间隔等待，保活刷新时会被提前唤醒
                            lock.wait(checkInterval);
                        } catch (InterruptedException e) {// NOSONAR ignore
                            // An interrupt ends the checker; the next refresh starts a new one.
                            break;
                        }
                    }
                    threadStarted.set(false);
                }
            });
            // Daemon, so this thread does not keep the JVM running.
            th.setDaemon(true);
            th.setName("KingScript-Debug-" + KeepAliveService.class.getSimpleName() + "-" + threadSeq.incrementAndGet());
            th.start();
        }
    }
}
