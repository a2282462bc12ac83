/*
 * Decides which ES module record the engine reuses when scripts import modules or load source.
 * resolveImport serves a cached record once per evaluation, and re-resolves it when the library
 * file system reports the script updated. loadModule keys records by the versioned source name, so
 * each version of a source has a single record. Outside prod mode it also drops the record of a
 * superseded version at the same canonical path.
 */
package kd.sdk.kingscript.lib.version;

import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.js.runtime.objects.JSModuleData;
import com.oracle.truffle.js.runtime.objects.JSModuleLoader;
import com.oracle.truffle.js.runtime.objects.JSModuleRecord;

import java.util.Map;
import java.util.function.Supplier;

import kd.sdk.kingscript.config.Env;
import kd.sdk.kingscript.engine.EvalContext;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.ScriptPathFormat;

public final class VersionedModuleLoader {

    public static JSModuleRecord resolveImport(String canonicalPath, Map<String, JSModuleRecord> moduleMap, Supplier<JSModuleRecord> importResolver) {
        JSModuleRecord imported = moduleMap.get(canonicalPath);
        if (imported != null) {
            // 本次执行中再次遇到的模块无需再检测
            if (!EvalContext.get().addImported(canonicalPath)) {
                return imported;
            }
            // 检测：依赖的脚本模块是否有更新(GraalJS的模块路径以'/'开头)
            String scriptPath = imported.getSource().getPath().substring(1);
            LibFileSystem libFileSystem = KingScriptEngine.getCurrent().unwrap(KingScriptEngineImpl.class).getLibFileSystem();
            if (!libFileSystem.hasUpdated(scriptPath)) {
                return imported;
            }
            // The stale record is removed before resolving, so a failing importResolver leaves no
            // entry for this path.
            moduleMap.remove(canonicalPath);
        }
        imported = importResolver.get();
        moduleMap.put(canonicalPath, imported);
        // Marks the path, so later imports in the same evaluation return this fresh record without
        // rechecking.
        EvalContext.get().addImported(canonicalPath);
        return imported;
    }

    public static JSModuleRecord loadModule(Source source, Map<String, JSModuleRecord> moduleMap,
            JSModuleData moduleData, JSModuleLoader moduleLoader) {
        // Uncached sources get a new record on every call and are never stored in moduleMap.
        if (!source.isCached()) {
            return new JSModuleRecord(moduleData, moduleLoader);
        }
        //使用非规范的路径，确保每一版本源码只有一个module record。
        String newVersionPath = source.getName();
        if (Env.isProdMode()) {
            //生产环境不需要管路径等同问题，不需要支持动态更新。
            return moduleMap.computeIfAbsent(newVersionPath, key -> new JSModuleRecord(moduleData, moduleLoader));
        }
        //如果是等同路径，不同版本源码，将之前版本的module record删除。
        String canonicalPath = ScriptPathFormat.format(source.getPath() != null ? source.getPath() : source.getURI().getPath());
        Map<String, String> esModuleLastVersionedPathMap = GlobalCache.get().getESModuleLastVersionedPathMap();
        // Locked so that the read and write of the shared last-version map form one step when
        // evaluations load the same path concurrently.
        synchronized (esModuleLastVersionedPathMap) {
            String oldVersionPath = esModuleLastVersionedPathMap.get(canonicalPath);
            if (oldVersionPath == null) {
                esModuleLastVersionedPathMap.put(canonicalPath, newVersionPath);
            } else if (!oldVersionPath.equals(newVersionPath)) {
                moduleMap.remove(oldVersionPath);
                esModuleLastVersionedPathMap.put(canonicalPath, newVersionPath);
            }
        }
        return moduleMap.computeIfAbsent(newVersionPath, key -> new JSModuleRecord(moduleData, moduleLoader));
    }
}
