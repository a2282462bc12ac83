/*
 * Callbacks an engine invokes around script evaluation and closing. Every method except onClosed
 * has an empty default, so an implementation must supply only onClosed.
 */
package kd.sdk.kingscript.listener;

import kd.sdk.kingscript.engine.KingScriptEngine;

/**
 * KingScript引擎监听器接口。
 * 注册后，在引擎执行脚本时回调。
 */
public interface EngineListener {
    default void onEvalBegin(KingScriptEngine engine, String scriptPath) {

    }

    default void onEvalEnd(KingScriptEngine engine, String scriptPath) {

    }

    default void onEvalException(KingScriptEngine engine, String scriptPath, Throwable e) {

    }

    default void awaitForClose(KingScriptEngine engine) {

    }

    void onClosed(KingScriptEngine engine);

}
