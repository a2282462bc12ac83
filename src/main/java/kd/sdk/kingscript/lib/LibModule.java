package kd.sdk.kingscript.lib;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.kingscript.util.Tuple;

/**
 * 库模块
 */
@SdkScriptBound("@cosmic/bos-script/reflect/Engine")
public interface LibModule {
    /**
     * 编译模块
     */
    String COMPILE_MODULE = "";

    /**
     * 默认版本
     */
    String DEFAULT_VERSION = "1.0.0";

    /**
     * 创建库模块（存储接入）
     *
     * @param storePath 存储路径
     * @return 库模块
     */
    static LibModule ofStore(String storePath) {
        // Only the path is given here; LibFileSystem later sets the script store and parses
        // dependencies.
        return new LibModuleOfStore(storePath);
    }

    /**
     * 创建库模块（内存接入）
     *
     * @param name      模块名称
     * @param scriptMap 脚本映射表
     * @return 库模块
     */
    static LibModule ofMemory(String name, Map<String, String> scriptMap) {
        // The scripts are copied at construction under formatted "name/key" keys, so later changes
        // to the given map are not seen. Memory modules are always in dev mode.
        return new LibModuleOfMemory(name, scriptMap);
    }

    /**
     * 创建库模块（资源接入）
     *
     * @param name             模块名称
     * @param resourceRootPath 资源根路径
     * @return 库模块
     */
    static LibModule ofResource(String name, String resourceRootPath) {
        // Scripts are read lazily from the classpath below the root path and cached on first
        // success.
        return new LibModuleOfResource(name, resourceRootPath);
    }

    /**
     * 获取模块名称
     *
     * @return 名称
     */
    String getName();

    /**
     * 设置名称
     *
     * @param name 名称
     */
    void setName(String name);

    /**
     * 设置脚本根路径
     *
     * @param scriptRootPath 脚本根路径
     */
    void setScriptRootPath(String scriptRootPath);

    /**
     * 是否开发模式
     *
     * @return true / false
     */
    boolean isDevMode();

    /**
     * 设置开发模式
     */
    void setDevMode();

    /**
     * 获取版本
     *
     * @return 版本
     */
    String getVersion();

    /**
     * 尝试查找路径
     *
     * @param path 路径
     * @return 路径
     */
    String tryLookupPath(String path);

    /**
     * 尝试查找多个路径
     *
     * @param paths 多个路径
     * @return 查询元组
     */
    Tuple<Integer, String> tryLookupPaths(String... paths);

    /**
     * 获取脚本路径
     *
     * @param scriptPath 脚本路径
     * @return 脚本路径
     */
    String getScriptPath(String scriptPath);

    /**
     * 获取模块类型
     *
     * @return 模块类型
     */
    default String[] getModuleTypes() {
        // The array is sized exactly to the list.
        List<String> list = listTypes();
        return list.toArray(new String[list.size()]);
    }

    /**
     * 列表类型
     *
     * @return 类型
     */
    List<String> listTypes();

}
