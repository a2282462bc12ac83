/*
 * Takes debug commands for a debug id and passes them to the matching DebugClient. That client is
 * created on demand with this endpoint's push handler, which delivers the results. The handler is
 * fixed per endpoint and defaults to the WebSocket pusher, or to the VS Code variant. A static
 * helper reads the debugging info for a script path from DebugInfoRegistry.
 */
package kd.sdk.kingscript.debug.endpoint;

import kd.sdk.kingscript.debug.client.DebugClient;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.debug.ws.protocol.PushMessageHandler;

/**
 * 调试指令执行集成入口
 *
 * <pre>
 * 根据调试ID，后台发送调试指令，调试指令获取的信息通过消息推送器推送
 * </pre>
 */
public final class DebugServerEndpoint {
    private final PushMessageHandler pushMessageHandler;

    /**
     * 获取脚本路径对应的调试信息
     *
     * @param scriptPath 脚本路径
     * @return 调试信息
     */
    public static String getDebuggingInfo(String scriptPath) {
        return DebugInfoRegistry.get().getDebuggingInfo(scriptPath);
    }

    /**
     * Constructor
     *
     * @param pushMessageHandler 消息推送器
     */
    public DebugServerEndpoint(PushMessageHandler pushMessageHandler) {
        this.pushMessageHandler = pushMessageHandler;
    }

    /**
     * 构造函数，使用默认消息推送器
     */
    public DebugServerEndpoint() {
        // 默认WebSocket消息推送方式
        this.pushMessageHandler = WsMessagePusher.get();
    }

    /**
     * 为vscode调试端创建
     */
    public static DebugServerEndpoint createForVscode() {
        return new DebugServerEndpoint(WsMessagePusher.getForVscode());
    }

    /**
     * 根据调试ID，后台发送调试指令
     *
     * @param debugId 调试ID
     * @param msg 调试请求
     */
    public void request(String debugId, String msg) {
        // inspect returns nothing, so any output reaches the front end only through the push
        // handler.
        DebugClient.getOrCreate(debugId, this.pushMessageHandler)
                .inspect(msg);
    }
}
