package kd.sdk.kingscript.types.wrapper;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * 对{@link ProxyObject},{@link kd.sdk.kingscript.types.ScriptObject ScriptObject} 类型的接口。
 *
 * <p>
 * 默认的 {@code putMember(key,param)} 等同于 {@code getMember(key)} 取得一个可执行成员，
 * 并 {@code execute(param)} 执行它。
 *
 * @see DynamicScriptProxyWrapper
 */
public interface ScriptProxyWrapper<T> extends ProxyObject, ScriptObjectWrapper<T> {

    @Override
    T unwrap();

    /**
     * 对一个成员赋值，等同于以该值执行key对应的可执行成员。
     *
     * @param key   需要赋值的对象key
     * @param value 需要赋给key的值
     */
    @Override
    default void putMember(String key, Value value) {
        // Throws ClassCastException if the member is not a ProxyExecutable. The value is passed as
        // the single argument.
        ProxyExecutable member = (ProxyExecutable) getMember(key);
        member.execute(value);
    }

}
