package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.command.Command;

/**
 * Tells debugged object to execute. It should be invoked after initialization scripts are sent and to both Debugger and Runtime.<br>
 */
public class RuntimeRunIfWaitingForDebugger extends AbstractMethodInterceptor implements DebuggerSwitchEngine.Replayable {

    /**
     * Replayable, so after an engine switch the new engine is also told to run, at its cached
     * position among the replayed messages.
     */
    public static final String METHOD = "Runtime.runIfWaitingForDebugger";

    public static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();
    public static String createForApi(long cid) {
        return Command.createAPI(cid, METHOD, null).toJSONString();
    }
}
