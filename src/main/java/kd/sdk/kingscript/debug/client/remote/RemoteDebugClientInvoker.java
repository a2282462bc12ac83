/*
 * Runs on the target node when the microservice dispatcher calls requestSync. It restores the
 * debug thread-local state for the debug id, then gets or creates that node's debug client. It
 * casts the client to LocalDebugClient and returns its response.
 */
package kd.sdk.kingscript.debug.client.remote;

import kd.sdk.kingscript.debug.DebugThreadLocalRestorers;
import kd.sdk.kingscript.debug.client.DebugClient;
import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.exception.ScriptException;

/**
 * 远程调用本地节点构建{@link LocalDebugClient}的工具类
 */
public final class RemoteDebugClientInvoker {
    /**
     * Must equal the name of requestSync below, because RemoteDebugClient sends this string as the
     * remote method name.
     */
    static final String METHOD = "requestSync";

    /**
     * 请求
     *
     * @param debugId  客户端ID
     * @param msg      请求消息
     * @return 响应
     */
    public static String requestSync(String debugId, String msg) {
        try {
            return DebugThreadLocalRestorers.callInRestored(debugId, () ->
                    ((LocalDebugClient) DebugClient.getOrCreate(debugId)).requestSync(msg)
            );
        } catch (Exception e) {
            throw ScriptException.asRuntime(e);
        }
    }

    private RemoteDebugClientInvoker() {
    }
}
