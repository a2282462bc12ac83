package kd.sdk.kingscript.engine.bindings;

import kd.sdk.kingscript.types.ScriptValue;

/**
 * 脚本绑定环境, 暴露JavaScript对象给Java
 * 
 *
 */
public interface ScriptBindings extends ScriptBinding {
	/**
	 * 得到脚本标识符关联的脚本值
	 * 
	 * @param identifier 脚本标识符
	 * @return 脚本值
	 */
	ScriptValue getScriptValue(String identifier);

	/**
	 * 获取脚本执行后, 替换了module.exports后获取到的导出对象
	 * 
	 * @return 脚本导出的值
	 */
	ScriptValue getExport();

	/**
	 * Binding over the global scope of the script context. It is separate from this binding, which
	 * uses the engine scope.
	 */
	ScriptBinding getGlobalBinding();
}
