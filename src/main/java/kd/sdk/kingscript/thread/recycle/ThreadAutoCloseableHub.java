/*
 * Keeps a per-thread list of AutoCloseable objects waiting to be closed. hookRecycle lazily
 * creates the calling thread's hub and appends to it. removeHookRecycle drops one entry and
 * discards the hub once the list is empty. close closes each entry in registration order and
 * gathers any failures.
 */
package kd.sdk.kingscript.thread.recycle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.sdk.kingscript.exception.ScriptException;

final class ThreadAutoCloseableHub implements AutoCloseable {
    private static ThreadLocal<ThreadAutoCloseableHub> toRecycleTH = new ThreadLocal<>();

    static void hookRecycle(AutoCloseable ac) {
        ThreadAutoCloseableHub hub = toRecycleTH.get();
        if (hub == null) {
            hub = new ThreadAutoCloseableHub();
            toRecycleTH.set(hub);
        }
        hub.addAutoCloseable(ac);
    }

    static boolean removeHookRecycle(AutoCloseable ac) {
        ThreadAutoCloseableHub hub = toRecycleTH.get();
        if (hub != null) {
            // Removes only the first equal element, so a resource registered twice stays listed
            // once.
            boolean removed = hub.acList.remove(ac);
            if (hub.acList.isEmpty()) {
                toRecycleTH.remove();
            }
            return removed;
        }
        return false;
    }

    private List<AutoCloseable> acList = new LinkedList<>();

    private ThreadAutoCloseableHub() {
    }

    private void addAutoCloseable(AutoCloseable ac) {
        acList.add(ac);
    }

    @Override
    public void close() {
        ScriptException ex = null;
        // Iterates a copy, so resources that unregister themselves while closing, as engines
        // hooked by ThreadEngineRecycle do, cannot disturb the loop.
        for (AutoCloseable ac : new ArrayList<>(acList)) {
            try {
                ac.close();
            } catch (Exception e) {
                // Every resource is tried; the first failure is thrown at the end, and later ones
                // are chained onto it with setNextException.
                if (ex == null) {
                    ex = ScriptException.wrap(e);
                } else {
                    ex.setNextException(ScriptException.wrap(e));
                }
            }
        }
        if (ex != null) {
            throw ex;
        }
    }
}
