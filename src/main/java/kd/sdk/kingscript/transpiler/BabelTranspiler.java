/*
 * Public entry point for turning TypeScript into JavaScript through Babel. The static methods
 * delegate to the package-private implementation, and close() releases the script engine each
 * instance holds.
 */
package kd.sdk.kingscript.transpiler;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.ScriptOptions;

/**
 * 不要对此类添加新方法.
 */
public interface BabelTranspiler extends AutoCloseable {

	static BabelTranspiler create(ScriptOptions options) {
		return BabelTranspilerImpl.create(options);
	}

	/**
	 * 从已经初始化好的BabelTranspiler来创建一个新实例.
	 * 	新实例复用其配置和已构建的Source, 新实例本身还是维护了自己的Graal Context等对象.
	 *
	 */
	static BabelTranspiler create(BabelTranspiler protoTranspiler) {
		return BabelTranspilerImpl.create(protoTranspiler);
	}
	
	/**
	 * Swaps in a fresh shared polyglot engine for transpilers created afterwards, while existing
	 * instances keep the engine they were built on.
	 */
	static void clearEngineCache() {
		BabelTranspilerImpl.clearEngineCache();
	}

	/**
	 * 转译
	 * @param tsCode    ts文本
	 * @param mapping   若为true, 则使用生成SourceMap的debug转译配置.
	 * @return          转译结果
	 */
	TransResult trans(KingScriptEngine executeEngine, String tsCode, boolean debugMode, boolean mapping);

	void close();

}
