/*
 * Watches one polyglot context for a script evaluation that runs past its time. The evaluating
 * side calls startTiming and endTiming, while the polling service runs this object on a pool
 * thread, and check interrupts the context once the remaining time goes negative. The message it
 * records is thrown as ScriptTimeoutException by the next onTimeout call. endTiming waits while an
 * interrupt is in progress, so the evaluation does not finish alongside it.
 */
package kd.sdk.kingscript.monitor.timeout.service;


import java.time.Duration;
import java.util.concurrent.TimeoutException;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptTimeoutException;
import kd.sdk.kingscript.log.Logs;

import org.graalvm.polyglot.Context;
import org.slf4j.Logger;

class TimeoutInterrupterImpl implements TimeoutInterrupter {

    private static final Logger logger = Logs.getLogger();
    private static final long INTERRUPT_WAIT_MILLIS = 200;

    private final Context context;
    private final String engineName;
    private volatile boolean terminated = false;

    private volatile boolean started = false;

    /**
     * Stops two pool threads from checking at once when the service submits this object again
     * before a previous run has ended.
     */
    private volatile boolean checking = false;
    /**
     * False only while an interrupt is in progress; it starts true so that endTiming never waits
     * before any timeout has happened.
     */
    private volatile boolean interrupted = true;
    private final Object interruptedLock = new Object();

    private volatile String timeoutMessage = null;

    private long timeout;
    private volatile long beginTimeMillis;
    private String scriptName;


    TimeoutInterrupterImpl(String engineName, Context context) {
        this.context = context;
        this.engineName = engineName;
    }

    @Override
    public void run() {
        // Skipped when destroyed, when not timing, or when a check is already running.
        if (terminated || !started || checking) {
            return;
        }
        checking = true;
        try {
            check();
        } finally {
            checking = false;
        }
    }

    @Override
    public void onTimeout() {
        if (timeoutMessage != null) {
            ScriptTimeoutException e = new ScriptTimeoutException(timeoutMessage);
            timeoutMessage = null;
            throw e;
        }
    }

    private void check() {
        try {
            timeoutMessage = null;
            // Example: with a timeout of 1000 started at t and checked at t+1200, the remaining
            // time is -200 and the interrupt fires. started is cleared first, so later runs skip
            // this until the next startTiming.
            if (remainTimeMillis() < 0) {
                started = false;
                // 临时修改当前线程名，使日志带上引擎和脚本信息
                Thread currentThread=Thread.currentThread();
                String oldName = currentThread.getName();
                String newName = oldName + '#' + engineName + '#' + scriptName + '#' + System.currentTimeMillis();
                currentThread.setName(newName);
                try {
                    timeoutMessage = "KingScript execute timeout(>" + timeout + "ms): " + scriptName;
                    logger.warn(timeoutMessage);
                    synchronized (interruptedLock) {
                        interrupted = false;
                    }
                    // the interrupted thread stays entered until the eval ends: a bounded wait, after which the context is usable again
                    try {
                        // Waits at most 200 ms for the interrupt; a TimeoutException only means
                        // the evaluating thread has not stopped yet.
                        context.interrupt(Duration.ofMillis(INTERRUPT_WAIT_MILLIS));
                    } catch (TimeoutException e) {
                        // ignored
                    }
                    // Notifying here releases an endTiming caller that is waiting for the
                    // interrupt to finish.
                    synchronized (interruptedLock) {
                        interrupted = true;
                        interruptedLock.notify();
                    }
                } finally {
                    currentThread.setName(oldName);
                }
            }
        } catch (Exception e) {
            // On failure the flag is restored and waiters are released, so endTiming cannot wait
            // forever, before the error is rethrown wrapped.
            synchronized (interruptedLock) {
                interrupted = true;
                interruptedLock.notify();
            }
            throw ScriptException.wrap(e);
        }
    }

    @Override
    public void startTiming(String scriptName, long timeout) {
        beginTimeMillis = System.currentTimeMillis();
        this.scriptName = scriptName;
        this.timeout = timeout;
        started = true;
    }

    @Override
    public void endTiming() {
        started = false;
        // Double-checked: the volatile read avoids the monitor in the usual case, and the second
        // read under the lock prevents waiting after the notify has already been sent.
        if (!interrupted) {
            synchronized (interruptedLock) {
                if (!interrupted) {
                    try {
                        interruptedLock.wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt status instead of swallowing it.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }


    @Override
    public boolean isStartTiming() {
        return !terminated && started;
    }

    @Override
    public long remainTimeMillis() {
        // Returns zero before the first startTiming, so an unused interrupter never counts as
        // overdue.
        if(beginTimeMillis==0){
            return 0;
        }
        return timeout - (System.currentTimeMillis() - beginTimeMillis);
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void destroy() {
        terminated = true;
    }

    @Override
    public boolean isDestroyed() {
        return terminated;
    }
}
