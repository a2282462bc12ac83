/*
 * Converts values crossing between host code and the script engine. java2js passes polyglot Values
 * and ScriptValueImpl wrappers through unchanged, and runs anything else through
 * TypeConvertInterceptor.hook_wrap and then the current thread's engine context; js2java only runs
 * hook_unwrap.
 */
package kd.sdk.kingscript.types;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.convert.TypeConvertInterceptor;
import kd.sdk.kingscript.types.wrapper.DynamicScriptProxyWrapper;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.Proxy;
import org.graalvm.polyglot.proxy.ProxyObject;

public class Types {

    /**
     * 创建「Host可见对象」Shared对象所使用的静态构造函数名
     */
    public static final String HOST_SHARED_CONSTRUCTOR_METHOD_NAME = "sharedOf";

    /**
     * Non-proxies give false; a Proxy gives true unless its class carries SdkScriptWrapper, in
     * which case only ProxyObject implementations count.
     */
    public static boolean isProxyToGuestValue(Object hostValue) {
        if (hostValue instanceof Proxy) {
            SdkScriptWrapper wrapper = hostValue.getClass().getAnnotation(SdkScriptWrapper.class);
            if (wrapper != null) {
                return hostValue instanceof ProxyObject;
            }
            return true;
        }
        return false;
    }

    public static Value java2js(Object value) {
        if (value instanceof Value) {
            return (Value) value;
        }
        if (value instanceof ScriptValueImpl) {
            return (Value) ((ScriptValueImpl) value).getJsValue();
        }
        value = TypeConvertInterceptor.hook_wrap(value);
        KingScriptContext ctx = KingScriptContext.get();
        // Must be called between the engine's enter and leave on this thread, otherwise it throws.
        if (ctx == null) {
            throw new ScriptException("java2js operation must be within the engine's enter leave range. (There is no engine information for the current thread context)");
        } else {
            return ctx.getContext().asValue(value);
        }
    }

    public static DynamicScriptProxyWrapper java2js_as_dynamic(Object object) {
        return DynamicScriptProxyWrapper.wrap(object);
    }

    @SuppressWarnings({"unchecked"})
    public static <T> T js2java(Object value) {
        // The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
        // uses the result.
        return (T) TypeConvertInterceptor.hook_unwrap(value);
    }
}
