/*
 * Callback that receives the ScriptOptions when an engine is created.
 */
package kd.sdk.kingscript.engine;

/**
 * 创建{@link kd.sdk.kingscript.engine.KingScriptEngine}时的初始化回调。
 */
@FunctionalInterface
public interface ScriptInitializer {

	void initialize(ScriptOptions so);

}
