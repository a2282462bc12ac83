/*
 * Declares the checks the script engine consults: allow decisions for host class lookup, object
 * creation, internal imports and constructor types, plus statement and timeout limits.
 * Implementers supply the four allow methods. The others default to no statement cap, a statement
 * limit for most paths, thread access allowed, and the timeout checker's default timeouts.
 */
package kd.sdk.kingscript.security;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;

@ConfigurableItem(desc = "安全控制器")
public interface SecurityController {

    /**
     * <p>限制脚本（即使是无限超时）最多可执行的语句数量。
     * <p>如果不需要该限制，可以返回 0。
     *
     * @return 语句最大数量，0 表示不限制
     */
    default long getLimitMaxStatements() {
        return 0;
    }

    /**
     * <p>判断是否需要对指定路径（即ScriptMeta.filePath）的脚本加上最多语句数量的限制。
     * <p>默认实现是：前缀为 @cosmic/bos- 的脚本及固定版本模块除外。
     */
    default boolean isLimitMaxStatements(String scriptPath) {
        // A null path throws NullPointerException here. Example: @cosmic/bos-form/a.js is exempt,
        // while @cosmic/sales/a.js is limited unless it is a fixed-version module.
        if (scriptPath.startsWith("@cosmic/bos-")
                || ModuleExports.isConstVersionModule(scriptPath)) {
            return false;
        }
        return true;
    }

    default boolean isThreadAccessAllowed(Thread thread) {
        return true;
    }

    /**
     * 是否限制脚本执行的超时时间。
     */
    default boolean isLimitScriptEvalTimeout() {
        return true;
    }

    default long getScriptEvalTimeout() {
        return TimeoutChecker.getDefaultScriptEvalTimeout();
    }

    default long getScriptEvalDebugTimeout() {
        return TimeoutChecker.getDefaultScriptEvalDebugTimeout();
    }

    /**
     * 是否允许访问 Java 的类。
     *
     * @param className 类名。
     */
    boolean allowHostClassLookup(String className);

    /**
     * 是否允许创建指定类型的 Java 对象实例。
     *
     * @param cls 对象类型
     */
    boolean allowCreateHostObject(Class<?> cls);

    /**
     * 是否允许访问内部模块。
     *
     * @param scriptPath               来源模块完整路径
     * @param importInternalModulePath 目标模块完整路径
     * @param scriptInfo               脚本信息
     */
    boolean allowImportInternal(String scriptPath, String importInternalModulePath, ScriptInfo scriptInfo);

    boolean allowUseConstructorType(String scriptPath, String className, ScriptInfo scriptInfo);

}
