/*
 * Builds evaluate-on-call-frame request messages as JSON text; requests and responses keep the
 * default pass-through interceptor behavior.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

public class DebuggerEvaluateOnCallFrame extends AbstractMethodInterceptor {

    public static final String METHOD = "Debugger.evaluateOnCallFrame";

    /**
     * 创建执行脚本命令
     * 
     * @param callFrameId 栈帧id
     * @param expression 执行脚本
     * @param silent 是否静默执行
     */
    public static String create(String callFrameId, String expression, boolean silent) {
        JSONObject json = new JSONObject();
        json.put("callFrameId", callFrameId);
        json.put("expression", expression);
        json.put("silent", silent);
        // create always tags results with the fixed object group watch-group, while createForApi
        // lets the caller name the group.
        json.put("objectGroup", "watch-group");

        Command cmd = Command.createMethod(METHOD, new Params(json));
        return cmd.toJSONString();
    }

    /**
     * API variant carrying the caller's command id cid; it also sets returnByValue,
     * generatePreview and includeCommandLineAPI, which create leaves out.
     */
    public static String createForApi(long cid, String expression, String callFrameId,
            boolean silent, boolean returnByValue, boolean generatePreview,
            boolean includeCommandLineAPI, String objectGroup) {
        JSONObject json = new JSONObject();
        json.put("expression", expression);
        json.put("callFrameId", callFrameId);
        json.put("silent", silent);
        json.put("returnByValue", returnByValue);
        json.put("generatePreview", generatePreview);
        json.put("includeCommandLineAPI", includeCommandLineAPI);
        json.put("objectGroup", objectGroup);

        return Command.createAPI(cid, METHOD, new Params(json)).toJSONString();
    }

}
