/*
 * Puts the engine's in-memory library modules in front of another ScriptStore. Loading tries the
 * memory modules first, and type listings use library modules before the wrapped store is asked.
 * The library file system is set after construction and may stay null; until then, every call goes
 * straight to the wrapped store. exists and isFileStore always ask the wrapped store, so a script
 * that lives only in memory loads but is not reported as existing.
 */
package kd.sdk.kingscript.lib.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.LibModuleOfMemory;
import kd.sdk.kingscript.lib.ScriptInfo;

/**
 * 混合存储：先取引擎的内存/资源库模块，再取被包装的存储
 */
public final class ScriptMixedStore implements ScriptStore {

    public static ScriptMixedStore wrap(ScriptStore store) {
        return new ScriptMixedStore(store);
    }

    private final ScriptStore store;
    /**
     * Volatile and copied into a local once per call, so a single call works with one file system
     * even if another thread replaces it.
     */
    private volatile LibFileSystem libFileSystem;

    private ScriptMixedStore(ScriptStore store) {
        this.store = store;
    }

    public void setLibFileSystem(LibFileSystem libFileSystem) {
        this.libFileSystem = libFileSystem;
    }

    @Override
    public ScriptInfo load(String path) {
        LibFileSystem fs = this.libFileSystem;
        if (fs != null) {
            // Only memory modules are searched, in the map's iteration order, and the first
            // non-null result wins.
            for (LibModule module : fs.getLibModules().values()) {
                if (module instanceof LibModuleOfMemory) {
                    ScriptInfo si = ((LibModuleOfMemory) module).load(path);
                    if (si != null) {
                        return si;
                    }
                }
            }
        }
        return store.load(path);
    }

    @Override
    public boolean exists(String path) {
        return store.exists(path);
    }

    @Override
    public boolean isFileStore() {
        return store.isFileStore();
    }

    @Override
    public Map<String, List<String>> listModuleTypes(String... modules) {
        Map<String, List<String>> ret = new LinkedHashMap<>();
        List<String> others = new ArrayList<>();
        LibFileSystem fs = this.libFileSystem;
        for (String name : modules) {
            // A name counts as a library module only when the file system exists and returns a
            // module for it.
            LibModule module = fs == null ? null : fs.getLibModule(name);
            if (module != null) {
                ret.put(name, module.listTypes());
            } else {
                others.add(name);
            }
        }
        // The wrapped store is asked once, only for names that no library module claimed. Its
        // entries are added after the library ones.
        if (!others.isEmpty()) {
            ret.putAll(store.listModuleTypes(others.toArray(new String[0])));
        }
        return ret;
    }
}
