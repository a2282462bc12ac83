/*
 * Times a Java call on the current thread against a millisecond limit. Creating a checker through
 * setupJavaCall pushes it onto a per-thread chain, with the previous checker as its parent, and
 * close restores that parent. Checkers must therefore be closed in reverse order of creation, as
 * try-with-resources does. Code inside the call invokes checkIfSetup or check, which throws once
 * the limit is passed and also reaches a polyglot safepoint, so a pending engine interrupt or
 * cancel surfaces as a script timeout.
 */
package kd.sdk.kingscript.monitor.timeout;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptTimeoutException;

import org.graalvm.polyglot.PolyglotException;

/**
 * 超时计时器，针对java调用监控，基于ThreadLocal
 */
public final class TimeoutChecker implements AutoCloseable {

    public static final String TIMEOUT_MESSAGE_KEY = "timeout_message_key";

    /**
     * 单次脚本执行超时时间，毫秒，默认30分钟
     */
    @ConfigurableItem(desc = "脚本api超时")
    public static final String SCRIPT_EVAL_TIMEOUT_CONFIG_KEY = "kingscript.script.eval.timeout";

    public static final long SCRIPT_EVAL_TIMEOUT_DEFAULT_VALUE = 1800_000L;

    /**
     * 单次脚本执行超时时间-debug调试模式，默认60分钟
     */
    @ConfigurableItem(desc = "脚本api超时-debug调试模式")
    public static final String SCRIPT_EVAL_DEBUG_TIMEOUT_CONFIG_KEY = "kingscript.script.eval.debug.timeout";

    public static final long SCRIPT_EVAL_DEBUG_TIMEOUT_DEFAULT_VALUE = 3600_000L;

    /**
     * JAVA调用单调用超时时间，毫秒，默认30分钟
     */
    @ConfigurableItem(desc = "java api超时")
    public static final String JAVA_CALL_TIMEOUT_CONFIG_KEY = "kingscript.java.call.timeout";

    public static final long JAVA_CALL_TIMEOUT_DEFAULT_VALUE = 1800_000L;

    /**
     * Each getter re-reads its system property on every call and falls back to the default; a
     * non-numeric value throws NumberFormatException.
     */
    public static long getDefaultScriptEvalTimeout() {
        return Long.parseLong(System.getProperty(SCRIPT_EVAL_TIMEOUT_CONFIG_KEY, String.valueOf(SCRIPT_EVAL_TIMEOUT_DEFAULT_VALUE)));
    }

    public static long getDefaultScriptEvalDebugTimeout() {
        return Long.parseLong(System.getProperty(SCRIPT_EVAL_DEBUG_TIMEOUT_CONFIG_KEY, String.valueOf(SCRIPT_EVAL_DEBUG_TIMEOUT_DEFAULT_VALUE)));
    }

    public static long getDefaultJavaCallTimeout() {
        return Long.parseLong(System.getProperty(JAVA_CALL_TIMEOUT_CONFIG_KEY, String.valueOf(JAVA_CALL_TIMEOUT_DEFAULT_VALUE)));
    }

    public static TimeoutChecker setupJavaCall() {
        return setupJavaCall(getDefaultJavaCallTimeout());
    }

    public static TimeoutChecker setupJavaCall(long timeout) {
        return new TimeoutChecker(timeout);
    }

    /**
     * Returns false without checking when no checker is active on this thread; otherwise it checks
     * the innermost one, which may throw.
     */
    public static boolean checkIfSetup() {
        TimeoutChecker timeoutChecker = th.get();
        if (timeoutChecker != null) {
            timeoutChecker.check();
            return true;
        }
        return false;
    }

    public static TimeoutChecker get() {
        return th.get();
    }

    private static ThreadLocal<TimeoutChecker> th = new ThreadLocal<>();

    private TimeoutChecker parent;

    private long timeout;
    private long begin;

    /**
     * Timing starts at construction, and the new checker replaces the current one for this thread
     * until it is closed.
     */
    private TimeoutChecker(long timeout) {
        this.parent = th.get();
        this.timeout = timeout;
        begin = System.currentTimeMillis();
        th.set(this);
    }

    public void check() {
        long used = System.currentTimeMillis() - begin;
        // The comparison is strictly greater: with a timeout of 1000, 1000 ms used passes and 1001
        // ms throws.
        if (used > timeout) {
            throw new ApiCallTimeoutException("Execute timeout: " + used + ">" + timeout + "ms");
        }
        KingScriptContext ctx = KingScriptContext.get();
        if (ctx != null) {
            try {
                // The safepoint lets a pending interrupt or cancel of the polyglot context be
                // delivered on this thread.
                ctx.getContext().safepoint();
            } catch (PolyglotException e) {
                // if timeout interrupt, convert to kingscript timeout exception
                if (e.isInterrupted() || e.isCancelled()) {
                    throw new ScriptTimeoutException("Script timeout interrupted: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void close() {
        // When this checker is outermost, the thread-local entry is removed rather than set to
        // null; otherwise the enclosing checker is reinstated.
        if (parent == null) {
            th.remove();
        } else {
            th.set(parent);
        }
    }
}
