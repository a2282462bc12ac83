/*
 * Serves a library module's scripts from classpath resources, reading each one on first lookup and
 * caching it in the inherited script map. Both lookups and load go through doLoad, so a successful
 * lookup has already cached the script for a later load. Only resources that are found are cached;
 * a missing resource is read again on every lookup.
 */
package kd.sdk.kingscript.lib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import kd.sdk.kingscript.util.Tuple;

/**
 * 资源库模块(resource)
 */
public class LibModuleOfResource extends LibModuleOfMemory {
    private final String resourceRootPath;

    public LibModuleOfResource(String name) {
        this(name, null);
    }

    /**
     * 初始化库模块(资源)
     *
     * @param name             名称
     * @param resourceRootPath 资源根路径
     */
    public LibModuleOfResource(String name, String resourceRootPath) {
        super(name, Collections.emptyMap());
        // The root is normalized to a leading slash and no trailing slash, so "scripts/lib/"
        // becomes "/scripts/lib". A null or empty root becomes an empty string.
        if (resourceRootPath == null) {
            resourceRootPath = "";
        } else {
            if (!resourceRootPath.isEmpty()) {
                if (!resourceRootPath.startsWith("/")) {
                    resourceRootPath = '/' + resourceRootPath;
                }
                while (resourceRootPath.endsWith("/")) {
                    resourceRootPath = resourceRootPath.substring(0, resourceRootPath.length() - 1);
                }
            }
        }
        this.resourceRootPath = resourceRootPath;
    }

    /**
     * 加载
     *
     * @param fullPath 完整路径
     * @return 脚本信息
     */
    @Override
    public ScriptInfo load(String fullPath) {
        ScriptInfo si = scriptMap.get(fullPath);
        if (si != null) {
            return si;
        }
        // Only paths under this module's name are handled. The rest is expanded into candidates by
        // ScriptPaths.tryPaths, and the first candidate that loads is returned.
        if (fullPath.startsWith(this.name + '/')) {
            String[] tryPaths = ScriptPaths.tryPaths(fullPath.substring(name.length() + 1), debug);
            Tuple<Integer, String> tp = tryLookupPaths(tryPaths);
            if (tp != null) {
                return doLoad(this.name + '/' + tryPaths[tp.getKey()]);
            }
        }
        return null;
    }

    /**
     * 开始加载
     *
     * @param fullPath 完整路径
     * @return 脚本信息
     */
    private ScriptInfo doLoad(String fullPath) {
        ScriptInfo si = scriptMap.get(fullPath);
        if (si == null) {
            if (fullPath.startsWith(this.name + '/')) {
                // For example, name "m", root "/scripts" and full path "m/a.js" give
                // "/scripts/a.js". The result always starts with '/', so getResourceAsStream
                // resolves it from the classpath root.
                String relPath = resourceRootPath + fullPath.substring(name.length());
                try {
                    try (InputStream is = getClass().getResourceAsStream(relPath)) {
                        if (is != null) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
                            byte[] buf = new byte[4096];
                            int len = 0;
                            while ((len = is.read(buf)) != -1) {
                                bos.write(buf, 0, len);
                            }
                            // The resource is decoded as UTF-8 and cached only when the stream
                            // exists.
                            String script = bos.toString("UTF-8");
                            si = new ScriptInfo(script);
                            scriptMap.put(fullPath, si);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return si;
    }

    @Override
    public Tuple<Integer, String> tryLookupPaths(String... paths) {
        int i = 0;
        for (String path : paths) {
            // Unlike the parent class, keys here are raw "name/path" strings without formatting,
            // which matches the raw get in load.
            path = this.name + '/' + path;
            if (scriptMap.containsKey(path)) {
                return new Tuple<>(i, path);
            } else if (doLoad(path) != null) {
                return new Tuple<>(i, path);
            }
            i++;
        }
        return null;
    }

}
