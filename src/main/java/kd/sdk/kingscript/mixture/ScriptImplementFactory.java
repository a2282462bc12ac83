/*
 * Generates interface classes at runtime that combine caller-chosen interfaces with
 * ScriptImplement, and builds JDK proxies for them whose handler is a MixtureProxy bound to a
 * member of a script's exports. defineInterface must run first: it caches one generated class per
 * formatted script path and interface set, and records that path so newInstance can find it.
 * newInstance returns the handler at once and a supplier that creates the proxy object on first
 * use. destroyInstance closes the script engine behind such a proxy.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.kingscript.util.Tuple;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;

/**
 * <p>ScriptImplementFactory</p>
 * <p>脚本混入实现类工厂，根据脚本path创建混入接口代理生成器，可插入脚本动态实现目标接口</p>
 */
public final class ScriptImplementFactory {


    /**
     * Cache of generated interfaces keyed by formatted script path plus the sorted interface list,
     * so each path and interface set gets one class.
     */
    private static final Map<String, Class<?>> keyedClassMap = new ConcurrentHashMap<>();
    /**
     * Reverse lookup from a generated interface to its formatted script path; newInstance reads
     * it, so the class must have come from defineInterface.
     */
    private static final Map<Class<?>, String> classScriptPathMap = new ConcurrentHashMap<>();
    /**
     * Feeds unique class names; it only advances when computeIfAbsent actually generates a class.
     */
    private static final AtomicInteger clsSeq = new AtomicInteger();


    /**
     * 定义或获取脚本混入接口
     *
     * @param scriptPath 脚本路径
     * @param interfaces 实现接口
     * @return Class<?>
     */
    public static Class<?> defineInterface(String scriptPath, Class<?>... interfaces) {
        // Formatting first makes the cache key and the recorded path use the same form of the
        // path.
        scriptPath = ScriptPathFormat.format(scriptPath);

        // The set drops duplicate interfaces and always adds ScriptImplement; sorting by name
        // makes the key ignore argument order, so (A, B) and (B, A, A) give the same list.
        Set<Class<?>> set = new HashSet<>(Arrays.asList(interfaces));
        set.add(ScriptImplement.class);
        List<Class<?>> classes = new ArrayList<>(set);
        Collections.sort(classes, Comparator.comparing(Class::getName));

        // The key uses List.toString, e.g. path + "#[interface x.A, interface x.B, ...]".
        String key = scriptPath + '#' + classes;
        // Lock-free read for the common case where the class already exists.
        Class<?> cls = keyedClassMap.get(key);
        if (cls != null) {
            return cls;
        }
        // computeIfAbsent runs generation at most once per key, so concurrent callers with the
        // same key get the same class.
        Class<?> definedCls = keyedClassMap.computeIfAbsent(key, k -> {
            String suffix = "kd.bos.kingscript.mixture.ScriptImplement_" + clsSeq.incrementAndGet();
            return genInterface(suffix, classes.toArray(new Class[classes.size()]));
        });

        classScriptPathMap.put(definedCls, scriptPath);
        return definedCls;
    }

    /**
     * 创建脚本混入实现目标接口代理实例
     *
     * @param definedInterfaceCls 由{@link #defineInterface(String, Class[])}定义的接口class
     * @param <T>                 定义的接口类型
     * @param exportName          脚本导出对象名称
     * @return Tuple 混入代理及惰性初始化生成的目标接口代理实现类实例
     */
    public static <T> Tuple<MixtureProxy, Supplier<T>> newInstance(
            Class<T> definedInterfaceCls,
            String exportName,
            Function<String, KingScriptEngine> autoDebugEngineCreator) {
        // Relies on defineInterface having recorded this class's script path.
        String scriptPath = classScriptPathMap.get(definedInterfaceCls);
        // The anonymous subclass tells the handler which export member to dispatch to; engine is
        // inherited from MixtureProxy.
        ScriptImplementMixtureProxy proxy = new ScriptImplementMixtureProxy(scriptPath, autoDebugEngineCreator) {

            @Override
            protected ScriptValue getMixture() {
                return engine.getBindings().getExport().getMember(exportName);
            }
        };
        // The proxy object is built on the first get() and the same instance is returned after
        // that.
        AtomicReference<T> lazyCreateRef = new AtomicReference<>();
        Supplier<T> sp = () -> {
            if (lazyCreateRef.get() == null) {
                // ScriptImplement is listed as a proxy interface so destroyInstance and
                // isScriptImplement recognise the object.
                lazyCreateRef.set((T) Proxy.newProxyInstance(
                        definedInterfaceCls.getClassLoader(),
                        new Class[]{definedInterfaceCls, ScriptImplement.class},
                        proxy));
            }
            return lazyCreateRef.get();
        };
        // The handler is returned separately so callers can use it before any proxy object exists.
        return new Tuple<>(proxy, sp);
    }

    /**
     * 销毁由{@link #newInstance(Class, String, Function)}生成的代理实例
     *
     * @param scriptImplObject 混入代理实例对象
     */
    public static void destroyInstance(Object scriptImplObject) {
        // Objects that are not ScriptImplement are ignored; on a proxy, the handler's call
        // override intercepts this method name.
        if (scriptImplObject instanceof ScriptImplement) {
            ((ScriptImplement) scriptImplObject).__closeScriptEngine();
        }
    }

    /**
     * 检测是否为脚本混入实现接口
     *
     * @param cls 待测类型
     * @return boolean
     */
    public static boolean isScriptImplement(Class<?> cls) {
        // True for generated interfaces, proxy classes built on them, and the handler class
        // itself.
        return ScriptImplement.class.isAssignableFrom(cls);
    }

    /**
     * Builds an empty interface extending all given interfaces under the given name and loads it
     * in the thread's context class loader; any failure is rethrown wrapped by
     * ScriptException.wrap.
     */
    private static Class<?> genInterface(String name, Class<?>... interfaces) {
        try {
            DynamicType.Builder<?> bb = new ByteBuddy().makeInterface(interfaces)
                    .name(name);
            Class<?> ret = bb.make()
                    .load(Thread.currentThread().getContextClassLoader())
                    .getLoaded();
            return ret;
        } catch (Exception e) {
            throw ScriptException.wrap(e);
        }
    }

    private static abstract class ScriptImplementMixtureProxy
            extends MixtureProxy
            implements ScriptImplement {


        protected ScriptImplementMixtureProxy(
                String scriptPath,
                Function<String, KingScriptEngine> autoDebugEngineCreator) {
            super(scriptPath, autoDebugEngineCreator);
        }

        @Override
        protected Object call(String name, Object[] args) throws Throwable {
            // Handled here before super.call so a close request never goes to the script mixture.
            if (name.equals("__closeScriptEngine")) {
                __closeScriptEngine();
                return null;
            }
            return super.call(name, args);
        }

        @Override
        public void __closeScriptEngine() {
            closeEngine();
        }
    }
}
