/*
 * Timeout interrupter whose timing is started by script path rather than by an explicit timeout.
 * Its factory delegates to TimeoutService, and the inherited millisecond-based startTiming always
 * throws, so callers must use the path-based overload.
 */
package kd.sdk.kingscript.monitor.timeout.service;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;

import org.graalvm.polyglot.Context;

public interface LevelTimeoutInterrupter extends TimeoutInterrupter {

    static LevelTimeoutInterrupter create(String engineName, Context context, KingScriptEngineImpl engine) {
        return TimeoutService.createLevelControl(engineName, context, engine);
    }

    /**
     * 不支持手动指定timeout超时时间
     * @throws RuntimeException 始终抛出
     */
    @Override
    default void startTiming(String name, long scriptEvalTimeout) {
        throw new RuntimeException("error method");
    }


    /**
     * 按脚本路径开启计时
     * @param name 用于记录超时name输出
     * @param scriptPath 脚本路径
     */
    void startTiming(String name, String scriptPath);
}
