/*
 * Keeps a per-thread stack of evaluation contexts. setup pushes a new context that remembers the
 * previous one as its parent, and close restores that parent or clears the slot. Each context
 * carries the engine, the script path and a set of imported paths. It also formats console log
 * calls into a timestamped line that is sent to the debug client asynchronously. Contexts must be
 * closed in reverse order of setup, as try-with-resources does, or the thread-local points at the
 * wrong context.
 */
package kd.sdk.kingscript.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.sdk.kingscript.debug.client.DebugClient;

/**
 * 一次Engine.eval执行上下文信息。
 * EvalContext 存储执行上下文状态，随着 engine.eval 加载入栈（setup），执行完毕后出栈（close）
 */
public final class EvalContext implements AutoCloseable {
    // region setup

    private static final ThreadLocal<EvalContext> th = new ThreadLocal<>();

    public static EvalContext setup(KingScriptEngineImpl engine, String scriptPath) {
        return new EvalContext(engine, scriptPath);
    }

    // endregion

    //region get

    public static EvalContext get() {
        return th.get();
    }

    // endregion

    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    private final KingScriptEngineImpl engine;
    private final String scriptPath;
    private final EvalContext parent;
    private final Set<String> importedSet = new HashSet<>();

    private EvalContext(KingScriptEngineImpl engine, String scriptPath) {
        this.engine = engine;
        this.scriptPath = scriptPath;
        // Read before th.set, so when two evals nest on one thread the inner context gets the
        // outer one as its parent.
        this.parent = th.get();
        th.set(this);
    }

    public boolean addImported(String path) {
        // Returns false when this context has already recorded the path.
        return importedSet.add(path);
    }

    @Override
    public void close() {
        if (parent == null) {
            // Calls remove rather than set(null), so the thread-local entry is dropped when the
            // outermost context closes.
            th.remove();
        } else {
            th.set(parent);
        }
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public boolean isDebuggable() {
        return engine.isDebuggable();
    }

    public String getDebugId() {
        return engine.getDebugId();
    }

    public KingScriptEngineImpl getEngine() {
        return engine;
    }

    /**
     * for console.debug/info/warn/error
     *
     * @param logArgs
     */
    public void debugModeNotifyConsoleAPICalledLog(String loggerName, String level, Object[] logArgs) {
        // For level "info", logger "myLogger" and arguments a and b, this produces a line like
        // "10:15:02[main] INFO myLogger - a, b".
        StringBuilder sb = new StringBuilder(128)
                .append(sdf.format(new Date()))
                .append('[').append(Thread.currentThread().getName()).append(']')
                .append(' ').append(level.toUpperCase())
                .append(' ').append(loggerName)
                .append(" - ");
        final int n = logArgs.length;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(toLogMessage(logArgs[i]));
        }
        final String consoleMessage = sb.toString();

        DebugClient dc = DebugClient.getOrCreate(getDebugId());
        // The message is built on the calling thread, and only the notification is deferred
        // through runAsync.
        dc.getRuntime().runAsync(() -> dc.getRuntime().notifyConsoleLog(consoleMessage));
    }

    private String toLogMessage(Object logArg) {
        // A Throwable becomes its full stack trace, and anything else goes through String.valueOf,
        // so a null argument prints "null".
        if (logArg instanceof Throwable) {
            Throwable e = (Throwable) logArg;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
        return String.valueOf(logArg);
    }
}
