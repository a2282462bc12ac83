/*
 * Records, for each account id, which export names each script path of the resolved modules
 * provides, along with load errors and a version for each module, and serialises this to JSON.
 * Instances are cached in a static map; the "ACCOUNT_SHARED" instance holds the jar-loaded
 * modules, and other instances keep a reference to it taken at creation so that genJSONString can
 * merge their own data with the shared data. Paths get integer codes, and each export lists codes
 * rather than strings; codes are never reused after removal. Static helpers mark modules as
 * constant-version (the jar lib modules and their sub-paths) and sort or split module lists
 * against a fixed list of five framework modules.
 */
package kd.sdk.kingscript.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.lib.JarLibModuleLoader;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.util.Tuple;

public final class ModuleExports {


    /**
     * Keyed by account id, or "ACCOUNT_SHARED" for the shared instance.
     */
    private static final Map<String, ModuleExports> meMap = new ConcurrentHashMap<>();

    private static final List<String> orderedExportModules = new ArrayList<>();

    /**
     * Names of the jar lib modules, filled once in the static initializer.
     */
    private static final Set<String> constVersionModules = new HashSet<>(6);

    /**
     * Caches both true and false answers of isConstVersionModule for each path asked about.
     */
    private static final Map<String, Boolean> constVersionModuleScriptPathMap = new ConcurrentHashMap<>(1024);

    /**
     * Marks every ancestor path of each script path under the module as constant-version. For
     * module "m" and "m/a/b.d.ts", the text from the first dot is dropped, leaving "m/a/b", and
     * then "m/a" and "m/a/b" are stored. This assumes each script path starts with the module name
     * plus one separator.
     */
    static void addConstVersionModules(String module, List<String> scriptPaths){
        int prefixLen = module.length();
        for(String scriptPath : scriptPaths){
            int dot = scriptPath.indexOf('.');
            if(dot != -1)
                scriptPath = scriptPath.substring(0, dot);
            String[] segs = scriptPath.substring(prefixLen + 1).split("/");
            StringBuilder path = new StringBuilder(scriptPath.length());
            path.append(module);
            for(String seg : segs) {
                path.append('/').append(seg);
                constVersionModuleScriptPathMap.put(path.toString(), true);
            }
        }
    }

    /**
     * Checks the cache first, then whether the path is a jar module or lies under one, and caches
     * the result either way; a null path returns false and is not cached.
     */
    public static boolean isConstVersionModule(String scriptPath){
        if(scriptPath != null){
            Boolean b = constVersionModuleScriptPathMap.get(scriptPath);
            if(b != null)
                return b;
            for(String module : constVersionModules){
                if(scriptPath.equals(module) || scriptPath.startsWith(module + '/')){
                    constVersionModuleScriptPathMap.put(scriptPath, true);
                    return true;
                }
            }
            constVersionModuleScriptPathMap.put(scriptPath, false);
        }
        return false;
    }

    static Set<String> getSharedExportModules(){
        return constVersionModules;
    }

    public static Set<String> readSharedExportModules(){
        return Collections.unmodifiableSet(ModuleExports.constVersionModules);
    }

    public static String[] getSortedModules(String[] modules){
        Map<String, String> map = new TreeMap<>();
        for(String module : modules){
            int order = orderedExportModules.indexOf(module);
            if(order == -1)
                map.put("a" + module, module);
            else
                map.put("b" + order, module);
        }
        return map.values().toArray(new String[0]);
    }

    /**
     * Modules outside the fixed list go into the first array and listed ones into the second, both
     * keeping input order.
     */
    public static Tuple<String[], String[]> getCommonAndBizModules(String[] modules){
        List<String> commonModules = new ArrayList<>();
        List<String> bizModules = new ArrayList<>();
        for(String module : modules){
            int order = orderedExportModules.indexOf(module);
            if(order == -1)
                commonModules.add(module);
            else
                bizModules.add(module);
        }
        return new Tuple<>(commonModules.toArray(new String[0]), bizModules.toArray(new String[0]));
    }

    public static ModuleExports getOrCreate(){
        return getOrCreate(AccountProvider.get().getAccountId());
    }

    /**
     * The shared instance is read before computeIfAbsent, so an account instance created before
     * the shared one exists keeps a null shared reference for as long as it stays cached.
     */
    static ModuleExports getOrCreate(String id){
        if(id.equals("ACCOUNT_SHARED"))
            return meMap.computeIfAbsent(id, k -> new ModuleExports(k, null));
        ModuleExports shared = meMap.get("ACCOUNT_SHARED");
        return meMap.computeIfAbsent(id, k -> new ModuleExports(k, shared));
    }

    private final ModuleExports shared;

    private final String id;
    /**
     * Path to code; antiPathMap is its exact inverse, and both are kept in step by getPathCode and
     * removeModule.
     */
    private Map<String, Integer> pathMap = new TreeMap<>();

    private Map<Integer, String> antiPathMap = new TreeMap<>();

    // 已分配的最大路径编号：移除模块后编号不复用
    private int lastPathCode;

    /**
     * Export name to the codes of the paths that export it.
     */
    private Map<String, Set<Integer>> exportMap = new TreeMap<>();

    private Map<String, String> errorMap = new TreeMap<>();

    /**
     * Module to version; its keys are what getResolvedModules returns.
     */
    private Map<String, String> moduleVersionMap = new HashMap<>();

    private Set<String> usedModuleSet = new HashSet<>();

    /**
     * Null until genJSONString first runs; toJSONString returns this cached value.
     */
    private String jsonString;

    private static final String json_key_path = "paths";

    private static final String json_key_export = "exports";
    static {
        orderedExportModules.add("@cosmic/bos-framework");
        orderedExportModules.add("@cosmic/bos-util");
        orderedExportModules.add("@cosmic/bos-core");
        orderedExportModules.add("@cosmic/bos-script");
        orderedExportModules.add("@cosmic/bos-internal-jdk");
        constVersionModules.addAll(JarLibModuleLoader.getModules().stream().map(LibModule::getName).collect(Collectors.toList()));
        for(String module : constVersionModules)
            constVersionModuleScriptPathMap.put(module, true);
    }

    private ModuleExports(String id, ModuleExports shared){
        this.id = id;
        this.shared = shared;
    }

    public ModuleExports getShared() {
        return shared;
    }

    public boolean isShared(){
        return id.equals("ACCOUNT_SHARED");
    }

    void mergeUsed(ModuleExports other){
        // 两个实例的路径编号各自从1开始：按路径重新编号
        for(String path : other.pathMap.keySet())
            getPathCode(path);
        // Each code of the other instance is turned back into a path through its antiPathMap and
        // then re-coded here.
        for(Map.Entry<String, Set<Integer>> item : other.exportMap.entrySet()) {
            Set<Integer> codes = exportMap.computeIfAbsent(item.getKey(), k -> new TreeSet<>());
            for(Integer code : item.getValue())
                codes.add(getPathCode(other.antiPathMap.get(code)));
        }
        errorMap.putAll(other.errorMap);
        moduleVersionMap.putAll(other.moduleVersionMap);
        // getResolvedModules returns a copy, so modules can be removed while iterating; this drops
        // every merged module that this instance has not marked as used.
        for(String module : getResolvedModules()){
            if(!usedModuleSet.contains(module))
                removeModule(module);
        }
    }

    public Set<String> getResolvedModules(){
        return new HashSet<>(moduleVersionMap.keySet());
    }

    public String getModuleVersion(String module){
        return moduleVersionMap.get(module);
    }

    public void setModuleVersion(String module, String version){
        moduleVersionMap.put(module, version);
    }

    void addUsedModule(String module){
        usedModuleSet.add(module);
    }

    Set<String> getUsedModuleSet(){
        return usedModuleSet;
    }

    /**
     * Does nothing unless the module has a version. Otherwise it removes the module's paths (the
     * module itself and anything under "module/"), their errors, and their codes from every
     * export.
     */
    public void removeModule(String module){
        if(moduleVersionMap.remove(module) != null){
            usedModuleSet.remove(module);
            String pathPrefix = module + '/';
            List<Integer> pathCodeList = new ArrayList<>();
            // Iterates a copy because entries are removed from pathMap inside the loop.
            for (String path : new ArrayList<>(pathMap.keySet())) {
                if (path.equals(module) || path.startsWith(pathPrefix)) {
                    Integer code = pathMap.remove(path);
                    pathCodeList.add(code);
                    antiPathMap.remove(code);
                }
            }

            for (String path : new ArrayList<>(errorMap.keySet())) {
                if (path.equals(module) || path.startsWith(pathPrefix)) {
                    errorMap.remove(path);
                }
            }

            if(!pathCodeList.isEmpty()){
                // The outer map is copied so exportMap.remove is safe during iteration, but the
                // sets are shared, so removeAll edits exportMap's own sets.
                Map<String, Set<Integer>> map = new HashMap<>(exportMap);
                for(Map.Entry<String, Set<Integer>> item : map.entrySet()){
                    Set<Integer> set = item.getValue();
                    set.removeAll(pathCodeList);
                    if(set.isEmpty())
                        exportMap.remove(item.getKey());
                }
            }

        }
    }

    public void addExport(String path, String export) {
        // The path is normalised before coding, whereas addError stores its path exactly as given.
        this.exportMap.computeIfAbsent(export, k -> new TreeSet<>()).add(getPathCode(formatPath(path)));
    }

    public void addError(String path, String error){
        errorMap.put(path, error);
    }

    public List<String> getPaths(){
        return new ArrayList<>(pathMap.keySet());
    }

    public List<String> getModulePaths(String module){
        List<String> ret = new ArrayList<>();
        String prefix = module + '/';
        for(String path : pathMap.keySet()){
            if(path.equals(module) || path.startsWith(prefix))
                ret.add(path);
        }
        return ret;
    }

    public List<String> getExportPaths(String export){
        List<String> ret = new ArrayList<>();
        Set<Integer> set = exportMap.get(export);
        if(set != null) {
            for (Integer key : set)
                ret.add(antiPathMap.get(key));
        }
        return ret;
    }

    public List<String> getExports(String path){
        path = formatPath(path);
        Integer code = pathMap.get(path);
        if(code == null)
            return Collections.emptyList();
        List<String> ret = new ArrayList<>();
        for(Map.Entry<String, Set<Integer>> item : exportMap.entrySet()){
            if(item.getValue().contains(code))
                ret.add(item.getKey());
        }
        return ret;
    }

    /**
     * Converts backslashes to slashes, drops one trailing slash, then a trailing "/index"; e.g.
     * "a\b\index/" becomes "a/b/index" and then "a/b".
     */
    private String formatPath(String path){
        path = path.replace('\\', '/');
        if(path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if(path.endsWith("/index"))
            path = path.substring(0, path.length() - 6);
        return path;
    }

    /**
     * The first new path gets code 1, because lastPathCode starts at 0.
     */
    private Integer getPathCode(String path){
        Integer value = pathMap.get(path);
        if(value == null){
            value = ++lastPathCode;
            pathMap.put(path, value);
            antiPathMap.put(value, path);
        }
        return value;
    }

    public String toJSONString(){
        return jsonString;
    }

    /**
     * An account instance builds a temporary copy with no shared link, merges its own data and
     * then the shared data (so on duplicate keys, the shared versions and errors win), and keeps
     * only modules this account has used.
     */
    void genJSONString(){
        if(shared == null)
            jsonString = toJSONString0();
        else {
            ModuleExports me = new ModuleExports(id, null);
            me.usedModuleSet.addAll(usedModuleSet);
            me.mergeUsed(this);
            me.mergeUsed(shared);
            jsonString = me.toJSONString0();
        }
    }

    /**
     * JSON shape is {"paths":{code:path},"exports":{name:[code,...]}}, with the codes written as
     * strings and the integer keys also turned into strings.
     */
    private String toJSONString0(){
        Map<String, Object> json = new HashMap<>();
        json.put(json_key_path, antiPathMap);
        Map<String, List<String>> exportMap2 = new TreeMap<>();
        for(Map.Entry<String, Set<Integer>> item : exportMap.entrySet()){
            List<String> list = item.getValue().stream().map(String::valueOf).collect(Collectors.toList());
            exportMap2.put(item.getKey(), list);
        }
        json.put(json_key_export, exportMap2);
        return JSON.toJSONString(json, SerializerFeature.WriteNonStringKeyAsString);
    }

    @Override
    public String toString() {
        return "{" +
                "id='" + id + '\'' +
                ", moduleVersion=" + moduleVersionMap +
                ", paths=" + pathMap.size() +
                ", exports=" + exportMap.size() +
                ", shared=" + (shared == null ? "" : shared.toString()) +
                '}';
    }

}
