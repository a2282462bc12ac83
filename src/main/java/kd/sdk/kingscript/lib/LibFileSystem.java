/*
 * Resolves script module names to library modules for the script file system. The constructor
 * merges the given modules with jar-loaded ones and expands store-backed modules into their
 * dependencies. It ranks dev-mode modules ahead of fixed ones, keeps the first module of each
 * name, and indexes the result by name and by alias. Each lookup walks a fixed chain of sources
 * and records every hit in the shared context, so a later relative require can resolve against the
 * last loaded module. Modules found in the script store at lookup time are added to the name map
 * and the ordered list.
 */
package kd.sdk.kingscript.lib;

import com.oracle.js.parser.ir.Module;
import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.js.runtime.objects.JSModuleData;
import com.oracle.truffle.js.runtime.objects.ScriptOrModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.util.Tuple;

import org.slf4j.Logger;

/**
 * 库文件系统
 */
public class LibFileSystem extends AbstractLibFileSystem {
    private static final Logger logger = Logs.getLogger();
    /**
     * Deduplicated modules in priority order, dev modules first. Store modules found during lookup
     * are appended, and the final dev-mode scan in tryLookupPath walks this order.
     */
    private final List<LibModule> orderedModuleList = new ArrayList<>(32);
    /**
     * Module by unique name. Lookups that find a module in the store add entries here later.
     */
    private Map<String, LibModule> nameMap = new HashMap<>(8);
    /**
     * Several store modules may share one alias, so each alias maps to a list in ordered-list
     * order.
     */
    private Map<String, List<LibModule>> aliasMap = new HashMap<>(2);

    /**
     * Every module name plus every non-empty alias, served through getLibModuleNameSetWithAlias.
     */
    private Set<String> moduleNameSetWithAlias = new HashSet<>(12);

    /**
     * 初始化库文件系统
     *
     * @param transpiler  转译编译器
     * @param modules     库模块
     * @param scriptStore 脚本存储
     * @param debug       调试开关
     */
    public LibFileSystem(TypeScriptLibTranspiler transpiler,
                         LibModule[] modules,
                         ScriptStore scriptStore,
                         boolean debug) {
        super(transpiler, scriptStore, debug);
        List<LibModule> devModuleList = new ArrayList<>(2);
        List<LibModule> nonDevModuleList = new ArrayList<>(8);
        List<LibModule> inputModules = new ArrayList<>(modules.length + 32);
        inputModules.addAll(Arrays.asList(modules));
        inputModules.addAll(JarLibModuleLoader.loadJarModules());
        // One set is passed to every store module's dependency parsing, so it accumulates across
        // all of them.
        Set<String> parsedModuleNameSet = new HashSet<>();
        for (LibModule module : inputModules) {
            if (module instanceof LibModuleOfStore) {
                ((LibModuleOfStore) module).setScriptStore(scriptStore);
                // Every returned item is cast to LibModuleOfStore and given the store, and is then
                // split by its own dev flag.
                for (LibModule item : ((LibModuleOfStore) module).parseModuleWithDependencies(((LibModuleOfStore) module).getStoreRootPath(), parsedModuleNameSet)) {
                    ((LibModuleOfStore) item).setScriptStore(scriptStore);
                    if (item.isDevMode()) {
                        // 可变的库
                        devModuleList.add(item);
                    } else {
                        // 固定的库
                        nonDevModuleList.add(item);
                    }
                }
            } else if (module.isDevMode()) {
                // 可变的库
                devModuleList.add(module);
            } else {
                // 固定的库
                nonDevModuleList.add(module);
            }
        }

        // nameSet.add returns false for a name already taken, so the first module of each name
        // wins. For example, a dev "a" and a fixed "a" leave only the dev one.
        Set<String> nameSet = new HashSet<>(devModuleList.size() + nonDevModuleList.size());

        // 以dev的优先
        for (LibModule module : devModuleList) {
            if (nameSet.add(module.getName())) {
                orderedModuleList.add(module);
            }
        }
        // 后面加载非dev的
        for (LibModule module : nonDevModuleList) {
            if (nameSet.add(module.getName())) {
                orderedModuleList.add(module);
            }
        }

        for (LibModule module : orderedModuleList) {
            ((AbstractLibModule) module).debug = debug;
            // 不同的模块存在名称相同的情况 使用先到先得的策略
            nameMap.put(module.getName(), module);
            moduleNameSetWithAlias.add(module.getName());
            if (module instanceof LibModuleOfStore) {
                String alias = ((LibModuleOfStore) module).getAlias();
                // Null and empty aliases are skipped, so they never enter aliasMap or the alias
                // name set.
                if (alias != null && alias.length() > 0) {
                    List<LibModule> list = aliasMap.computeIfAbsent(alias, k -> new ArrayList<>(2));
                    list.add(module);
                    moduleNameSetWithAlias.add(alias);
                }
            }
        }
    }


    /**
     * 获取库模块
     *
     * @param name 名称
     * @return 库模块
     */
    public LibModule getLibModule(String name) {
        return nameMap.get(name);
    }

    @Override
    public Map<String, LibModule> getLibModules() {
        // Returns the live internal map, which lookups that load modules from the store keep
        // extending.
        return this.nameMap;
    }

    @Override
    protected Set<String> getLibModuleNameSetWithAlias() {
        return moduleNameSetWithAlias;
    }

    @Override
    protected String tryLookupPaths(String moduleName, String... scriptPaths) {
        LibModule module;
        // A compile-attached lookup first tries the module registered under
        // LibModule.COMPILE_MODULE, with every candidate prefixed by the requested module name.
        if (isCompileAttached()) {
            LibModule compileLibModule = nameMap.get(LibModule.COMPILE_MODULE);
            // 编译附加配置的模块允许主模块名称在前在查找
            String[] fullScriptPaths = new String[scriptPaths.length];
            int i = 0;
            for (String scriptPath : scriptPaths) {
                // For example, module "lib" with candidates "a.js" and "a/index.js" gives
                // "lib/a.js" and "lib/a/index.js".
                fullScriptPaths[i++] = moduleName + '/' + scriptPath;
            }
            Tuple<Integer, String> tp = compileLibModule.tryLookupPaths(fullScriptPaths);
            if (tp != null) {
                // The context records the path that was found. The name and alias branches below
                // instead record the unprefixed candidate at the returned index.
                context.setLastLoad(compileLibModule, tp.getValue());
                return tp.getValue();
            }
        }
        module = nameMap.get(moduleName);
        if (module != null) {
            Tuple<Integer, String> ret = module.tryLookupPaths(scriptPaths);
            if (ret != null) {
                context.setLastLoad(module, scriptPaths[ret.getKey()]);
                return ret.getValue();
            }
        }
        List<LibModule> libModules = aliasMap.get(moduleName);
        if (libModules != null) {
            for (LibModule libModule : libModules) {
                Tuple<Integer, String> ret = libModule.tryLookupPaths(scriptPaths);
                if (ret != null) {
                    context.setLastLoad(libModule, scriptPaths[ret.getKey()]);
                    return ret.getValue();
                }
            }
        }
        // When no named, aliased or compile module answers, the search falls through to memory
        // modules and the store.
        return lookupDynamicModule(moduleName, scriptPaths);
    }

    /**
     * Tries every memory module with "moduleName/candidate" paths, then asks the store, which is
     * treated as returning the index of a matching candidate or -1. The prefixed array is built at
     * most once, when the first memory module is met.
     */
    private String lookupDynamicModule(String moduleName, String... scriptPaths) {
        String[] fullScriptPaths = null;
        for (LibModule libModule : nameMap.values()) {
            if (libModule instanceof LibModuleOfMemory) {
                if (fullScriptPaths == null) {
                    fullScriptPaths = new String[scriptPaths.length];
                    int i = 0;
                    for (String scriptPath : scriptPaths) {
                        fullScriptPaths[i++] = moduleName + '/' + scriptPath;
                    }
                }
                Tuple<Integer, String> tp = libModule.tryLookupPaths(fullScriptPaths);
                if (tp != null) {
                    context.setLastLoad(libModule, tp.getValue());
                    return tp.getValue();
                }
            }
        }
        // 判断dynamic的module是否在store存在
        if (moduleName != null && !scriptStore.isFileStore()) {
            String[] pp = new String[scriptPaths.length];
            for (int i = 0; i < scriptPaths.length; i++) {
                // Backslashes become slashes and doubled slashes collapse, so module "m" with
                // candidate "/x.js" gives "m/x.js".
                pp[i] = (moduleName + '/' + scriptPaths[i]).replace('\\', '/').replace("//", "/");
            }
            int p = scriptStore.exists(pp);
            if (p != -1) {
                // 检查脚本是否在仓储中 在才拿来进行动态加载
                String scriptPath = scriptPaths[p];
                // The found module is parsed with a fresh dependency set and registered under the
                // requested name, so the next lookup finds it in nameMap directly.
                LibModuleOfStore dynamicLoadedModule = new LibModuleOfStore(moduleName, scriptStore);
                dynamicLoadedModule.parseModuleWithDependencies(moduleName, new HashSet<>());
                dynamicLoadedModule.setName(moduleName);
                nameMap.put(moduleName, dynamicLoadedModule);
                orderedModuleList.add(dynamicLoadedModule);
                context.setLastLoad(dynamicLoadedModule, scriptPath);
                logLookupPath(dynamicLoadedModule, scriptPath);
                // Returns the normalized store path, while the context records the bare candidate.
                return pp[p];
            }
        }
        return null;
    }

    @Override
    protected String tryLookupPath(String moduleName, String scriptPath) {
        // A name match is final: its result is returned even when null, and aliases and later
        // fallbacks are not tried.
        LibModule module = nameMap.get(moduleName);
        if (module != null) {
            String ret = module.tryLookupPath(scriptPath);
            if (ret != null) {
                context.setLastLoad(module, scriptPath);
                logLookupPath(module, scriptPath);
            }
            return ret;
        }

        List<LibModule> libModules = aliasMap.get(moduleName);
        if (libModules != null) {
            for (LibModule libModule : libModules) {
                String ret = libModule.tryLookupPath(scriptPath);
                if (ret != null) {
                    context.setLastLoad(libModule, scriptPath);
                    logLookupPath(libModule, scriptPath);
                    return ret;
                }
            }
        }

        // Relative fallback: the path is resolved against the directory of the last loaded script
        // in the last module.
        LibModule lastModule = context.getLibModule();
        if (lastModule != null) {
            // 上一个模块中查找
            String realPath = (moduleName == null || moduleName.isEmpty() ? "" : moduleName + '/') + scriptPath;
            String lastPath = context.getPath();
            int i = lastPath.lastIndexOf('/');
            // For example, a last path of "lib/util/a.js" with script path "b.js" gives
            // "lib/util/b.js". A last path without '/' keeps "moduleName/scriptPath". A hit here
            // does not update the context.
            if (i != -1) {
                realPath = lastPath.substring(0, i + 1) + scriptPath;
            }
            String ret = lastModule.tryLookupPath(realPath);
            if (ret != null) {
                logLookupPath(lastModule, realPath);
                return ret;
            }
        }

        // 判断dynamic的module是否在store存在
        String ret = lookupDynamicModule(moduleName, scriptPath);
        if (ret != null) {
            return ret;
        }

        // Prefixing with the module name lets the dev-module scan below match the full path. A
        // null module name leaves the path unchanged.
        scriptPath = moduleName == null ? scriptPath : moduleName + '/' + scriptPath;

        // Last resort: each dev-mode module is asked in priority order, and the first hit wins.
        for (LibModule libModule : orderedModuleList) {
            // 遍历所有开发模式的模块
            if (libModule.isDevMode()) {
                ret = libModule.tryLookupPath(scriptPath);
                if (ret != null) {
                    context.setLastLoad(libModule, scriptPath);
                    logLookupPath(libModule, scriptPath);
                    return ret;
                }
            }
        }

        return null;
    }

    private static void logLookupPath(LibModule libModule, String scriptPath) {
        logger.info("#require [" + libModule.getName() + "] " + scriptPath);
    }


    /**
     * The load and import-resolution hooks have empty bodies in this class.
     */
    public void enterLoadModule(Source source, JSModuleData moduleData) {
    }

    public void leaveLoadModule(Source source, JSModuleData moduleData) {
    }

    public void enterResolveImportedModule(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
    }

    public void leaveResolveImportedModule(ScriptOrModule referrer, Module.ModuleRequest moduleRequest) {
    }

}
