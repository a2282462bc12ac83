/*
 * Receives each call routed from a generated mixture subclass and decides whether script or Java
 * code runs. Names starting with the skip prefix or ending with the script-object name go straight
 * to the superclass. Otherwise, if the thread's MixtureScriptCallContext names the same method,
 * Java runs. Failing that, a function stored under the method name in the script object map is
 * applied, and Java runs when there is none. Java runs through CustomInterceptor.__intercept when
 * the instance implements it.
 */
package kd.sdk.kingscript.mixture;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import kd.sdk.kingscript.exception.ScriptException;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;

public final class MixtureInterceptor {

    /**
     * Matches only by name and exact parameter types; the declaring class and return type are
     * ignored, so an overload with other parameter types does not match.
     */
    private static boolean equalsMethod(Method mixMethod, Method mixSuperMethod) {
        if (mixMethod.getName().equals(mixSuperMethod.getName())) {
            int c = mixMethod.getParameterCount();
            if (c == mixSuperMethod.getParameterCount()) {
                if (c > 0) {
                    for (int i = 0; i < c; ++i) {
                        if (mixMethod.getParameterTypes()[i] != mixSuperMethod.getParameterTypes()[i]) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    @RuntimeType
    @SuppressWarnings("unchecked")
    public static Object intercept(@This Object mixObject,
                                   @Origin Method mixSuperMethod,
                                   @AllArguments Object[] args,
                                   @SuperCall Callable<Object> mixSuperCallable) throws Throwable {
        String methodName = mixSuperMethod.getName();
        // 忽略非包装方法
        if (methodName.startsWith(MixtureConst.JAVA_MIXTURE_IGNORE_INTERCEPT_PREFIX) || methodName.endsWith(MixtureConst.JAVA_MIXTURE_PROPERTY_SCRIPT_OBJECT)) {
            return mixSuperCallable.call();
        }

        // 当前调用上下文
        MixtureScriptCallContext ctx = MixtureScriptCallContext.get();
        if (ctx != null) {
            // A script override calling back into the same Java method reaches the Java code here,
            // instead of being routed to the script function again.
            if (equalsMethod(ctx.getCallMethod(),mixSuperMethod)) {
                // 与上下文中的调用方法同名且参数类型相同，直接调用java实现
                return callJavaMethod(mixObject, mixSuperMethod, args, mixSuperCallable);
            }
        }
        // The field must hold a map from method name to Function; if it is null, or has no entry
        // for this name, the Java implementation runs.
        Map<String, Object> scriptObject = (Map<String, Object>)((Mixture)mixObject).get__scriptObject();
        // script对象为空则调用java对象
        if (scriptObject != null) {
            String name = mixSuperMethod.getName();
            Function function = (Function)scriptObject.get(name);
            // 有js实现就调用js实现
            if (function!=null) {
                // The whole argument array is passed as one value, and @RuntimeType casts the
                // result to the intercepted method's return type.
                return function.apply(args);
            }
        }
        return callJavaMethod(mixObject, mixSuperMethod, args, mixSuperCallable);
    }

    private static Object callJavaMethod(Object mixObject, Method mixSuperMethod, Object[] args, Callable<Object> callable) throws Throwable {
        try {
            if (mixObject instanceof CustomInterceptor) {
                return ((CustomInterceptor) mixObject).__intercept(mixSuperMethod, args, callable);
            } else {
                return callable.call();
            }
        } catch (InvocationTargetException e) {
            throw ScriptException.wrap(e);
        }
    }
}
