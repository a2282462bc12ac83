/*
 * Holds the script namespace name and the class-name rules that mark classes as built-in, so they
 * are left out of wrapper processing.
 */
package kd.sdk.kingscript.tool;

public final class EngineConfigForGen {
    public static final String SDK_REPLACED_TYPE_NAMESPACE = "kk";

    //跳过的内置类型范围
    private static final String ignore_graaljs_types = "org.graalvm.";

    private static final String ignore_kingscript_types = "kd.sdk.kingscript.";
    private static final String ignore_package_types_wrapper = "kd.sdk.kingscript.types.wrapper";
    private static final String ignore_package_types_wrapper_prefix = "kd.sdk.kingscript.types.wrapper.";
    private static final String ignore_package_types_builtins = "kd.sdk.kingscript.types.builtins";
    private static final String ignore_package_types_builtins_prefix = "kd.sdk.kingscript.types.builtins.";

    /**
     * 是否跳过内置类型
     */
    public static boolean skipInnerWrapper(Class<?> cls) {
        // Only the package name is tested, so every class in a skipped package is skipped.
        return skipInnerWrapper(cls.getPackage().getName());
    }

    /**
     * Accepts either a class name or a package name by testing prefixes and exact matches. For
     * example, "org.graalvm.polyglot" and "kd.sdk.kingscript.types.wrapper" return true, while
     * "kd.sdk.other" returns false.
     */
    public static boolean skipInnerWrapper(String classOrPackageName) {
        return classOrPackageName.startsWith(ignore_kingscript_types)
                || classOrPackageName.startsWith(ignore_graaljs_types)
                || classOrPackageName.equals(ignore_package_types_wrapper)
                || classOrPackageName.equals(ignore_package_types_builtins)
                || classOrPackageName.startsWith(ignore_package_types_wrapper_prefix)
                || classOrPackageName.startsWith(ignore_package_types_builtins_prefix)
                ;
    }


}
