/*
 * Checks with the current engine's cached security controller whether a host object of a given
 * class may be created, and throws ScriptSecurityException when it is refused.
 */
package kd.sdk.kingscript.security;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.exception.ScriptSecurityException;

public final class CreateHostObjectChecker {

    /**
     * 检查指定主机对象是否允许创建。
     *
     * @param cls 主机对象类型
     */
    public static void checkAllowCreateHostObject(Class<?> cls) {
        ScriptOptions options = KingScriptEngineImpl.getCurrentEngineImpl().getOptions();
        SecurityController securityController = options.getCachedSecurityController();
        // When the options hold no cached controller, creation is allowed.
        if (securityController != null && !securityController.allowCreateHostObject(cls)) {
            throw new ScriptSecurityException("not allow create host object: " + cls);
        }
    }
}
