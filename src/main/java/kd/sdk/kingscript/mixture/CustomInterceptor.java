package kd.sdk.kingscript.mixture;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import kd.sdk.annotation.SdkScriptUnBound;

/**
 * 自定义混入对象拦截器
 */
public interface CustomInterceptor {
    /**
     * The name starts with "__", so MixtureInterceptor sends calls to this method straight to the
     * Java implementation, never to script.
     */
    @SdkScriptUnBound
    String METHOD_CUSTOM_INTERCEPT = "__intercept";

    /**
     * 拦截方法，当自定义拦截器时需要实现此方法
     *
     * @param method 被调用的方法
     * @param args 调用参数
     * @param callSuperMethod 父类方法调用
     * @return 调用结果
     * @throws Exception 调用异常
     */
    @SdkScriptUnBound
    Object __intercept(Method method, Object[] args, Callable<Object> callSuperMethod) throws Exception;
}
