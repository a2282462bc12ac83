/*
 * Answers every allow check with true and keeps the interface defaults for limits, so no statement
 * cap applies but evaluation timeouts still do.
 */
package kd.sdk.kingscript.security;

import kd.sdk.kingscript.lib.ScriptInfo;

public final class UnlimitSecurityController implements SecurityController {

    public static final UnlimitSecurityController INSTANCE = new UnlimitSecurityController();

    /**
     * The private constructor leaves INSTANCE as the only object, which
     * CachedSecurityController.of recognises by identity and returns unwrapped.
     */
    private UnlimitSecurityController() {
    }

    @Override
    public boolean allowHostClassLookup(String className) {
        return true;
    }

    @Override
    public boolean allowCreateHostObject(Class<?> cls) {
        return true;
    }

    @Override
    public boolean allowImportInternal(String scriptPath, String importInternalModulePath, ScriptInfo scriptInfo) {
        return true;
    }

    @Override
    public boolean allowUseConstructorType(String scriptPath, String className, ScriptInfo scriptInfo) {
        return true;
    }
}
