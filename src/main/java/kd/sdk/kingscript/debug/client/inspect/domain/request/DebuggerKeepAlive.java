/*
 * Builds and serves the keep-alive pseudo-method of the debug protocol. The create methods build
 * the request JSON, with or without a timeout. Such a request is never handled by
 * interceptRequest, which throws; the static requestKeepAlive handles it instead. It records a
 * keep-alive timeout for the session in KeepAliveService, sends the reply straight back through
 * the session's LocalDebugClient and returns that same reply. touchKeepAlive refreshes the
 * session's keep-alive unless the debugger is disabled for it.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.DebugClient;
import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.ErrorResponse;
import kd.sdk.kingscript.debug.client.inspect.command.JsonRpcErrorCode;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.inspect.command.Result;
import kd.sdk.kingscript.debug.keepalive.KeepAliveService;

public class DebuggerKeepAlive extends AbstractMethodInterceptor {

	public static final String METHOD = "Debugger.keepAlive";

	/**
	 * The parameterless request never changes, so it is serialized once and reused by every call
	 * to create().
	 */
	private static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();

	@SuppressWarnings("unused")
	public static String create() {
		return REQUEST_MESSAGE;
	}

	@SuppressWarnings("unused")
	public static String create(long timeout) {
		JSONObject obj = new JSONObject();
		obj.put("timeout", timeout);
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

	@Override
	public boolean isPseudoMethod() {
		return true;
	}

	@Override
	public String interceptRequest(String debugId, String msg, Command cmd) {
		// Keep-alive requests always go through requestKeepAlive, so reaching this method is
		// treated as an error.
		throw new UnsupportedOperationException("Debugger.keepAlive can't be go here.");
	}

	public static String requestKeepAlive(String debugId, String msg, Command cmd) {
		LocalDebugClient localDebugClient = (LocalDebugClient) DebugClient.getOrCreate(debugId);
		// A disabled session gets a JSON-RPC error reply, and its keep-alive state is left
		// unchanged.
		if (DebuggerDisable.isDisabled(debugId)) {
			ErrorResponse errorResponse = new ErrorResponse(cmd.getId(), JsonRpcErrorCode.DEBUGGER_DISABLED.getCode(),
					"Debug has disabled: " + debugId);
			return errorResponse.toString();
		}
		// The default is kept when params are absent or have no "timeout"; for example
		// {"timeout":30000} records and echoes 30000.
		long aliveTimeout = KeepAliveService.getDefaultAliveTimeout();
		Params params = cmd.getParams();
		if (params != null) {
			Long timeout = params.getJSONObject().getLong("timeout");
			if (timeout != null) {
				aliveTimeout = timeout;
			}
		}
		KeepAliveService.setKeepAlive(debugId, aliveTimeout);

		JSONObject returnJson = new JSONObject();
		// The timeout is echoed as a string, so 30000 becomes "30000" in the reply.
		returnJson.put("timeout", String.valueOf(aliveTimeout));
		Result result = new Result(new Params(returnJson));
		String response = result.toJSONString(cmd.getId(), cmd.getDebugId(), cmd.getMethod(), cmd.getSid(), cmd.getCid());
		// The reply is pushed to the client and also returned to the caller.
		localDebugClient.sendBackWithoutProcess(response);
		return response;
	}

	public static void touchKeepAlive(String debugId) {
		if (DebuggerDisable.isDisabled(debugId)) {
			return;
		}
		KeepAliveService.touchKeepAlive(debugId);
	}
}
