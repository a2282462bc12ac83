/*
 * Builds setVariableValue requests that name a call frame, scope number and variable; it does no
 * interception of its own.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.inspect.domain.type.RuntimeCallFrame;

public class DebuggerSetVariableValue extends AbstractMethodInterceptor {
	
	public static final String METHOD = "Debugger.setVariableValue";

	/**
	 * The new value is wrapped in a RuntimeCallFrame through setValue and sent as "newValue", so
	 * fastjson serializes that wrapper rather than the bare value.
	 */
	public static String create(String callFrameId, int scopeNumber, String variableName, Object value) {
		JSONObject obj = new JSONObject();
		obj.put("callFrameId", callFrameId);
		obj.put("scopeNumber", scopeNumber);
		obj.put("variableName", variableName);
		RuntimeCallFrame newValue = new RuntimeCallFrame();
		newValue.setValue(value);
		obj.put("newValue", newValue);
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

	/**
	 * Here the caller passes the RuntimeCallFrame itself, and callFrameId comes last in the
	 * parameter list, unlike in create.
	 */
	public static String createForApi(long cid, int scopeNumber, String variableName, RuntimeCallFrame newValue, String callFrameId) {
		JSONObject obj = new JSONObject();
		obj.put("scopeNumber", scopeNumber);
		obj.put("variableName", variableName);
		obj.put("newValue", newValue);
		obj.put("callFrameId", callFrameId);
		return Command.createAPI(cid, METHOD, new Params(obj)).toJSONString();
	}

}
