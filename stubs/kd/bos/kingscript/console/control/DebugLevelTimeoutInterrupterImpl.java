/*
 * Stand-in for the host platform's kd.bos.kingscript.console.control.DebugLevelTimeoutInterrupterImpl (Kingdee code,
 * not served by any registry), loaded by TimeoutService for debug engines: times scripts with the debug timeout.
 */
package kd.bos.kingscript.console.control;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.security.SecurityController;

import org.graalvm.polyglot.Context;

public class DebugLevelTimeoutInterrupterImpl extends LevelTimeoutInterrupterImpl {

    public DebugLevelTimeoutInterrupterImpl(String engineName, Context context, KingScriptEngineImpl engine) {
        super(engineName, context, engine);
    }

    @Override
    protected long timeout(SecurityController securityController) {
        return securityController.getScriptEvalDebugTimeout();
    }
}
