/*
 * Keeps a per-thread chain of compile contexts. setup links the thread's current context as the
 * parent and makes the new one current; close restores that parent, or clears the thread-local
 * when there is none. It also hands env to an optional DebugThreadLocalRestorer from HOLDER, and
 * close calls remove on it. Contexts must be closed in reverse order of setup, best with
 * try-with-resources.
 */
package kd.sdk.kingscript.transpiler;

import java.util.Map;

import kd.sdk.kingscript.config.LazySetHolder;
import kd.sdk.kingscript.debug.DebugThreadLocalRestorer;

/**
 * 可在线程内嵌套的编译上下文，关闭时恢复上一层上下文
 */
public class TranspilerEvalContext implements AutoCloseable
{
    /**
     * HOLDER.get() can return null, so every use checks for null first.
     */
    private static final LazySetHolder<DebugThreadLocalRestorer> HOLDER = new LazySetHolder<>("kingscript.debug.ThreadLocalRestorer", null);
    private static final ThreadLocal<TranspilerEvalContext> th = new ThreadLocal<>();

    private final TranspilerEvalContext parent;
    private final String scriptPath;
    private final DebugThreadLocalRestorer threadLocalRestorer;

    public static TranspilerEvalContext setup(String scriptPath, Map<String, String> env)
    {
        return new TranspilerEvalContext(scriptPath, env);
    }

    public static TranspilerEvalContext get()
    {
        return th.get();
    }

    /**
     * Returns the restorer's current map, or null when no restorer is registered.
     */
    public static Map<String, String> getEnv()
    {
        if (HOLDER.get() != null)
        {
            return HOLDER.get().get();
        }

        return null;
    }

    private TranspilerEvalContext(String scriptPath, Map<String, String> env)
    {
        this.scriptPath = scriptPath;

        this.parent = th.get();

        // The restorer is captured once, so close calls remove on the same instance that received
        // env.
        this.threadLocalRestorer = HOLDER.get();

        // threadLocalRestorer 可能为空
        if (this.threadLocalRestorer != null && env != null)
        {
            this.threadLocalRestorer.set(env);
        }

        th.set(this);
    }

    public String getScriptPath()
    {
        return this.scriptPath;
    }

    @Override
    public void close()
    {
        if (this.threadLocalRestorer != null)
        {
            this.threadLocalRestorer.remove();
        }

        if (this.parent == null)
        {
            th.remove();
        }
        else
        {
            th.set(parent);
        }
    }
}
