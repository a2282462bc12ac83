/*
 * Holds names shared by the mixture code: the prefix that makes the interceptor skip a method, the
 * exported member name, and accessor names.
 */
package kd.sdk.kingscript.mixture;

/**
 * mixture对象相关常量
 */
public final class MixtureConst {
    public static final String JAVA_MIXTURE_IGNORE_INTERCEPT_PREFIX = "__";
    public static final String JAVA_MIXTURE_NAME = "__jm";
    public static final String JAVA_MIXTURE_PROPERTY_SCRIPT_OBJECT = "__scriptObject";
    public static final String JAVA_MIXTURE_METHOD_CUSTOM_INTERCEPT = CustomInterceptor.METHOD_CUSTOM_INTERCEPT;
}
