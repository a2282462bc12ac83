/*
 * Wraps a host object as a GraalVM ProxyObject so that script code reads and writes its members
 * through one js Value. wrap() gets a js Value and a Java bean from its input. The constructor
 * converts that Value back into javaBeanWrapper and uses whichever of the two is a
 * DynamicScriptObject for dynamic lookup, and checkWrapper requires the wrapper to lead back to
 * the bean. Member access tries the Value's own members first, then get/is/set accessors found as
 * Value members, then the dynamic lookup, and throws ScriptException when none applies.
 */
package kd.sdk.kingscript.types.wrapper;

import java.util.Set;
import java.util.TreeSet;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptExecutable;
import kd.sdk.kingscript.types.ScriptObject;
import kd.sdk.kingscript.types.Types;
import kd.sdk.kingscript.types.adapter.TypeAdapters;
import kd.sdk.kingscript.types.builtins.ScriptExecutableWrapper;
import kd.sdk.kingscript.util.BeanUtil;
import kd.sdk.kingscript.util.Todo;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

/**
 * 一个实现{@link org.graalvm.polyglot.proxy.ProxyObject ProxyObject}的Host Object.
 *
 * <p>
 * 被包装的宿主对象须实现 {@link ScriptObject}，并且其实现类标记有注解{@link SdkScriptWrapper}。
 *
 * <p>
 * 在动态代理的类型里默认处理{@code get开头和is开头}和 {@code set开头}的方法作为Java Bean的getter和setter方法，
 * 以同名的成员访问内部的属性。如果对象是{@link DynamicScriptObject}，再通过{@link DynamicScriptObject#get(String)}和
 * {@link DynamicScriptObject#set(String, Object)}两个方法访问动态属性。
 *
 * <p>
 * 成员访问的顺序为：
 *
 * <ul>
 * <li>1、对应js对象自身的成员。</li>
 * <li>2、默认处理的get/is-set方法。</li>
 * <li>3、{@link DynamicScriptObject}的动态属性。</li>
 * </ul>
 *
 */
public final class DynamicScriptProxyWrapper implements ScriptProxyWrapper<Object> {

    /**
     * Java对象。
     */
    private final Object javaBean;
    /**
     * 由jsObject转换回的Java对象，可能是javaBean的扩展包装或其自身。
     */
    private final Object javaBeanWrapper;
    /**
     * 对应的Js对象。
     */
    private final Value jsObject;
    /**
     * 动态对象 成员访问路由
     */
    private DynamicScriptObject dynamicMemberLookup;

    /**
     * 把宿主对象打包为js中可以使用的Host object。
     * <ol>
     * <li>对象须实现{@link ScriptObject}并标注{@link SdkScriptWrapper}，否则抛出异常。</li>
     * <li>如果已经是{@link DynamicScriptProxyWrapper}，直接返回。</li>
     * <li>如果是js值，转换出它对应的Java对象。</li>
     * <li>如果是{@link TypeAdapters#isWrapSelfObjectType 包装自身的类型}，通过宿主语言服务转换为js对象。</li>
     * <li>其它则通过{@link Types#java2js}转换为js对象。</li>
     * </ol>
     */
    public static DynamicScriptProxyWrapper wrap(Object object) {
        // The public entry point always runs the ScriptObject and @SdkScriptWrapper check, except
        // for inputs that are already wrappers or js Values.
        return wrap(object, true);
    }

    private static DynamicScriptProxyWrapper wrap(Object object, boolean checkIfScriptObject) {
        // An existing wrapper is returned as is, so wrapping twice never nests proxies.
        if (object instanceof DynamicScriptProxyWrapper) {
            return (DynamicScriptProxyWrapper) object;
        }
        Object javaBean;
        Value jsObject;
        // A js Value skips the ScriptObject check; its bean is whatever Types.js2java converts it
        // to.
        if (object instanceof Value) {
            jsObject = (Value) object;
            javaBean = Types.js2java(jsObject);
        } else {
            if (checkIfScriptObject) {
                checkIfScriptObject(object);
            }
            // Types that wrap themselves are turned into a host object by the current
            // KingScriptContext's host language service and then into a Value of that context; all
            // other types go through Types.java2js.
            if (TypeAdapters.isWrapSelfObjectType(object)) {
                KingScriptContext ctx = KingScriptContext.get();
                Object hostObject = ctx.getHostLanguageService()
                        .toHostObject(
                                ctx.getHostContext(),
                                object
                        );
                jsObject = ctx.getContext().asValue(hostObject);
            } else {
                jsObject = Types.java2js(object);
            }
            javaBean = object;
        }
        return new DynamicScriptProxyWrapper(javaBean, jsObject);
    }

    private static void checkIfScriptObject(Object object) {
        Class<?> cls = object.getClass();
        if (!ScriptObject.class.isAssignableFrom(cls)) {
            throw new ScriptException("wrap " + cls.getName() + " should implement " + ScriptObject.class.getName() + ".");
        }
        if (cls.getAnnotation(SdkScriptWrapper.class) == null) {
            throw new ScriptException("wrap " + cls.getName() + " should mark annotation @" + SdkScriptWrapper.class.getSimpleName());
        }
    }


    /**
     * 构建一个Wrapper
     *
     * @param javaBean  Java对象。
     * @param jsObject  Js对象，成员访问时最先使用。
     */
    private DynamicScriptProxyWrapper(Object javaBean, Value jsObject) {
        this.javaBean = javaBean;
        // The Value is converted back to Java here, so the dynamic lookup below can be an adapter
        // object rather than the bean itself.
        this.javaBeanWrapper = Types.js2java(jsObject);
        this.jsObject = jsObject;
        // The converted wrapper is preferred over the raw bean when both are DynamicScriptObjects.
        if (javaBeanWrapper instanceof DynamicScriptObject) {
            this.dynamicMemberLookup = (DynamicScriptObject) javaBeanWrapper;
        } else if (javaBean instanceof DynamicScriptObject) {
            this.dynamicMemberLookup = (DynamicScriptObject) javaBean;
        }
        checkWrapper();
    }

    private void checkWrapper() {
        // Compares by identity. It passes when the wrapper is the bean or when converting the
        // wrapper once more yields the same bean instance; any other case throws ScriptException.
        if (javaBeanWrapper != javaBean && Types.js2java(javaBeanWrapper) != javaBean) {
            throw new ScriptException(
                    "wrapper " + javaBeanWrapper.getClass().getSimpleName() + " not shared with host " + javaBean.getClass().getSimpleName() +
                            ", check the TypeAdapterConfig configuration and " + javaBeanWrapper.getClass().getSimpleName() + "'s implement.");
        }
    }


    /**
     * 返回被包装的Java宿主对象
     */
    @Override
    public Object unwrap() {
        return javaBean;
    }

    /**
     * For key k the order is the Value member k, then an executable get/is accessor, then the
     * dynamic lookup. Once a dynamic lookup exists this never throws, because its get result, even
     * null, is converted with Types.java2js and returned.
     */
    @Override
    public Object getMember(String key) {
        if (jsObject.hasMember(key)) {
            return jsObject.getMember(key);
        }
        Value getter = getGetter(key);
        if (getter != null && getter.canExecute()) {
            return getter.execute();
        }
        if (dynamicMemberLookup != null) {
            return Types.java2js(dynamicMemberLookup.get(key));
        }
        throw new ScriptException("No such member: " + key + " @" + javaBean.getClass().getSimpleName() + " or @" + javaBeanWrapper.getClass().getSimpleName());
    }

    /**
     * Writes follow the same order as reads. A dynamic key that holds a ScriptExecutable or
     * ProxyExecutable is called with the value instead of being overwritten; otherwise the value
     * is converted with Types.js2java and stored.
     */
    @Override
    public void putMember(String key, Value value) {
        // 优先写入js对象已有的成员
        if (jsObject.hasMember(key)) {
            jsObject.putMember(key, value);
            return;
        }
        Value setter = getSetter(key);
        if (setter != null && setter.canExecute()) {
            setter.execute(value);
            return;
        }
        if (dynamicMemberLookup != null) {
            Object obj = dynamicMemberLookup.get(key);
            if (obj instanceof ScriptExecutable) {
                // do function.
                Todo.todo("处理多参数的情况");
                // The executable gets the assigned value as its single argument.
                ScriptExecutableWrapper.sharedOf((ScriptExecutable) obj).execute(value);
            } else if (obj instanceof ProxyExecutable) {
                ((ProxyExecutable) obj).execute(value);
            } else {
                dynamicMemberLookup.set(key, Types.js2java(value));
            }
            return;
        }
        throw new ScriptException("No such member: " + key + " @" + javaBean.getClass().getSimpleName() + " or @" + javaBeanWrapper.getClass().getSimpleName());
    }

    /**
     * Only dynamic members can be removed. The Value's own members and accessors are never
     * removed, and without a dynamic lookup this throws UnsupportedOperationException.
     */
    @Override
    public boolean removeMember(String key) {
        if (dynamicMemberLookup != null) {
            return dynamicMemberLookup.remove(key);
        }
        throw new UnsupportedOperationException("removeMember() not supported.");
    }

    @Override
    public Object getMemberKeys() {
        // The TreeSet sorts the keys and merges duplicate names from the Value and the dynamic
        // lookup. Names reached only through get/is accessors are not added under their short
        // form.
        Set<String> members = new TreeSet<>(jsObject.getMemberKeys());
        if (dynamicMemberLookup != null) {
            members.addAll(dynamicMemberLookup.keys());
        }
        return members.toArray(new String[members.size()]);
    }

    @Override
    public boolean hasMember(String key) {
        // A get/is member counts even if it is not executable, while a key with only a set
        // accessor counts only if the Value or the dynamic lookup also has it.
        return getGetter(key) != null
                || jsObject.hasMember(key)
                || (dynamicMemberLookup != null && dynamicMemberLookup.has(key));
    }


    /**
     * 获取一个Java对象的getter方法
     *
     * @param key 对象中的key
     * @return Getter方法，没有则返回null
     */
    private Value getGetter(String key) {
        // Value.getMember returns null for a missing member, so the is-prefixed name is tried only
        // when no get-prefixed member exists.
        Value getter = jsObject.getMember("get" + BeanUtil.firstLetterUpperCase(key));
        {
            if (getter == null) {
                getter = jsObject.getMember("is" + BeanUtil.firstLetterUpperCase(key));
            }
        }
        return getter;
    }

    /**
     * 获取一个Java对象的setter方法
     *
     * @param key 对象中的key
     * @return Setter方法，没有则返回null
     */
    private Value getSetter(String key) {
        // Only the set prefix is tried, and the result is null when the Value has no such member.
        return jsObject.getMember("set" + BeanUtil.firstLetterUpperCase(key));
    }
}
