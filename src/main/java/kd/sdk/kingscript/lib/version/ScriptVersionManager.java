/*
 * Records script versions through a pluggable store, and keeps path aliases so two paths naming
 * the same script share one version. Every public method first normalises its paths with
 * ScriptPathFormat. It then picks a store: the class named by a system property, or the in-memory
 * store when none is set or when the path or its alias is a const-version module. Setting and
 * clearing write both the path and its alias, while reading falls back to the alias only when the
 * path itself has no version. The alias maps and the store are static and shared by all callers.
 */
package kd.sdk.kingscript.lib.version;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.engine.ModuleExports;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.ScriptPathFormat;

public class ScriptVersionManager {
    /**
     * Forward alias from path to samePath; antiPathMap holds the reverse, so a lookup works from
     * either end.
     */
    private static final Map<String, String> pathMap = new ConcurrentHashMap<>();
    private static final Map<String, String> antiPathMap = new ConcurrentHashMap<>();
    private static ScriptVersionStore store;

    static {
        // A non-empty property names a ScriptVersionStore class built with its no-argument
        // constructor; any failure is rethrown from this static block, so the class cannot
        // initialise.
        String vs = System.getProperty(ScriptVersionStore.CONFIG_SCRIPT_VERSION_STORE);
        if (vs != null && !vs.isEmpty()) {
            try {
                Class<?> cls = Class.forName(vs);
                store = (ScriptVersionStore) cls.newInstance();
            } catch (Exception e) {
                throw new ScriptException(e);
            }
        } else {
            store = LocalMemoryScriptVersionStore.INSTANCE;
        }
    }

    public static void setSamePath(String path, String samePath, Collection<LibModule> libModules) {
        path = ScriptPathFormat.format(path, libModules);
        samePath = ScriptPathFormat.format(samePath, libModules);
        // A path aliased to itself after formatting is not recorded.
        if (path.equals(samePath)) {
            return;
        }
        pathMap.put(path, samePath);
        antiPathMap.put(samePath, path);
    }

    /**
     * 获取传入路径的同版本路径
     */
    public static String getSamePath(String anyPath, Collection<LibModule> libModules) {
        anyPath = ScriptPathFormat.format(anyPath, libModules);
        // Forward lookup wins: after setSamePath("a","b"), "a" yields "b", while "b" misses here
        // and yields "a" from the reverse map. Returns null when neither map has an entry.
        String path = pathMap.get(anyPath);
        if (path == null) {
            path = antiPathMap.get(anyPath);
        }
        return path;
    }

    /**
     * @param scriptPath 脚本路径，如果为模块路径，则必须包含模块名
     */
    public static void setVersion(String scriptPath, String version, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        // The store is chosen from the formatted path, and the alias write below uses the same
        // store, so a path and its alias never split across stores.
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        ss.setVersion(scriptPath, version);

        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null) {
            ss.setVersion(samePath, version);
        }
    }

    public static String getVersion(String scriptPath, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        String version = ss.getVersion(scriptPath);
        if (version == null) {
            String samePath = getSamePath(scriptPath, libModules);
            if (samePath != null) {
                version = ss.getVersion(samePath);
            }
        }
        return version;
    }

    public static void clearVersion(String scriptPath, Collection<LibModule> libModules) {
        scriptPath = ScriptPathFormat.format(scriptPath, libModules);
        ScriptVersionStore ss = getScriptVersionStore(scriptPath, libModules);
        ss.clearVersion(scriptPath);
        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null) {
            ss.clearVersion(samePath);
        }
    }

    private static ScriptVersionStore getScriptVersionStore(String scriptPath, Collection<LibModule> libModules) {
        // With the default in-memory store configured, no further check is needed; otherwise
        // const-version modules, by path or alias, still stay in local memory.
        if (store == LocalMemoryScriptVersionStore.INSTANCE) {
            return store;
        }
        if (ModuleExports.isConstVersionModule(scriptPath)) {
            return LocalMemoryScriptVersionStore.INSTANCE;
        }
        String samePath = getSamePath(scriptPath, libModules);
        if (samePath != null) {
            if (ModuleExports.isConstVersionModule(samePath)) {
                return LocalMemoryScriptVersionStore.INSTANCE;
            }
        }
        return store;
    }

    /**
     * Does nothing when an external store is configured, so the aliases are kept in that case too.
     */
    public static void clearAllIfLocalMemoryStore() {
        if (store == LocalMemoryScriptVersionStore.INSTANCE) {
            LocalMemoryScriptVersionStore.INSTANCE.clearAll();
            pathMap.clear();
            antiPathMap.clear();
        }
    }
}
