/*
 * Decides whether the current thread may access another thread, deferring to the cached security
 * controller of the current engine.
 */
package kd.sdk.kingscript.thread.allow;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.security.SecurityController;

public final class MultiThreadAllow {
    /**
     * 是否允许在当前线程访问指定线程
     */
    public static boolean isThreadAccessAllowed(Thread thread) {
        KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
        if (engine != null) {
            SecurityController securityController = engine.getOptions().getCachedSecurityController();
            if (securityController != null) {
                return securityController.isThreadAccessAllowed(thread);
            }
        }

        // With no current engine, or no controller configured, access is allowed.
        return true;
    }
}
