/*
 * Generates, caches and inspects Byte Buddy subclasses that let script code stand in for Java
 * methods, and tests or converts objects that are either such instances or JDK proxies backed by a
 * MixtureProxy. getMixtureClass turns each class name into one generated subclass. Its methods,
 * apart from those declared by Object or Mixture, delegate to MixtureInterceptor, and it carries a
 * private __scriptObject field behind the Mixture accessors. createHostMixture instantiates that
 * subclass. isTypeOf and tryAsType first test the object itself, then unwrap a proxy's handler and
 * test the Java object of its script value.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.host.ScriptProxyFactory;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Mixture工厂
 *
 * */
@Deprecated
public final class MixtureFactory {
    /**
     * 判断mixture对象否支持某个类型
     *
     * @param mixture  java mixture对象或其代理
     * @param typeCls Java类型
     * @return true: 表示支持此类型，false: 表示不支持此类型
     */
    public static boolean isTypeOf(Object mixture, Class<?> typeCls) {
        // 直接的Mixture对象判断
        if (typeCls.isAssignableFrom(mixture.getClass())) {
            return true;
        }
        // mixture对象代理判断
        if (Proxy.isProxyClass(mixture.getClass())) {
            // A JDK proxy answers for its handler's script object, so the check goes to
            // MixtureProxy.isTypeOf, which tests the Java class of the script value.
            InvocationHandler h = Proxy.getInvocationHandler(mixture);
            if (h instanceof MixtureProxy) {
                MixtureProxy proxy = (MixtureProxy) h;
                return proxy.isTypeOf(typeCls);
            }
        }
        return false;
    }

    /**
     * 尝试转换为指定类型
     *
     * @param mixture  java mixture对象或其代理
     * @param typeCls Java类型
     * @return 转换后的java对象，如果转换失败则返回null
     */
    @SuppressWarnings("unchecked")
    public static <T> T tryAsType(Object mixture, Class<T> typeCls) {
        // 直接的Mixture对象判断
        if (typeCls.isAssignableFrom(mixture.getClass())) {
            return (T) mixture;
        }
        // mixture对象代理判断
        if (Proxy.isProxyClass(mixture.getClass())) {
            InvocationHandler h = Proxy.getInvocationHandler(mixture);
            if (h instanceof MixtureProxy) {
                MixtureProxy proxy = (MixtureProxy) h;
                // Unlike the direct case, the unwrapped script value is returned rather than the
                // proxy itself.
                Object javaObject = proxy.mixture.asJavaObject();
                if (typeCls.isAssignableFrom(javaObject.getClass())) {
                    return (T)javaObject;
                }
            }
        }
        // Null signals a failed conversion, so callers must check the result before use.
        return null;
    }

    /**
     * 创建插件代理对象
     *
     * @param proxy       Mixture对象代理
     * @return java代理对象
     */
    public static <T> T createMixtureProxy(MixtureProxy proxy) {
        // Only the script path and engine creator of the given proxy are passed on; its engine and
        // cached mixture are not.
        return ScriptProxyFactory.createPluginProxy(proxy.getScriptPath(), proxy.getAutoDebugEngineCreator());
    }

    /**
     * 创建指定类型混入对象
     *
     * @param clsName 类名
     */
    @SdkScriptBound("/resources/asset/engine/initialize_script.js")
    public static <T> T createHostMixture(String clsName) {
        try {
            // newInstance runs the generated class's no-argument constructor, so the source class
            // needs one. The __scriptObject field starts null, and until it is set the interceptor
            // falls back to the Java implementation.
            return (T) getMixtureClass(clsName).newInstance();
        } catch (Exception e) {
            throw ScriptException.wrap(e);
        }
    }

    private static final String SCRIPT_CLASS_SUFFIX = "__kingscript__mixture";
    /**
     * Keyed by the fully qualified source class name and concurrent, so threads share one
     * generated class per name.
     */
    private static final Map<String, Class<?>> scriptClassMap = new ConcurrentHashMap<>();


    /**
     * 获取指定java全限定名类的混合类型
     *
     * @param clsName java类名
     * @return 混合类类型
     */
    public static Class<?> getMixtureClass(String clsName) {
        // The plain get skips computeIfAbsent on a hit. computeIfAbsent still yields a single
        // class per name when two threads miss together. A failed generation stores nothing and is
        // retried on the next call.
        Class<?> ret = scriptClassMap.get(clsName);
        if (ret == null) {
            ret = scriptClassMap.computeIfAbsent(clsName, MixtureFactory::genMixtureClass);
        }
        return ret;
    }

    /**
     * 检查对象是否是混合对象
     *
     * @param object 对象
     */
    public static boolean isMixtureObject(Object object) {
        return isMixtureClass(object.getClass());
    }

    /**
     * 检查类型是否是混合类型
     *
     * @param cls 类型
     * @return true, 表示是混合类型，否则不是
     */
    public static boolean isMixtureClass(Class<?> cls) {
        // Both tests are needed. For example, com.x.Foo generated here is named
        // com.x.Foo__kingscript__mixture and passes. A class generated by the package-level
        // overload with another suffix does not pass, even though it implements Mixture.
        return Mixture.class.isAssignableFrom(cls) && cls.getSimpleName().endsWith(SCRIPT_CLASS_SUFFIX);
    }

    private static Class<?> genMixtureClass(String clsName) {
        try {
            Class<?> cls = Class.forName(clsName);
            return genMixtureClass(cls, SCRIPT_CLASS_SUFFIX, null);
        } catch (Exception e) {
            throw ScriptException.wrap(e);
        }
    }

    static Class<?> genMixtureClass(Class<?> cls,
                                            String scriptClassSuffix,
                                            Function<DynamicType.Builder<?>, DynamicType.Builder<?>> customBuildFunc,
                                            Class<?>... interfaces) {
        try {
            // An already generated class is returned unchanged, so a mixture is never subclassed
            // again.
            if (isMixtureClass(cls)) {
                return cls;
            }
            String name = cls.getName() + scriptClassSuffix;

            // 代理方法拦截器
            MethodDelegation methodDelegation = MethodDelegation.to(MixtureInterceptor.class);

            // 生成对象模板
            // 重写方法
            // 代理方法：
            //  1. 源对象接口方法
            //  2. 源对象方法
            //  Object和Mixture方法不用代理
            ElementMatcher.Junction methodMatcher = ElementMatchers.not(ElementMatchers.isDeclaredBy(Object.class)
                    .or(ElementMatchers.isDeclaredBy(Mixture.class)));

            // Matching methods of the new subclass are routed to MixtureInterceptor.intercept; the
            // name is the source class name plus the suffix.
            DynamicType.Builder<?> bb = new ByteBuddy().subclass(cls)
                    .name(name)
                    .method(methodMatcher)
                    .intercept(methodDelegation);

            // 添加接口代理
            if (interfaces != null) {
                for (Class<?> clsInterface : interfaces) {
                    // The methods of each extra interface are also routed to the interceptor.
                    bb = bb.implement(new Type[]{clsInterface}).intercept(methodDelegation);
                }
            }

            //　定制
            if (customBuildFunc != null) {
                // After this hook, a private __scriptObject field is defined and bound by
                // bean-property naming to get__scriptObject and set__scriptObject, which the
                // interceptor uses to read the script object.
                bb = customBuildFunc.apply(bb);
            }

            // 实现__scriptObject实例方法
            bb = bb.defineField(MixtureConst.JAVA_MIXTURE_PROPERTY_SCRIPT_OBJECT, Object.class, Modifier.PRIVATE)
                    .implement(new Type[]{Mixture.class}).intercept(FieldAccessor.ofBeanProperty());

            // The class is loaded into the thread context class loader, so the source class must
            // be visible from it; any generation or loading failure is wrapped as a
            // ScriptException.
            return bb.make()
                    .load(Thread.currentThread().getContextClassLoader())
                    .getLoaded();
        } catch (Exception e) {
            throw ScriptException.wrap(e);
        }
    }
}
