/*
 * Keeps a per-thread stack of the Java methods a script is calling, which MixtureInterceptor reads
 * to route a matching call to Java. setup pushes a context that remembers the previous one, and
 * close restores it or clears the thread's value. Contexts must therefore be closed in reverse
 * order, as try-with-resources does.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.Method;

/**
 * 混合对象脚本调用线程上下文
 */
public final class MixtureScriptCallContext implements AutoCloseable{
    private static final ThreadLocal<MixtureScriptCallContext> th = new ThreadLocal<>();

    private final MixtureScriptCallContext parent;
    private final Method callMethod;

    /**
     * 设置上下文调用方法
     *
     * @param callMethod 调用的方法
     * @return 上下文
     */
    public static MixtureScriptCallContext setup(Method callMethod) {
        return new MixtureScriptCallContext(callMethod);
    }

    /**
     * 当前调用上下文
     *
     * @return 调用上下文
     */
    public static MixtureScriptCallContext get() {
        return th.get();
    }

    private MixtureScriptCallContext(Method callMethod) {
        this.callMethod = callMethod;
        this.parent = th.get();
        th.set(this);
    }

    public Method getCallMethod() {
        return callMethod;
    }

    @Override
    public void close(){
        MixtureScriptCallContext ctx = th.get();
        if (ctx != null && ctx.parent != null) {
            th.set(parent);
        } else {
            th.remove();
        }
    }
}
