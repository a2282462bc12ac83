package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.command.Command;

/**
 * Enables the reporting of execution contexts creation by means of <code>executionContextCreated</code> event.<br>
 */
public class RuntimeEnable extends AbstractMethodInterceptor implements DebuggerSwitchEngine.Replayable {

    /**
     * Replayable: the last Runtime.enable from the first engine round is resent on a switched
     * engine.
     */
    public static final String METHOD = "Runtime.enable";

    public static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();
    public static String createForApi(long cid) {
        return Command.createAPI(cid, METHOD, null).toJSONString();
    }
}
