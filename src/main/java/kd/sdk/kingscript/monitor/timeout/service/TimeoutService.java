/*
 * Polls registered timeout interrupters from one daemon thread and hands due work to a small
 * thread pool. create and createLevelControl build an interrupter, add it to the pending queue and
 * wake the poller. Each round copies the queue and drops destroyed entries; each interrupter that
 * is timing is removed, submitted to the pool to run its check, then put back. Interrupters that
 * are registered but not timing stay queued untouched. Between rounds the poller sleeps for a
 * computed interval, or until a new interrupter arrives.
 */
package kd.sdk.kingscript.monitor.timeout.service;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.log.Logs;

import org.graalvm.polyglot.Context;
import org.slf4j.Logger;

final class TimeoutService {

    private static final Logger logger = Logs.getLogger();
    /**
     * The single instance is created before the static block below starts its polling thread.
     */
    private static final TimeoutService service = new TimeoutService();


    public static TimeoutInterrupter create(String engineName, Context context) {
        TimeoutInterrupter ti = new TimeoutInterrupterImpl(engineName, context);
        service.add(ti);
        return ti;
    }

    /**
     * The implementation is chosen by class name and built through a constructor taking engine
     * name, context and engine. If that fails, the no-op default is returned and is not registered
     * for polling.
     */
    public static LevelTimeoutInterrupter createLevelControl(String engineName, Context context, KingScriptEngineImpl engine) {
        LevelTimeoutInterrupter ti = new DefaultLevelTimeoutInterrupter();
        String className = "kd.bos.kingscript.console.control.LevelTimeoutInterrupterImpl";
        // A debug-enabled engine gets the debug variant.
        if (engine.getOptions().getDebugOptions().isEnabled()) {
            className = "kd.bos.kingscript.console.control.DebugLevelTimeoutInterrupterImpl";
        }
        try {
            @SuppressWarnings("all")
            Class<?> cls = Class.forName(className);
            Constructor<?> constructor = cls.getConstructor(String.class, Context.class, KingScriptEngineImpl.class);
            Object[] parameters = {engineName, context, engine};
            ti = (LevelTimeoutInterrupter) constructor.newInstance(parameters);
            service.add(ti);
        } catch (Exception e) {
            logger.warn("Create monitor timeout interrupter failed: " + className + ", cause by" + e.getMessage(), e);
        }
        return ti;
    }

    static {
        Thread t = new Thread(service::start);
        t.setDaemon(true);
        t.setName("KingScript-TimeoutService");
        t.start();

    }

    /**
     * Interrupters waiting for their next check; changes go under lock so that a round's snapshot
     * and the withNew flag stay consistent.
     */
    private final Queue<TimeoutInterrupter> pending = new ConcurrentLinkedQueue<>();
    private final AtomicInteger seq = new AtomicInteger();
    /**
     * A SynchronousQueue buffers nothing: a submit runs on an idle or new thread, up to 8 threads.
     * Beyond that, the default policy rejects it with RejectedExecutionException, which round
     * handles by re-queuing. Idle threads above one end after 60 seconds.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1,
            8,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("KingScript-TimeoutInterrupter-" + seq.incrementAndGet());
                return t;
            });
    private final Object lock = new Object();
    private final Object heartbeat = new Object();
    /**
     * Sleep in milliseconds before the next round; it is set at the end of each round.
     */
    private volatile long snoop = 1;
    /**
     * Set by add and cleared when a round takes its snapshot, so a round repeats while
     * interrupters keep arriving.
     */
    private volatile boolean withNew = false;

    void add(TimeoutInterrupter ti) {
        synchronized (lock) {
            pending.add(ti);
            withNew = true;
        }
        wake();
    }

    private void wake() {
        synchronized (heartbeat) {
            heartbeat.notify();
        }
    }

    /**
     * The wait ends early when add calls wake; an interrupt of the wait is ignored.
     */
    private void snoop() {
        synchronized (heartbeat) {
            try {
                heartbeat.wait(snoop);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    private void round() {
        long nextSnoop;
        // 无任务时进行休息
        if (pending.isEmpty()) {
            // here rest 10 second
            nextSnoop = 10000;
        }else{
            // With work queued, the wait is at most 100 ms; with none, the poller rests 10 seconds
            // unless add wakes it.
            nextSnoop = 100;
        do {
            List<TimeoutInterrupter> list;
            synchronized (lock) {
                list = new ArrayList<>(pending);
                withNew = false;
            }
            if (!list.isEmpty()) {
                for (TimeoutInterrupter ti : list) {
                    if (ti.isDestroyed()) {
                        // 已销毁(如引擎关闭)的不再轮询
                        pending.remove(ti);
                    } else if (ti.isStartTiming()) {
                        // Removed before submitting and added back afterwards, so the same
                        // interrupter is never queued twice.
                        pending.remove(ti);
                        try {
                            // dispatch to thread pool is to prevent blocking
                            process(ti);
                        } catch (Exception e) {
                            // Also reached when the pool rejects the task; the interrupter is put
                            // back so that it is retried next round.
                            synchronized (lock) {
                                if (!ti.isDestroyed()) {
                                    pending.add(ti);
                                    // optimize not fetching the next data too fast
                                    long currentSnoop = ti.remainTimeMillis();
                                    // timeout (<0), use global timeout (reset)
                                    if (currentSnoop <= 0) {
                                        // An overdue interrupter falls back to its full timeout.
                                        // Example: 40 ms remaining lowers the next wait from 100
                                        // to 40, while -5 remaining with a timeout of 30000 leaves
                                        // it at 100.
                                        currentSnoop = ti.getTimeout();
                                    }
                                    if (currentSnoop > 0 && currentSnoop < nextSnoop) {
                                        nextSnoop = currentSnoop;
                                    }
                                }
                            }
                            continue;
                        } catch (Throwable e) {
                            // Other throwables also re-queue the interrupter, then propagate out
                            // of round and start.
                            synchronized (lock) {
                                if (!ti.isDestroyed()) {
                                    pending.add(ti);
                                    // optimize not fetching the next data too fast
                                    long currentSnoop = ti.remainTimeMillis();
                                    // timeout (<0), use global timeout (reset)
                                    if (currentSnoop <= 0) {
                                        currentSnoop = ti.getTimeout();
                                    }
                                    if (currentSnoop > 0 && currentSnoop < nextSnoop) {
                                        nextSnoop = currentSnoop;
                                    }
                                }
                            }
                            throw e;
                        }
                        // Normal path: the interrupter is re-queued unless it was destroyed
                        // meanwhile, and the next wait is tightened the same way.
                        synchronized (lock) {
                            if (!ti.isDestroyed()) {
                                pending.add(ti);
                                // optimize not fetching the next data too fast
                                long currentSnoop = ti.remainTimeMillis();
                                // timeout (<0), use global timeout (reset)
                                if (currentSnoop <= 0) {
                                    currentSnoop = ti.getTimeout();
                                }
                                if (currentSnoop > 0 && currentSnoop < nextSnoop) {
                                    nextSnoop = currentSnoop;
                                }
                            }
                        }
                    }
                }
            }
        }
        while (withNew);
        }
        // The chosen interval is used by the snoop call that follows in start.
        snoop = nextSnoop;
    }

    private void process(TimeoutInterrupter ti) {
        executor.submit(ti);
    }

    private void start() {
        Thread thread = Thread.currentThread();
        // Loops until the poller thread's interrupt flag is found set.
        while (!thread.isInterrupted()) {
            round();
            snoop();
        }
    }

}
