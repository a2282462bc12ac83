/*
 * Gives each kind of debug command failure a fixed JSON-RPC error code inside the server error
 * range, read as a long through getCode().
 */
package kd.sdk.kingscript.debug.client.inspect.command;

/**
 * 调试命令的错误代码(JSON-RPC服务端错误代码区间 -32000 ~ -32099)
 *
 */
public enum JsonRpcErrorCode {

    /**
     * 处理命令出错
     */
    PROCESS_COMMAND_ERROR(-32001),

    /**
     * 找不到执行中的引擎
     */
    EXECUTING_ENGINE_NOT_FOUND(-32002),

    /**
     * 调试器已禁用
     */
    DEBUGGER_DISABLED(-32003);

    private final long code;

    JsonRpcErrorCode(long code) {
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
