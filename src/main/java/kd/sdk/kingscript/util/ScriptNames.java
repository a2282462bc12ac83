package kd.sdk.kingscript.util;

/**
 * 脚本变量或脚本函数相关的工具类
 *
 */
public final class ScriptNames {

	/**
	 * 判断脚本变量名称（如变量名、英文参数名）是否合法。
	 *
	 * @param scriptName
	 *            要校验的脚本变量的名字
	 * @return true：合法；false 不合法
	 */
	public static boolean isAvailableScriptName(String scriptName) {
		if (scriptName == null) {
			return false;
		}
		// The name is trimmed first, so " a1 " passes. An empty name or one like "1a" fails.
		return scriptName.trim().matches("[a-zA-Z_$][a-zA-Z0-9_$]*");
	}

}
