package kd.sdk.kingscript.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * 库模块别名
 */
public final class LibModuleAlias {
    private static final Map<String, String> aliasMap = new HashMap<>();

    static {
        aliasMap.put("bos-internal-jdk", "$");
        aliasMap.put("bos-core", "$");
    }

    /**
     * 获取别名
     *
     * @param moduleName 模块名称
     * @return 别名
     */
    public static String getAlias(String moduleName) {
        if (moduleName.contains("-internal-")) {
            return "$";
        }
        return aliasMap.get(moduleName);
    }
}
