/*
 * Builds a properties request for the given object id, sent under Runtime.getProperties rather
 * than this class's own method name. The flags ask for a preview and for inherited as well as own
 * properties, with accessors not singled out.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

/**
 * 查看对象属性 debugger命令
 *
 */
public class DebuggerGetProperties extends AbstractMethodInterceptor {

    public static final String METHOD = "Debugger.getProperties";

    /**
     * 创建命令
     *
     * @param objectId 对象id
     */
    public static String create(String objectId) {
        JSONObject json = new JSONObject();
        json.put("objectId", objectId);
        json.put("accessorPropertiesOnly", false);
        json.put("generatePreview", true);
        json.put("nonIndexedPropertiesOnly", false);
        json.put("ownProperties", false);

        // chromeinspector没有Debugger.getProperties，由Runtime.getProperties完成
        Command cmd = Command.createMethod(RuntimeGetProperties.METHOD, new Params(json));
        return cmd.toJSONString();
    }

}
