package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;

/**
 * Evaluates expression on global object.<br>
 * <br>
 * parameters:<br>
 * expression: string  // **expression** to evaluate<br>
 * silent: boolean     // In silent mode exceptions thrown during evaluation are not reported and do not pause execution. Overrides setPauseOnException state.<br>
 */
public class RuntimeEvaluate extends AbstractMethodInterceptor {

    public static final String METHOD = "Runtime.evaluate";

    /**
     * Request for the front end path, without a cid; silent true keeps a thrown exception from
     * being reported or pausing execution.
     */
    public static String create(String expression, boolean silent) {
        JSONObject json = new JSONObject();
        json.put("expression", expression);
        json.put("silent", silent);
        return Command.createMethod(METHOD, new Params(json)).toJSONString();
    }
}
