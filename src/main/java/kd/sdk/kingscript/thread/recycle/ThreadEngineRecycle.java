/*
 * Registers an engine with the current thread's hub. It also adds a listener that, once the engine
 * closes, detaches itself and unregisters the engine, so the hub stops holding it.
 */
package kd.sdk.kingscript.thread.recycle;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.listener.EngineListener;

public final class ThreadEngineRecycle {
    public static void hookRecycle(KingScriptEngine engine) {
        EngineListener el = new EngineListener() {
            @Override
            public void onClosed(KingScriptEngine kingScriptEngine) {
                kingScriptEngine.removeListener(this);
                ThreadAutoCloseableHub.removeHookRecycle(kingScriptEngine);
            }
        };
        engine.addListener(el);
        ThreadAutoCloseableHub.hookRecycle(engine);
    }
}
