/*
 * Builds a script-source request whose only param is the given script id; interception keeps the
 * default pass-through behavior.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

/**
 * 获取模块源码 debugger命令
 *
 */
public class DebuggerGetScriptSource extends AbstractMethodInterceptor {

    public static final String METHOD = "Debugger.getScriptSource";

    /**
     * 创建命令
     *
     * @param scriptId 脚本id
     */
    public static String create(String scriptId) {
        JSONObject json = new JSONObject();
        json.put("scriptId", scriptId);

        Command cmd = Command.createMethod(METHOD, new Params(json));
        return cmd.toJSONString();
    }

}
