/*
 * Forwards the enable request unchanged after checking the session is not disabled, which
 * otherwise raises a ScriptException; it is also marked Replayable for DebuggerSwitchEngine.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import kd.sdk.kingscript.debug.client.inspect.command.Command;

public class DebuggerEnable extends AbstractMethodInterceptor
        implements DebuggerSwitchEngine.Replayable {

    public static final String METHOD = "Debugger.enable";

    public static final String REQUEST_MESSAGE =
            Command.createMethod(METHOD, null).toJSONString();
    
    @Override
    public String interceptRequest(String debugId, String requestMessage, Command requestCommand) {
        DebuggerDisable.checkUnDisabled(debugId);
        return requestMessage;
    }

    public static String createForApi(long cid) {
        return Command.createAPI(cid, METHOD, null).toJSONString();
    }

}
