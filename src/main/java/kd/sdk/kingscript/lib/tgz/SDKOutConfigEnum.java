/*
 * Names the manifest files produced with SDK output, each constant pairing a properties file name
 * with a readable description. TgzVisit compares extracted file names against
 * ALL_JAVA_CLASS_CONFIG.configName to send that entry to its own hook instead of the default copy.
 */
package kd.sdk.kingscript.lib.tgz;

/**
 * SDK生成时的配置文件
 */
public enum SDKOutConfigEnum {
    ALL_JAVA_CLASS_CONFIG("all_java_class_config.properties", "Java class manifest"),
    SDK_JAVA_CLASS_CONFIG("sdk_java_class_config.properties", "SDK annotated class manifest"),
    DECLARE_TS_TYPE_CONFIG("declare_ts_type_config.properties", "TypeScript declaration manifest"),
    EXPORT_TS_TYPE_CONFIG("export_ts_type_config.properties", "TypeScript export manifest"),
    AUTO_REPLACE_ANY_CONFIG("auto_replace_any_config.properties", "Non-JDK classes converted to any manifest"),
    AUTO_REPLACE_ANY_JDK_CONFIG("auto_replace_any_jdk_config.properties", "JDK classes converted to any manifest"),
    DEPE_CONFIG("dependencies_config.properties", "Dependency manifest");

    /**
     * Compared for equality with the bare file name of an extracted entry, so it must hold only a
     * file name with no directory part.
     */
    public String configName;
    public String configDesc;

    SDKOutConfigEnum(String configName, String configDesc) {
        this.configName = configName;
        this.configDesc = configDesc;
    }

}
