/*
 * Checks one probe's call count against its config. An optional custom validator class, named in
 * the customSecurityController map, runs first, and then the count is compared with maxTimes. The
 * validator is loaded by reflection, with one instance and one check method per class name kept in
 * two static maps shared by every checker. A rejection or an exceeded count goes to the action
 * chosen by the config's check level, which either logs or throws.
 */
package kd.sdk.kingscript.monitor.cost.probe.checker;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import kd.sdk.kingscript.exception.LimitExceededException;
import kd.sdk.kingscript.log.Loggable;
import kd.sdk.kingscript.monitor.cost.probe.action.LimitExceededAction;
import kd.sdk.kingscript.monitor.cost.probe.config.DefaultProbeItemConfig;
import kd.sdk.kingscript.monitor.cost.probe.data.ProbeData;

/**
 * 默认探针超限检测器
 */
public class DefaultLimitExceededChecker<T extends ProbeData, C extends DefaultProbeItemConfig>
    implements LimitExceededChecker<T, C>, Loggable {

    // 默认单例
    public static final DefaultLimitExceededChecker INSTANCE = new DefaultLimitExceededChecker();

    /**
     * Validator instances keyed by class name. A class that failed to load or instantiate is
     * stored as EMPTY_SECURITY_CONFIG, so it is not retried later.
     */
    private static Map<String, Object> instanceCache = new ConcurrentHashMap<>(8);

    /**
     * Keyed "className#check". When the lookup finds no method, computeIfAbsent stores nothing, so
     * the search runs again on the next call.
     */
    private static Map<String, Method> methodCache = new ConcurrentHashMap<>(8);

    private static final String METHOD = "check";

    private static final String CLASS_NAME = "className";


    @Override
    public void check(T item, C config) throws LimitExceededException {
        // Under WARN level, a rejection is logged and false comes back, so the count check is
        // skipped. Under other levels, the action has already thrown.
        if(!customSecurityCheck(item, config)){
            return;
        }
        int maxTimes = config.getMaxTimes();
        // Zero or a negative value means there is no count limit. Example: maxTimes 3 and times 4
        // give a message ending "(4>3).".
        if (maxTimes > 0) {
            if (item.getTimes() > maxTimes) {
                LimitExceededAction.getAction(config.getCheckLevel()).onLimitExceeded(
                    "Calling \"" + item.getName() + "\" exceeded the limit (" + item.getTimes() + ">" + maxTimes +
                        ").");
            }
        }
    }

    /**
     * Marker cached for validator classes that could not be created; checks against it pass.
     */
    private static final Object EMPTY_SECURITY_CONFIG = new Object();

    /**
     * 按 customSecurityController 配置调用自定义校验类（className 指定）的 check 方法，
     * 入参为整个 customSecurityController 配置映射。
     * 
     * @param item
     * @param config
     * @return true:校验通过，false:校验拒绝
     * @throws LimitExceededException
     */
    @SuppressWarnings("unchecked")
    private boolean customSecurityCheck(T item, C config) throws LimitExceededException {
        Map<String, Object> customSecurityConfig = config.getCustomSecurityController();
        if (customSecurityConfig == null) {
            return true;
        }
        // A missing or empty className turns off the custom check and lets the count check run.
        String className = (String)customSecurityConfig.get(CLASS_NAME);
        if (className == null || className.length() <= 0) {
            return true;
        }

        // 获取class类实例
        Object instance = instanceCache.get(className);
        // Holds the Class loaded inside the instance lambda so the method lookup can reuse it. It
        // stays null when the instance came from the cache or another thread created it, so the
        // class is loaded again below.
        AtomicReference<Class> classReference = new AtomicReference<>();
        if (instance == null) {
            instance = instanceCache.computeIfAbsent(className, k -> {
                try {
                    Class<?> clazz = Class.forName(className);
                    classReference.set(clazz);
                    return clazz.newInstance();
                } catch (Throwable e1) {
                    logger.error("init class[" + className + "]error", e1);
                    return EMPTY_SECURITY_CONFIG;
                }
            });
        }
        if (instance == EMPTY_SECURITY_CONFIG) {
            return true;
        }

        // 获取class类method方法
        Method invokeMethod = methodCache.get(className + "#" + METHOD);
        if (invokeMethod == null) {
            // Takes the first declared method named check, whatever its parameters. Inherited
            // methods are not returned by getDeclaredMethods.
            invokeMethod = methodCache.computeIfAbsent(className + "#" + METHOD, k -> {
                try {
                    Class<?> cls = classReference.get();
                    if (cls == null) {
                        cls = Class.forName(className);
                    }
                    Method[] declaredMethods = cls.getDeclaredMethods();
                    for (Method method : declaredMethods) {
                        if (METHOD.equals(method.getName())) {
                            return method;
                        }
                    }
                    return null;
                } catch (Throwable e1) {
                    logger.error("get Method[" + METHOD + "]error", e1);
                    return null;
                }
            });
        }
        // If no check method is found, the custom check passes.
        if (invokeMethod == null) {
            return true;
        }

        // 调用class类method方法
        try {
            // The whole customSecurityController map is the only argument. The result must be a
            // Boolean; a null result fails unboxing and lands in the catch below.
            Boolean result = (Boolean)invokeMethod.invoke(instance, customSecurityConfig);
            if (result) {
                return true;
            } else {
                LimitExceededAction.getAction(config.getCheckLevel())
                    .onLimitExceeded("Calling \"" + item.getName() + "\" not pass the customSecurityConfig[" + className
                        + "]'s check!");
                return false;
            }
        } catch (Throwable e) {
            // Rethrows the action's own exception unchanged. Anything else becomes a new
            // LimitExceededException naming the class, including an exception from inside the
            // validator, which arrives wrapped in InvocationTargetException.
            if (e instanceof LimitExceededException) {
                throw (LimitExceededException)e;
            }
            throw new LimitExceededException("invoke class '" + className + "' method '" + METHOD + "' error:" + e);
        }
    }
}
