/*
 * Holds a library module whose scripts sit in a map keyed by formatted full path, that is name
 * plus '/' plus the relative path. Each lookup builds the same key from every candidate and
 * reports the first key present, together with its index. The module always reports dev mode and
 * the default version, and it throws on rename, root-path and dev-mode changes.
 */
package kd.sdk.kingscript.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.util.Tuple;

/**
 * 库模块(内存)
 */
public class LibModuleOfMemory extends AbstractLibModule {

    /**
     * 脚本映射
     */
    protected final Map<String, ScriptInfo> scriptMap = new ConcurrentHashMap<>();

    /**
     * 名称
     */
    protected final String name;

    /**
     * 初始化库模块(内存)
     *
     * @param name      名称
     * @param scriptMap 脚本映射
     */
    public LibModuleOfMemory(String name, Map<String, String> scriptMap) {
        this.name = name;
        for (Map.Entry<String, String> item : scriptMap.entrySet()) {
            // For example, name "m" and key "a.js" are stored under format("m/a.js").
            String fullPath = ScriptPathFormat.format(name + '/' + item.getKey());
            ScriptInfo si = new ScriptInfo(item.getValue());
            this.scriptMap.put(fullPath, si);
        }
    }

    /**
     * 加载
     *
     * @param fullPath 完整路径
     * @return 脚本信息
     */
    public ScriptInfo load(String fullPath) {
        // The raw key is tried first, and the formatted retry covers callers that pass an
        // unformatted path.
        ScriptInfo si = scriptMap.get(fullPath);
        if (si == null) {
            // 使用格式化后的路径重试
            si = scriptMap.get(ScriptPathFormat.format(fullPath));
        }
        return si;
    }

    @Override
    public List<String> listTypes() {
        // Returns a copy of the full-path keys.
        return new ArrayList<>(scriptMap.keySet());
    }

    @Override
    public String tryLookupPath(String path) {
        Tuple<Integer, String> tp = tryLookupPaths(path);
        return tp == null ? null : tp.getValue();
    }

    @Override
    public Tuple<Integer, String> tryLookupPaths(String... paths) {
        int i = 0;
        for (String path : paths) {
            // Doubled slashes collapse before formatting, so "/x.js" in module "m" becomes
            // format("m/x.js"). The returned key works directly with load.
            path = ScriptPathFormat.format((this.name + '/' + path).replace("//", "/"));
            if (scriptMap.containsKey(path)) {
                return new Tuple<>(i, path);
            }
            i++;
        }
        return null;
    }

    @Override
    public String getScriptPath(String lookupPath) {
        return lookupPath;
    }

    @Override
    public final String getName() {
        return name;
    }

    /**
     * 设置名称
     *
     * @param name 模块名称
     */
    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String getVersion() {
        return DEFAULT_VERSION;
    }

    @Override
    public void setScriptRootPath(String scriptRootPath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDevMode() {
        // Always true, so this module ranks with the dev modules and takes part in the file
        // system's dev-module scan.
        return true;
    }

    @Override
    public void setDevMode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return this.name + scriptMap.keySet();
    }
}
