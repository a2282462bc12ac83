/*
 * Carries thread context from the thread that starts a debug session to the threads that later run
 * debugger work for it. install snapshots the configured restorer's values into DebugInfoRegistry
 * under the debug id. Each callInRestored applies that snapshot, runs the task, then clears it in
 * a finally block.
 */
package kd.sdk.kingscript.debug;

import java.util.Map;
import java.util.concurrent.Callable;

import kd.sdk.kingscript.config.LazySetHolder;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.util.Call;

public final class DebugThreadLocalRestorers<T> {

    /**
     * Prefix that marks a thread running inside callInRestored, e.g. "worker-3" becomes
     * "++worker-3" and is renamed back afterward.
     */
    private static final String WITH_DEBUG_THREAD_LOCAL_TAG = "++";

    private static final boolean mark_debug_thread_name = true;

    private static final LazySetHolder<DebugThreadLocalRestorer> HOLDER = new LazySetHolder<>(
            DebugThreadLocalRestorer.CONFIG_DEBUG_THREAD_LOCAL_RESTORER,
            null
    );

    /**
     * Does nothing when no restorer is configured or it yields an empty map, so any env saved
     * earlier for this id stays in place.
     */
    public static void install(String debugId)
    {
        if (HOLDER.get() == null)
            return;

        Map<String, String> env = HOLDER.get().get();
        if (env == null || env.isEmpty())
            return;

        DebugInfoRegistry.get().setEnv(debugId, env);
    }

    /**
     * The thread is renamed even when no restorer is configured. The stored env may be null if
     * install never saved one, and it is passed to the restorer as is.
     */
    private static void set(String debugId) {

        markDebugThread();
        if (HOLDER.get() == null)
            return;

        Map<String, String> env = DebugInfoRegistry.get().getEnv(debugId);
        HOLDER.get().set(env);
    }

    private static void remove(String debugId)
    {
        if (HOLDER.get() != null)
            HOLDER.get().remove();

        unMarkDebugThread();
    }

    private static void markDebugThread()
    {
        if (mark_debug_thread_name) {
            String name = Thread.currentThread().getName();
            // The prefix check stops repeated marking from stacking into "++++".
            if (!name.startsWith(WITH_DEBUG_THREAD_LOCAL_TAG)) {
                Thread.currentThread().setName(WITH_DEBUG_THREAD_LOCAL_TAG + name);
            }
        }
    }

    private static void unMarkDebugThread()
    {
        if (mark_debug_thread_name) {
            String name = Thread.currentThread().getName();
            if (name.startsWith(WITH_DEBUG_THREAD_LOCAL_TAG)) {
                Thread.currentThread().setName(name.substring(WITH_DEBUG_THREAD_LOCAL_TAG.length()));
            }
        }
    }

    /**
     * remove runs in finally, so the thread name and context are reset even when the callable
     * throws.
     */
    public static <V> V callInRestored(
            String debugId,
            Callable<V> callable
    ) throws Exception
    {
        set(debugId);
        try {
            return callable.call();
        } finally {
            remove(debugId);
        }
    }

    public static void callInRestored(
            String debugId,
            Call call
    )
    {
        set(debugId);
        try {
            call.call();
        } finally {
            remove(debugId);
        }
    }

}
