/*
 * Compiles a batch of TypeScript sources by running each one through an engine whose library file
 * system temporarily serves them from memory, and collects the compiled text, source map and
 * exports for each path.
 */
package kd.sdk.kingscript.engine.compile;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.util.Tuple;

public final class CompileTool {
	/**
	 * @param scriptEngine 用于编译的脚本引擎
	 * @param tsSourceMap key:脚本在FS中的路径; value: 脚本内容(TypeScript)
	 * @return key:脚本在FS中的路径; value: 编译结果
	 */
	public static Map<String, CompileResult> compile(KingScriptEngine scriptEngine, Map<String, String> tsSourceMap) {
		Map<String, CompileResult> ret = new HashMap<>();
		KingScriptEngineImpl engine = scriptEngine.unwrap(KingScriptEngineImpl.class);
		LibFileSystem lfs = engine.getLibFileSystem();
		LibModule compileLibModule = LibModule.ofMemory("", tsSourceMap);
		// The in-memory module stays attached for the whole batch and is detached in the finally
		// block even if an evaluation throws; a throw discards every result collected so far.
		lfs.attachCompile(compileLibModule);
		try {
			for (Map.Entry<String, String> entry : tsSourceMap.entrySet()) {
				String scriptPath = entry.getKey();
				String source = entry.getValue();
				CompileResult cr = new CompileResult();
				cr.setSource(source);
				cr.setScriptPath(scriptPath);
				// 编辑后的内容以其版本登记，不复用上次编译的缓存
				ScriptVersionManager.setVersion(scriptPath, new ScriptInfo(source).getVersion(), lfs.getLibModules().values());
				Tuple<ByteSeekableByteChannel, Object> tp = engine.evalPath(scriptPath, false);
				Object value = tp.getValue();
				// Exports are copied only when evaluation yields a Map; any other value leaves the
				// exports empty.
				if (value instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> exportMap = (Map<String, Object>) value;
					cr.getExports().putAll(exportMap);
				}

				ByteSeekableByteChannel bc = tp.getKey();
				// The compiled text and the mappings come from the channel through which the
				// engine read the script.
				cr.setTarget(bc.getCompiledScript());
				cr.setSourceMapping(bc.getSourceMap().getMappings());
				ret.put(scriptPath, cr);
			}
		} finally {
			lfs.detachCompile();
		}
		return ret;
	}
}
