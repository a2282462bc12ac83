package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.lib.ScriptPathFormat;

/**
 * 脚本解析事件
 *
 */
public class DebuggerScriptParsed extends AbstractEventInterceptor {

    public static final String METHOD = "Debugger.scriptParsed";

    public static final String REQUEST_MESSAGE =
            Command.createEvent(METHOD, null).toJSONString();

    @Override
    public String interceptPush(String debugId, String msg, JSONObject msgJsonObject) {
        JSONObject params = msgJsonObject.getJSONObject("params");
        String url = params.getString("url");
        url = ScriptPathFormat.format(url);
        String scriptId = params.getString("scriptId");
        DebugInfoRegistry.get().setScriptId(debugId, url, scriptId);
        return msg;
    }

    public static String getScriptId(String debugId, String scriptPath) {
        scriptPath = ScriptPathFormat.format(scriptPath);
        return DebugInfoRegistry.get().getScriptId(debugId, scriptPath);
    }
    
}
