/*
 * Handles a pseudo request that turns command echo on or off for a session. The echo flag from the
 * request params, false when absent, is stored in DebugInfoRegistry. interceptRequest returns null
 * rather than the request text.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;

/**
 * debugger回显功能
 *
 */
public class DebuggerEchoCommand extends AbstractMethodInterceptor {

    public static final String METHOD = "Debugger.echoCommand";

    /**
     * Builds the request this class consumes, with echo as its only param.
     */
    public static String create(boolean echo) {
        JSONObject json = new JSONObject();
        json.put("echo", echo);

        Command cmd = Command.createMethod(METHOD, new Params(json));
        return cmd.toJSONString();
    }

    @Override
    public boolean isPseudoMethod() {
        return true;
    }

    @Override
    public String interceptRequest(String debugId, String msg, Command cmd) {
        boolean echo = cmd.getParams().getBoolean("echo").orElse(false);
        DebugInfoRegistry.get().setEchoCommand(debugId, echo);

        return null;
    }
}
