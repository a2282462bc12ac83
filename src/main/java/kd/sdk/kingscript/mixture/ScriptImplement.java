/*
 * Requires a script-backed class to expose a method that closes its script engine.
 */
package kd.sdk.kingscript.mixture;

/**
 * 脚本文件实现的类，必须实现铺助方法
 */
public interface ScriptImplement {
    /**
     * 关闭脚本引擎辅助方法
     */
    String __METHOD_CLOSE_SCRIPT_ENGINE = "__closeScriptEngine";

    void __closeScriptEngine();
}
