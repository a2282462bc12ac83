package kd.sdk.kingscript.engine.bindings;

import java.util.Set;

/**
 * 脚本绑定环境
 */
public interface ScriptBinding {

	/**
	 * 获取脚本绑定上下文的某个对象
	 * 
	 * @param key 脚本绑定上下文的Key
	 * @return 关联key的对象
	 */
	<T> T get(String key);

	/**
	 * 放置脚本对象到绑定上下文中
	 * 
	 * @param key   脚本对象在绑定上下文中的Key
	 * @param value 放置在绑定上下文中的脚本对象
	 */
	void put(String key, Object value);

	/**
	 * 放置脚本对象到绑定上下文中
	 * 
	 * @param key   脚本对象在绑定上下文中的Key
	 * @param value 放置在绑定上下文中的脚本对象
	 */
	void putConst(String key, Object value);

	/**
	 * 放置脚本对象到绑定上下文中
	 * 
	 * @param key   脚本对象在绑定上下文中的Key
	 * @param value 放置在绑定上下文中的脚本对象
	 */
	void putGlobal(String key, Object value);

	/**
	 * 从绑定上下文中移除关联Key的脚本对象
	 * 
	 * @param key 脚本上下文的Key
	 * @return 移除的脚本对象
	 */
	Object remove(String key);

	/**
	 * 清空脚本绑定上下文中的所有对象
	 */
	void clear();

	/**
	 * 绑定上下文中是否包含指定Key
	 * 
	 * @param key 脚本绑定上下文Key
	 * @return 是否包含指定Key
	 */
	boolean has(String key);

	/**
	 * 脚本绑定上下文的大小
	 * 
	 * @return 绑定上下文的大小
	 */
	int size();

	/**
	 * 脚本绑定环境所有key
	 * 
	 * @return 所有Key的集合
	 */
	Set<String> keySet();

	/**
	 * Keys added through putConst. After that, none of the put methods accepts them again.
	 */
	Set<String> constKeySet();

	/**
	 * Keys added through putGlobal. After that, none of the put methods accepts them again.
	 */
	Set<String> globalKeySet();
}
