/*
 * Capitalizes the first character of a name, so "value" becomes "Value"; null and empty names come
 * back unchanged.
 */
package kd.sdk.kingscript.util;

/**
 * Bean工具
 */
public final class BeanUtil {

    private BeanUtil() {
    }

    /**
     * 首字母大写
     */
    public static String firstLetterUpperCase(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
