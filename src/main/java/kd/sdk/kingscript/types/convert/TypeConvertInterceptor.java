/*
 * Converts values crossing between the script engine and Java. hook_unwrap strips polyglot Values,
 * ScriptValues, ScriptObjectWrappers and host proxy or host object boxes to reach the plain Java
 * object, recursing into array elements. hook_wrap goes the other way: it picks an adapter item by
 * the object's class and applies its converter. The adapter lookup shares wrapItemMap,
 * wrapClassList and adapterConfigItems, which the static initializer passes to TypeAdapters.setup,
 * and it caches each resolved class, with misses marked by EMPTY_ITEM. Unboxing host proxies and
 * host objects needs a current KingScriptContext; without one those objects pass through
 * unchanged.
 */
package kd.sdk.kingscript.types.convert;

import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.host.HostLanguageService;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.mixture.Mixture;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.kingscript.types.adapter.TypeAdapters;
import kd.sdk.kingscript.types.adapter.config.TypeAdapterConfigItem;
import kd.sdk.kingscript.types.wrapper.ScriptObjectWrapper;

import org.graalvm.polyglot.Value;

/**
 * 类型转换拦截器
 *
 */
public final class TypeConvertInterceptor {

    /**
     * Sentinel cached for classes and interfaces known to have no adapter, so repeat lookups skip
     * the interface scan; the lookup never hands it out but maps it back to null.
     */
    private static final TypeAdapterConfigItem EMPTY_ITEM = new TypeAdapterConfigItem<>(null, null, false, t -> null);

    /**
     * Cache from class to adapter item, holding both the entries set up at startup and results
     * found later by getTypeAdapterConfigItem.
     */
    private static final Map<Class, TypeAdapterConfigItem> wrapItemMap = new ConcurrentHashMap<>();

    /**
     * Classes walked in order during the subtype scan; only the interfaces among them are ever
     * used.
     */
    private static final List<Class> wrapClassList = new ArrayList<>();

    private static final Field valueReceiverField;

    private static List<TypeAdapterConfigItem> adapterConfigItems = new ArrayList<>();

    static {
        try {
            TypeAdapters.setup(wrapItemMap, wrapClassList, adapterConfigItems);
            //Value -> receiver
            valueReceiverField = Value.class.getSuperclass().getDeclaredField("receiver");
            // Lets get() read the receiver field even when it is not public; without it each read
            // would throw IllegalAccessException, which the readers rethrow as ScriptException.
            TypeConvertInterceptor.valueReceiverField.setAccessible(true);
        } catch (Throwable e) {
            // Any failure here, such as a missing receiver field, aborts class initialization, so
            // none of the methods can be used afterwards.
            throw new ScriptException(e);
        }
    }

    /**
     * <p>获取类型适配器列表, 这些类型适配器将用于将任意java object包装成脚本识别对象</p>
     *
     * @return 配置项列表
     */
    public static List<TypeAdapterConfigItem> getAdapterConfigItems() {
        // Read-only view over the list filled at startup, so callers cannot add or remove items.
        return Collections.unmodifiableList(adapterConfigItems);
    }

    /**
     * Null stays null. The wrapper types are tested in order and each returns at once; any other
     * object falls through to host proxy and host object unboxing.
     */
    public static Object hook_unwrap(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Value) {
            return unwrapValue((Value) value);
        }
        if (value instanceof ScriptValue) {
            return ((ScriptValue) value).asJavaObject();
        }
        if (value instanceof ScriptObjectWrapper) {
            return ((ScriptObjectWrapper) value).unwrap();
        }
        Class<?> cls = value.getClass();
        // Arrays are changed in place: each element is unwrapped recursively and written back only
        // when the result fits the component type, so a String[] slot never receives a non-String;
        // the array itself then goes through the final unboxing step.
        if (cls.isArray()) {
            Class<?> componentType = cls.getComponentType();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Object unwrap = hook_unwrap(Array.get(value, i));
                if (unwrap != null && componentType.isAssignableFrom(unwrap.getClass())) {
                    Array.set(value, i, unwrap);
                }
            }
        }
        return unwrap_HostProxy_or_HostObject(value);
    }

    private static Object unwrapValue(Value value) {
        try {
            // Takes the raw receiver rather than converting through the Value API, so a host
            // object comes back as its original Java instance.
            Object hostObj = valueReceiverField.get(value);
            hostObj = unwrap_HostProxy_or_HostObject(hostObj);
            // A receiver that is still a TruffleObject after unboxing is a guest-language object,
            // so it is converted through value.as(Object.class) instead.
            if (hostObj instanceof TruffleObject) {
                hostObj = value.as(Object.class);
            }
            return hostObj;
        } catch (IllegalAccessException e) {
            throw new ScriptException(e);
        }
    }

    /**
     * Unlike unwrapValue, returns the receiver with no unboxing at all.
     */
    public static Object getReceiver(Value value) {
        try {
            return valueReceiverField.get(value);
        } catch (IllegalAccessException e) {
            throw new ScriptException(e);
        }
    }

    /**
     * 拆箱 HostProxy 与 HostObject
     *
     * @param obj 可能是 HostProxy 与 HostObject 的对象
     * @return 拆箱后的对象或原对象
     */
    public static Object unwrap_HostProxy_or_HostObject(Object obj) {
        KingScriptContext ctx = KingScriptContext.get();
        if (ctx != null) {
            HostLanguageService hs = ctx.getHostLanguageService();
            // For a host proxy, only a proxied ScriptObjectWrapper is unwrapped; any other proxy
            // is returned as the proxy itself, not its unboxed content.
            if (hs.isHostProxy(obj)) {
                Object unwrapObj = hs.unboxProxyObject(obj);
                if (unwrapObj instanceof ScriptObjectWrapper) {
                    return ((ScriptObjectWrapper) unwrapObj).unwrap();
                }
            } else {
                // A host object is unboxed first, so that a boxed ScriptObjectWrapper is unwrapped
                // in the next step; a bare ScriptObjectWrapper is unwrapped as well.
                if (hs.isHostObject(obj)) {
                    obj = hs.unboxHostObject(obj);
                }
                if (obj instanceof ScriptObjectWrapper) {
                    obj = ((ScriptObjectWrapper) obj).unwrap();
                }
            }
        }
        return obj;
    }

    public static Object hook_wrap(Object obj) {
        // Null values, existing wrappers and Mixture objects pass through, and so do classes with
        // no adapter.
        if (obj != null && !(obj instanceof ScriptObjectWrapper) && !(obj instanceof Mixture)) {
            TypeAdapterConfigItem item = getTypeAdapterConfigItem(obj.getClass());
            if (item != null) {
                obj = item.getConverter().apply(obj);
                // The converter's result must be a wrapper or a Truffle object; anything else
                // fails here rather than reaching script code.
                if (!(obj instanceof ScriptObjectWrapper) && !(obj instanceof TruffleObject)) {
                    throw new ScriptException("Wrap as type error: " + obj + " should implement one of ScriptObjectWrapper or TruffleObject.");
                }
            }
        }
        return obj;
    }

    /**
     * Resolution order: the cached entry; then, for class names containing '$', the superclass, or
     * the sole interface when the superclass is Object; then interfaces from wrapClassList whose
     * items include subtypes. Every outcome except the ambiguity error is cached for the class.
     */
    private static TypeAdapterConfigItem getTypeAdapterConfigItem(Class cls) {
        TypeAdapterConfigItem item = wrapItemMap.get(cls);
        if (item == null) {
            //匿名类、内部类或 lambda 类, 按父类或唯一接口查找
            String name = cls.getName();
            // Covers anonymous, inner and lambda classes. For example, a lambda implementing
            // Runnable has superclass Object and one interface, so it resolves as Runnable. A hit
            // is cached under the lambda's own class, and a miss falls through to the interface
            // scan below.
            if (name.contains("$") && !cls.isInterface()) {
                Class realCls = cls.getSuperclass();
                if (realCls == Object.class) {
                    Class[] interfaces = cls.getInterfaces();
                    if (interfaces.length == 1) {
                        realCls = interfaces[0];
                    }
                }
                item = getTypeAdapterConfigItem(realCls);
                if (item != null) {
                    wrapItemMap.put(cls, item);
                }
            }
        }
        if (item != null) {
            // A cached EMPTY_ITEM marks a miss already recorded and is reported as null.
            return item == EMPTY_ITEM ? null : item;
        }
        //accept cls -> isIncludeSubTypes item
        Map<Class, TypeAdapterConfigItem> assignableMap = null;
        for (Class assignableCls : wrapClassList) {
            /*
             * 只匹配接口, 不处理抽象类
             */
            if (assignableCls.isInterface() && assignableCls.isAssignableFrom(cls)) {
                item = wrapItemMap.get(assignableCls);
                if (item == null) {
                    //接口无 item
                    wrapItemMap.put(assignableCls, EMPTY_ITEM);
                    continue;
                }
                if (item == EMPTY_ITEM) {
                    continue;
                }
                // An item not flagged to include subtypes applies only to its exact class, so it
                // is ignored here.
                if (item.isIncludeSubTypes()) {
                    if (assignableMap == null) {
                        assignableMap = new HashMap<>();
                    }
                    assignableMap.put(assignableCls, item);
                    //继续匹配
                }
            }
        }
        if (assignableMap != null) {
            if (assignableMap.size() == 1) {
                item = assignableMap.values().iterator().next();
                wrapItemMap.put(cls, item);
                return item;
            }
            List<Class> assignableClsList = new ArrayList<>(assignableMap.keySet());
            int N = assignableClsList.size();
            //在 wrapClassList 中避免接口树情况
            for (int i = 0; i < N - 1; i++) {
                Class cls1 = assignableClsList.get(i);
                if (cls1 == null) {
                    continue;
                }
                for (int j = i + 1; j < N; j++) {
                    Class cls2 = assignableClsList.get(j);
                    if (cls2 == null) {
                        continue;
                    }
                    // Here cls1 is the broader type, so it is nulled and no longer compared. When
                    // cls2 is broader, cls2 is nulled and the inner loop goes on, because cls1 may
                    // still be broader than a later entry.
                    if (cls1.isAssignableFrom(cls2)) {
                        assignableClsList.set(i, null);
                        break;
                    }
                    if (cls2.isAssignableFrom(cls1)) {
                        assignableClsList.set(j, null);
                        //no break
                    }
                }
            }
            Set<Class> assignableClsSet = new HashSet<>(N);
            for (Class assignableCls : assignableClsList) {
                if (assignableCls != null) {
                    assignableClsSet.add(assignableCls);
                }
            }
            if (assignableClsSet.size() == 1) {
                item = assignableMap.get(assignableClsSet.iterator().next());
                wrapItemMap.put(cls, item);
                return item;
            }
            // Two or more unrelated interfaces remain, for example a class implementing both A and
            // B, each with its own subtype item. Nothing is cached, so every lookup throws again.
            throw new ScriptException(cls.getName() + " exists multiple encapsulation possibilities，" +
                    "and it is necessary to clarify the definition of its wrapper, " +
                    "which is the same as the classes of the wrapper: " +
                    assignableClsSet.stream().map(Class::getName).collect(Collectors.toList()));
        }
        wrapItemMap.put(cls, EMPTY_ITEM);
        return null;
    }

}
