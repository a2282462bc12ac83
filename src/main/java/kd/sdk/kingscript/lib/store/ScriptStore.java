/*
 * Abstracts reading scripts by path. create() returns an implementation that treats each path as a
 * local file and reads it as UTF-8.
 */
package kd.sdk.kingscript.lib.store;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ScriptInfo;
import kd.sdk.kingscript.util.FileUtil;

/**
 * 脚本存储
 */
public interface ScriptStore {

    /**
     * 创建本地文件存储：路径即文件路径，按UTF-8读取
     *
     * @return 脚本存储
     */
    static ScriptStore create() {
        return new ScriptStore() {
            @Override
            public ScriptInfo load(String path) {
                File file = new File(path);
                // A missing path or a directory gives null instead of an exception; only read
                // errors throw.
                if (!file.isFile()) {
                    return null;
                }
                try {
                    return new ScriptInfo(FileUtil.readString(file.toPath()));
                } catch (IOException e) {
                    throw new ScriptException("Load script failed: " + path, e);
                }
            }

            @Override
            public boolean exists(String path) {
                return new File(path).isFile();
            }

            @Override
            public boolean isFileStore() {
                return true;
            }
        };
    }

    /**
     * 加载脚本
     *
     * @param path 路径
     * @return 脚本信息，不存在时返回null
     */
    ScriptInfo load(String path);

    boolean exists(String path);

    /**
     * @param paths 多个路径
     * @return 第一个存在的路径的下标，都不存在时返回-1
     */
    default int exists(String... paths) {
        // Paths are checked in order and the loop stops at the first hit, so earlier paths take
        // priority. An empty array returns -1.
        for (int i = 0; i < paths.length; i++) {
            if (exists(paths[i])) {
                return i;
            }
        }
        return -1;
    }

    boolean isFileStore();

    /**
     * 列出模块的类型声明
     *
     * @param modules 模块名称
     * @return 模块名称 -> 类型声明路径
     */
    default Map<String, List<String>> listModuleTypes(String... modules) {
        // Stores without type declarations return a new empty map that keeps insertion order.
        return new java.util.LinkedHashMap<>();
    }
}
