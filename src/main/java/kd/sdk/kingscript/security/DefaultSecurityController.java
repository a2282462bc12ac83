/*
 * Provides the stock security rules. Host classes are refused by name prefix and object creation
 * is always allowed. Scripts judged to be custom modules may not import internal modules, and may
 * use no constructor type except one named register class. Custom-module status is computed once
 * per path and kept in a static cache bounded at 8192 entries.
 */
package kd.sdk.kingscript.security;

import com.oracle.truffle.js.runtime.util.LRUCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.lib.ScriptInfo;

public class DefaultSecurityController implements SecurityController {

    public static final DefaultSecurityController INSTANCE = new DefaultSecurityController();

    private static final Map<String, Boolean> isCustomModuleCache = Collections.synchronizedMap(new LRUCache<>(8 << 10));

    /**
     * A null path counts as custom. The cache is keyed by path alone, so the scriptInfo passed on
     * the first call decides the result for that path from then on.
     */
    public static boolean isCustomModule(String scriptPath, ScriptInfo scriptInfo) {
        if (scriptPath == null) {
            return true;
        }
        Boolean isCustomModule = isCustomModuleCache.get(scriptPath);
        if (isCustomModule == null) {
            isCustomModule = Boolean.FALSE;
            // Example: a/b/c.js splits into a, b and c.js, so the cloud segment is b and an ISV
            // script there is custom, while a/bos-x/c.js is not. A path with no slash, such as
            // c.js, is never custom.
            String[] split = scriptPath.split("/");
            if (split.length >= 2) {
                String segCloud = split[1];
                // ISV scripts outside the bos- clouds count as custom modules
                boolean isISV = scriptInfo != null && scriptInfo.isISV();
                if (isISV && !segCloud.startsWith("bos-")) {
                    isCustomModule = true;
                }
            }
            isCustomModuleCache.put(scriptPath, isCustomModule);
        }
        return isCustomModule;
    }

    /**
     * Entries are raw prefixes, not package names: java.lang.Class also matches
     * java.lang.ClassLoader, and java.lang.Thread also matches java.lang.ThreadLocal.
     */
    private static final Set<String> notAllowPrefixSet = new HashSet<>();

    static {
        notAllowPrefixSet.add("java.lang.reflect.");
        notAllowPrefixSet.add("java.lang.Class");
        notAllowPrefixSet.add("java.lang.Runtime");
        notAllowPrefixSet.add("java.lang.System");
        notAllowPrefixSet.add("java.lang.Thread");
        notAllowPrefixSet.add("java.lang.Process");
        notAllowPrefixSet.add("java.lang.invoke.");
        notAllowPrefixSet.add("java.net.URLClassLoader");
        notAllowPrefixSet.add("javax.script.");
        notAllowPrefixSet.add("sun.misc.Unsafe");
        notAllowPrefixSet.add("java.net.Socket");
        notAllowPrefixSet.add("java.net.ServerSocket");
        notAllowPrefixSet.add("java.io.");
        notAllowPrefixSet.add("java.nio.");
        notAllowPrefixSet.add("org.graalvm.");
        notAllowPrefixSet.add("com.oracle.truffle.");
    }

    @Override
    public boolean allowHostClassLookup(String className) {
        // A linear scan over the set. Order does not matter, because any match refuses.
        for (String prefix : notAllowPrefixSet) {
            if (className.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean allowCreateHostObject(Class<?> cls) {
        return true;
    }

    @Override
    public boolean allowImportInternal(String scriptPath, String importInternalModulePath, ScriptInfo scriptInfo) {
        return !isCustomModule(scriptPath, scriptInfo);
    }

    @Override
    public boolean allowUseConstructorType(String scriptPath, String className, ScriptInfo scriptInfo) {
        return !isCustomModule(scriptPath, scriptInfo) || "kd.sdk.bos.launch.KingScriptPluginRegister".equals(className);
    }
}
