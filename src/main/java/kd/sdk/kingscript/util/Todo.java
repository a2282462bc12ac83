package kd.sdk.kingscript.util;

/**
 * 标志代码中的 待完成部分。
 *
 */
public final class Todo {
	/**
	 * 代表一个待完成的事务。
	 *
	 * @param tip
	 *            提示词。
	 */
	public static void todo(String tip) {
	}
}
