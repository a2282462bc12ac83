/*
 * Fills ModuleExports by evaluating the type description scripts of each module and recording the
 * export names they bind. listModuleExports first resolves the shared instance once, guarded by a
 * volatile flag checked before and after locking on that instance, and inside an
 * IgnoreSecurityCheck scope. It then resolves the requested modules into the current account's
 * instance. All work on one instance is synchronized on it, and the JSON is regenerated only when
 * a version changed, a used module was dropped, or no JSON exists yet.
 */
package kd.sdk.kingscript.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;

import org.slf4j.Logger;

class ModuleExportsManager {

    private static final Logger logger  = Logs.getLogger();

    /**
     * volatile lets other threads see true without taking the lock once the shared pass has
     * finished.
     */
    private static volatile boolean sharedResolved = false;

    /**
     * 低级api分析依赖包的导出
     * @see KingScriptEngine#listModuleExports(String...)
     */
    static ModuleExports listModuleExports(KingScriptEngineImpl engine, String... modules){
        if(!sharedResolved){
            ModuleExports shared = ModuleExports.getOrCreate("ACCOUNT_SHARED");
            synchronized (shared){
                if(!sharedResolved){
                    try(IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
                        listModuleExports0(engine, shared, ModuleExports.getSharedExportModules().toArray(new String[0]));
                    }
                    sharedResolved = true;
                }
            }
        }
        ModuleExports me = ModuleExports.getOrCreate();
        return listModuleExports0(engine, me, modules);
    }

    static ModuleExports listModuleExports0(KingScriptEngineImpl engine, ModuleExports me, String... modules){
        logger.info("listModuleExports modules: "+ Arrays.toString(modules));

        // Modules outside the fixed framework list are handled first, and the framework modules
        // last in their fixed order.
        modules = ModuleExports.getSortedModules(modules);
        synchronized (me){
            boolean modified = false; // 返回内容是否有修改
            Set<String> oldUsed = new HashSet<>(me.getUsedModuleSet());
            for(String module : modules){
                me.addUsedModule(module);
                String oldVersion = me.getModuleVersion(module);
                // Non-constant modules are always checked; jar modules are loaded only into the
                // shared instance, and only once, while account instances get them through the
                // shared merge.
                if(!ModuleExports.isConstVersionModule(module) || (me.isShared() && oldVersion == null)) {
                    Map<String, List<String>> typesMap = engine.listModuleTypes(module);
                    if (!typesMap.isEmpty()) {
                        List<String> types = new ArrayList<>(1024);
                        typesMap.values().forEach(types::addAll);
                        // Registers every sub-path so later isConstVersionModule calls hit the
                        // cache.
                        if(ModuleExports.isConstVersionModule(module))
                            ModuleExports.addConstVersionModules(module, types);

                        String maxVersion = null;
                        for (String type : types) {
                            // The version is the text after "&v=", and the highest is chosen by
                            // string comparison, so "2" beats "10".
                            int p = type.indexOf("&v=");
                            if (p == -1)
                                continue;
                            String version = type.substring(p + 3);
                            if (maxVersion == null || maxVersion.compareTo(version) < 0)
                                maxVersion = version;
                        }
                        // A module without any version tag is recorded with "", so a second pass
                        // still finds a non-null oldVersion and can match it.
                        if (maxVersion == null)
                            maxVersion = "";
                        // The same version means the stored data is kept and the module is
                        // skipped; a different version clears the old paths, exports and errors
                        // before reloading.
                        if (oldVersion != null) {
                            if (oldVersion.equals(maxVersion)) {
                                continue;
                            }
                            me.removeModule(module);
                        }
                        if(!modified)
                            modified = true;
                        me.setModuleVersion(module, maxVersion);
                        for (String type : types) {
                            // Only ".d.ts" entries are evaluated, and the path is the text before
                            // that suffix.
                            int p = type.indexOf(".d.ts");
                            if (p == -1)
                                continue;

                            String path = type.substring(0, p);
                            try {
                                // Each member of the export binding left after evaluating the
                                // library is recorded for this path; a failure is stored as an
                                // error for the path and logged, and the loop goes on with the
                                // next type.
                                engine.evalLib(path);
                                for (String export : engine.getBindings().getExport().getMemberKeys())
                                    me.addExport(path, export);
                            } catch (Exception e) {
                                me.addError(path, e.getMessage());
                                logger.warn("listPathExports " + path + " error: " + e.getMessage(), e);
                            }
                        }
                    }
                }
            }
            // 模块移除引起变动
            if(!modified){
                // Any module in the earlier snapshot that is no longer in the used set also counts
                // as a change.
                oldUsed.removeAll(me.getUsedModuleSet());
                if(!oldUsed.isEmpty())
                    modified = true;
            }
            if(modified || me.toJSONString() == null)
                me.genJSONString();
        }
        logger.info("listModuleExports return: "+ me);
        return me;
    }

}
