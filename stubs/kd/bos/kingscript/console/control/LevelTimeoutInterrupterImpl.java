/*
 * Stand-in for the host platform's kd.bos.kingscript.console.control.LevelTimeoutInterrupterImpl (Kingdee code, not
 * served by any registry), which TimeoutService loads by name for each engine with script timeouts on.
 * It times every script with the engine's SecurityController timeout through the SDK's own TimeoutInterrupter.
 */
package kd.bos.kingscript.console.control;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.monitor.timeout.service.LevelTimeoutInterrupter;
import kd.sdk.kingscript.monitor.timeout.service.TimeoutInterrupter;
import kd.sdk.kingscript.security.SecurityController;

import org.graalvm.polyglot.Context;

public class LevelTimeoutInterrupterImpl implements LevelTimeoutInterrupter {

    private final TimeoutInterrupter interrupter;
    private final KingScriptEngineImpl engine;

    public LevelTimeoutInterrupterImpl(String engineName, Context context, KingScriptEngineImpl engine) {
        this.interrupter = TimeoutInterrupter.create(engineName, context);
        this.engine = engine;
    }

    /** the timeout of one script, in milliseconds */
    protected long timeout(SecurityController securityController) {
        return securityController.getScriptEvalTimeout();
    }

    @Override
    public void startTiming(String name, String scriptPath) {
        SecurityController securityController = engine.getOptions().getCachedSecurityController();
        if (securityController != null && securityController.isLimitScriptEvalTimeout()) {
            interrupter.startTiming(name, timeout(securityController));
        }
    }

    @Override
    public void endTiming() {
        interrupter.endTiming();
    }

    @Override
    public void onTimeout() {
        interrupter.onTimeout();
    }

    @Override
    public void destroy() {
        interrupter.destroy();
    }

    @Override
    public boolean isStartTiming() {
        return interrupter.isStartTiming();
    }

    @Override
    public long remainTimeMillis() {
        return interrupter.remainTimeMillis();
    }

    @Override
    public long getTimeout() {
        return interrupter.getTimeout();
    }

    @Override
    public boolean isDestroyed() {
        return interrupter.isDestroyed();
    }

    /** the wrapped interrupter is the one that checks the time */
    @Override
    public void run() {
    }
}
