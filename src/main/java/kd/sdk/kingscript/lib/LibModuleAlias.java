/*
 * Maps a module name to an import alias. Names containing the internal Java-module marker, and the
 * JDK and SDK module names, get the Java import alias; any other name gets null.
 */
package kd.sdk.kingscript.lib;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptConst;

/**
 * 库模块别名
 */
public final class LibModuleAlias {
    private static final Map<String, String> aliasMap = new HashMap<>();

    static {
        aliasMap.put(KingScriptConst.MODULE_JDK, KingScriptConst.IMPORT_JAVA_MODULE_ALIAS);
        aliasMap.put(KingScriptConst.MODULE_SDK, KingScriptConst.IMPORT_JAVA_MODULE_ALIAS);
    }

    /**
     * 获取别名
     *
     * @param moduleName 模块名称
     * @return 别名
     */
    public static String getAlias(String moduleName) {
        if (moduleName.contains(KingScriptConst.IMPORT_JAVA_MODULE_INTERNAL_PART)) {
            return KingScriptConst.IMPORT_JAVA_MODULE_ALIAS;
        }
        return aliasMap.get(moduleName);
    }
}
