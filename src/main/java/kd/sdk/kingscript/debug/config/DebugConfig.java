/*
 * Holds the debug timeout and the KDP echo and log switches in static fields. They are read once
 * from system properties at class load, with the field initializers as defaults. All other
 * timeouts are derived from the single timeout value. Echo output also needs a per-debug flag from
 * DebugInfoRegistry. Whether a script may be debugged depends only on whether it is a
 * constant-version module.
 */
package kd.sdk.kingscript.debug.config;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.engine.ModuleExports;

/**
 * 该类封装了Debug互动的读写中所需要的Debugger参数配置和KDP协议控制参数配置等
 */
public final class DebugConfig {
    /**
     * Read as a long in milliseconds by Long.parseLong at class load, so a non-numeric value makes
     * class initialization fail.
     */
    @ConfigurableItem(desc = "调试超时时间")
    public static final String DEBUG_TIMEOUT = "kingscript.debug.timeout";


    /**
     * Parsed with Boolean.valueOf, so any value other than a case-insensitive "true" turns echo
     * off.
     */
    @ConfigurableItem(desc = "回显调试指令总开关")
    public static final String DEBUG_KDP_ECHO_COMMAND = "kingscript.debug.kdp.echoCommand";
    @ConfigurableItem(desc = "输出原始调试指令")
    public static final String DEBUG_KDP_LOG_DETAIL = "kingscript.debug.kdp.logDetail";


    // ########################################### 配置项 ###########################################


    /** 调试协议(KDP)调试超时时间 */
    private static long timeout = 10 * 60 * 1000L;
    /** 调试协议(KDP)是否回显各指令(等同于是否允许在调试台输出各种指令);该配置结合是否允许回显，表示的是是在单调试配置基础上的一个总开关 */
    private static boolean kdpEchoCommand = true;
    /** 调试协议(KDP)是否在日志中输出原始调试指令 */
    private static boolean kdpLogDetail = false;


    // ########################################### 读取系统属性 ###########################################


    static {
        // 调试超时时间
        timeout = Long.parseLong(System.getProperty(DebugConfig.DEBUG_TIMEOUT, String.valueOf(timeout)));

        // 是否回显调试指令
        kdpEchoCommand = Boolean.valueOf(System.getProperty(DebugConfig.DEBUG_KDP_ECHO_COMMAND, String.valueOf(kdpEchoCommand)));

        // 是否输出原始调试指令
        kdpLogDetail = Boolean.valueOf(System.getProperty(DebugConfig.DEBUG_KDP_LOG_DETAIL, String.valueOf(kdpLogDetail)));
    }


    // ########################################### 调试引擎相关值 ###########################################


    /**
     * 调试引擎保活时间(调试超时时间的10倍)
     *
     * @return 可用的保活时间
     */
    public static long getDebugEngineKeepTime() {
        // With the default timeout of 600000 ms this gives 6000000 ms, that is 100 minutes.
        return timeout * 10;
    }


    // ########################################### 调试相关值 ###########################################


    /** 调试协议(KDP)调试超时时间(毫秒) [kingscript.debug.timeout] */
    public static long getTimeout() {
        return timeout;
    }

    /** 调试前端与服务端单次请求超时时间(毫秒) */
    public static long getRequestCommandTimeout() {
        // With the default timeout of 600000 ms this is 60000 ms.
        return timeout / 10;
    }

    /** 服务端等待调试结果在执行 Debugger.go 或 调试目标置于于调试状态前超时判断时间(毫秒) */
    public static long getDebuggerGoOrDebuggerReadyTimeout() {
        // With the default timeout of 600000 ms this is 300000 ms.
        return timeout / 2;
    }

    /** 调试引擎端是否在调试台输出Debug各指令交互行为 [kingscript.debug.kdp.echoCommand] */
    public static boolean isKdpEchoCommand(String debugId) {
        // Both the global switch and the per-debugId registry flag must be true; a false global
        // switch turns echo off for every session.
        return kdpEchoCommand && DebugInfoRegistry.get().isEchoCommand(debugId);
    }

    public static boolean isKdpLogDetail() {
        return kdpLogDetail;
    }


    // ########################################### 调试指定路径是否允许调试 ###########################################


    public static boolean isDebuggable(String formattedScriptPath, boolean isConstVersionModule) {
        // 判断是否非固定版本模块, 非固定版本模块才允许调试
        return !isConstVersionModule;
    }

    /**
     * 判断指定路径是否非固定版本模块, 非固定版本模块才允许调试
     *
     * @param formattedScriptPath kingscript加载路径
     * @return true/false: 可以/不可以调试
     */
    public static boolean isDebuggable(String formattedScriptPath) {
        // The two-argument overload does not look at the path, so only the constant-version flag
        // decides the result.
        return isDebuggable(formattedScriptPath, ModuleExports.isConstVersionModule(formattedScriptPath));
    }
}
