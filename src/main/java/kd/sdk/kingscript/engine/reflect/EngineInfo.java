/*
 * Exposes facts about the engine returned by KingScriptEngineImpl.getCurrentEngineImpl to scripts
 * under the module name in the annotation: its debug options, the names of its library modules, a
 * module lookup by name, and its engine pool. Each call resolves the current engine again, so
 * results follow whichever engine is current when the call runs.
 */
package kd.sdk.kingscript.engine.reflect;

import java.util.Collection;

import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.kingscript.debug.DebugOptions;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.pool.KingScriptEnginePool;

@SuppressWarnings("unused")
@SdkScriptBound("@cosmic/bos-script/reflect/Engine")
public final class EngineInfo {
    public static DebugOptions getDebugOptions() {
        return KingScriptEngineImpl.getCurrentEngineImpl().getOptions().getDebugOptions();
    }

    public static String[] getModuleNames() {
        final LibFileSystem libFileSystem = KingScriptEngineImpl.getCurrentEngineImpl().getLibFileSystem();
        final Collection<String> modules = libFileSystem.getLibModules().keySet();
        // Copies the module map's keys into a new array in the map's iteration order.
        return modules.toArray(new String[modules.size()]);
    }

    public static LibModule getModule(final String name) {
        final LibFileSystem libFileSystem = KingScriptEngineImpl.getCurrentEngineImpl().getLibFileSystem();
        return libFileSystem.getLibModule(name);
    }

    public static KingScriptEnginePool getEnginePool() {
        return KingScriptEngineImpl.getCurrentEngineImpl().getPool();
    }
}
