package kd.sdk.kingscript.types.wrapper;

import java.util.Set;

import kd.sdk.kingscript.types.ScriptObject;

/**
 * 动态KV对象，基于String类型的key访问成员，必要时可把key和实际成员名做映射。
 *
 */
public interface DynamicScriptObject extends ScriptObject {

	/**
	 * 给动态对象设置一个key-value属性
	 *
	 * @param key
	 *            属性名
	 * @param value
	 *            属性值
	 */
	void set(String key, Object value);

	/**
	 * 获取该对象的属性列表
	 *
	 * @return Key set
	 */
	Set<String> keys();

	/**
	 * 获取指定key的成员。
	 *
	 * 如果有必要可以做键名映射。
	 *
	 * @param key
	 *            成员key
	 * @return value
	 */
	Object get(String key);

	/**
	 * 移除指定key的元素
	 *
	 * @param key
	 *            成员key
	 * @return true 移除成员成功； false 没有这个成员
	 */
	boolean remove(String key);

	/**
	 * 判断该key是否在该对象中
	 *
	 * @param key
	 *            成员key
	 * @return true 是该对象的属性；false 不是
	 */
	boolean has(String key);
}
