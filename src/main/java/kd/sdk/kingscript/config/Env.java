/*
 * Reads two runtime switches from JVM system properties on each call, with nothing cached.
 * Production mode defaults to off and KingScript defaults to on.
 */
package kd.sdk.kingscript.config;

/**
 * 运行环境
 */
public final class Env {

    @ConfigurableItem(desc = "生产模式(脚本缓存始终有效)")
    public static final String CONFIG_PROD_MODE = "kingscript.prodMode";

    @ConfigurableItem(desc = "启用KingScript")
    public static final String CONFIG_KINGSCRIPT_ENABLE = "kingscript.enable";

    private Env() {
    }

    public static boolean isProdMode() {
        return Boolean.parseBoolean(System.getProperty(CONFIG_PROD_MODE, "false"));
    }

    public static boolean isKingScriptEnable() {
        // Any value other than a case-insensitive "true" switches KingScript off, because
        // Boolean.parseBoolean returns false for it.
        return Boolean.parseBoolean(System.getProperty(CONFIG_KINGSCRIPT_ENABLE, "true"));
    }

}
