package kd.sdk.kingscript.types;

/**
 * 类型配置层级
 *
 */
public enum TypeConfigLevel {
    /**
     * 引擎
     */
    ENGINE,
    /**
     * BOS平台
     */
    BOS,
    /**
     * 业务平台
     */
    BIZ,
    /**
     * 用户自定义配置
     */
    CUS
}
