/*
 * Contract for a script version store keyed by script path. ScriptVersionManager builds the class
 * named by CONFIG_SCRIPT_VERSION_STORE through its no-argument constructor, or uses the in-memory
 * store.
 */
package kd.sdk.kingscript.lib.version;

import kd.sdk.kingscript.config.ConfigurableItem;

public interface ScriptVersionStore {
    @ConfigurableItem(desc = "配置脚本版本存储类，实现ScriptVersionStore接口")
    String CONFIG_SCRIPT_VERSION_STORE = "kingscript.script.version.store";

    /**
     * 设置脚本版本号。
     *
     * @param scriptPath 脚本路径
     * @param version    脚本版本号
     */
    void setVersion(String scriptPath, String version);

    /**
     * 获取脚本版本号
     */
    String getVersion(String scriptPath);

    /**
     * 清除脚本版本号。
     */
    void clearVersion(String scriptPath);
}
