package kd.sdk.kingscript.pool;

/**
 * 公共的KingScriptEnginePool名称。
 */
public enum CommonPoolNames {

    /**
     * Pool name used by get() and getDebug() when no name is given.
     */
    DEFAULT,

    /**
     * 云星空体系 - 插件场景。
     */
    COSMIC_PLUGIN,

    /**
     * 云星空体系 - kingflow场景。
     */
    COSMIC_KINGFLOW,

    /**
     * 云星空体系 - workflow场景。
     */
    COSMIC_WORKFLOW,

    /**
     * 云星空体系 - openapi场景。
     */
    COSMIC_OPENAPI,

}
