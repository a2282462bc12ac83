/*
 * Wraps a security controller and remembers its boolean decisions in one map, keyed by a letter
 * for each check plus the arguments. The of factory shares a single wrapper for the default
 * controller and leaves the unlimited one unwrapped. Every check first reads the thread-local
 * IgnoreSecurityCheck flag; when it is set, both the cache and the wrapped controller are skipped
 * and nothing is stored. Timeout and statement-limit getters pass straight through.
 */
package kd.sdk.kingscript.security;

import com.oracle.truffle.js.runtime.util.LRUCache;

import java.util.Collections;
import java.util.Map;

import kd.sdk.kingscript.lib.ScriptInfo;

public final class CachedSecurityController implements SecurityController {

    private static final CachedSecurityController DEFAULT_INSTANCE = new CachedSecurityController(DefaultSecurityController.INSTANCE);

    /**
     * The test is by identity, so any other controller gets a new wrapper with its own empty
     * cache.
     */
    public static SecurityController of(SecurityController sc) {
        if (sc == DefaultSecurityController.INSTANCE) {
            return DEFAULT_INSTANCE;
        } else if (sc == UnlimitSecurityController.INSTANCE) {
            return sc;
        } else {
            return new CachedSecurityController(sc);
        }
    }

    private final SecurityController sc;

    /**
     * key:
     * - A#{scriptPath}
     * - B#{className}
     * - C#{cls.getName()}
     * - D#{scriptPath}#{importInternalModulePath}
     * - E#{scriptPath}#{className}
     */
    private Map<String, Boolean> booleanCache = Collections.synchronizedMap(new LRUCache<>(8 << 10));

    private CachedSecurityController(SecurityController sc) {
        this.sc = sc;
    }

    @Override
    public long getLimitMaxStatements() {
        return sc.getLimitMaxStatements();
    }

    @Override
    public boolean isLimitMaxStatements(String scriptPath) {
        // Ignoring checks here means no statement limit, which is the opposite sense from the
        // allow checks below, where ignoring returns true.
        if (IgnoreSecurityCheck.isIgnoreSecurityCheck()) {
            return false;
        }
        String key = "A#" + scriptPath;
        Boolean b = booleanCache.get(key);
        if (b == null) {
            b = sc.isLimitMaxStatements(scriptPath);
            booleanCache.put(key, b);
        }
        return b;
    }

    @Override
    public boolean isThreadAccessAllowed(Thread thread) {
        if (IgnoreSecurityCheck.isIgnoreSecurityCheck()) {
            return true;
        }
        // This result is not cached, so each call reaches the wrapped controller.
        return sc.isThreadAccessAllowed(thread);
    }

    @Override
    public boolean isLimitScriptEvalTimeout() {
        return sc.isLimitScriptEvalTimeout();
    }

    @Override
    public long getScriptEvalTimeout() {
        return sc.getScriptEvalTimeout();
    }

    @Override
    public long getScriptEvalDebugTimeout() {
        return sc.getScriptEvalDebugTimeout();
    }

    @Override
    public boolean allowHostClassLookup(String className) {
        if (IgnoreSecurityCheck.isIgnoreSecurityCheck()) {
            return true;
        }
        String key = "B#" + className;
        Boolean b = booleanCache.get(key);
        if (b == null) {
            b = sc.allowHostClassLookup(className);
            booleanCache.put(key, b);
        }
        return b;
    }

    @Override
    public boolean allowCreateHostObject(Class<?> cls) {
        if (IgnoreSecurityCheck.isIgnoreSecurityCheck()) {
            return true;
        }
        // Keyed by class name only, so two classes with the same name from different loaders share
        // one entry.
        String key = "C#" + cls.getName();
        Boolean b = booleanCache.get(key);
        if (b == null) {
            b = sc.allowCreateHostObject(cls);
            booleanCache.put(key, b);
        }
        return b;
    }

    @Override
    public boolean allowImportInternal(String scriptPath, String importInternalModulePath, ScriptInfo scriptInfo) {
        if (IgnoreSecurityCheck.isIgnoreSecurityCheck()) {
            return true;
        }
        // The scriptInfo argument is not part of the key, so the first answer for a given path
        // pair is reused for later calls that carry other script info.
        String key = "D#" + scriptPath + '#' + importInternalModulePath;
        Boolean b = booleanCache.get(key);
        if (b == null) {
            b = sc.allowImportInternal(scriptPath, importInternalModulePath, scriptInfo);
            booleanCache.put(key, b);
        }
        return b;
    }

    @Override
    public boolean allowUseConstructorType(String scriptPath, String className, ScriptInfo scriptInfo) {
        if (IgnoreSecurityCheck.isIgnoreSecurityCheck()) {
            return true;
        }
        // Uses the same scheme as D: the key is E, the path and the class name, with scriptInfo
        // left out.
        String key = "E#" + scriptPath + '#' + className;
        Boolean b = booleanCache.get(key);
        if (b == null) {
            b = sc.allowUseConstructorType(scriptPath, className, scriptInfo);
            booleanCache.put(key, b);
        }
        return b;
    }
}
