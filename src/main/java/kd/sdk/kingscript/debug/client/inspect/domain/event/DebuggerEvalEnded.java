/*
 * Builds a Debugger.evalEnded event as JSON text, with the script path and a description as its
 * params; pushed events of this kind pass through unchanged.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

/**
 * 脚本结束评估
 *
 */
public class DebuggerEvalEnded extends AbstractEventInterceptor {

    public static final String METHOD = "Debugger.evalEnded";

    public static String create(String scriptPath, String description) {
        JSONObject json = new JSONObject();
        json.put("scriptPath", scriptPath);
        json.put("description", description);

        Command cmd = Command.createEvent(METHOD, new Params(json));
        return cmd.toJSONString();
    }

}
