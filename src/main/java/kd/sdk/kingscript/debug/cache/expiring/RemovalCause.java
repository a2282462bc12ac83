package kd.sdk.kingscript.debug.cache.expiring;

/**
 * 从缓存中删除对象的原因
 */
public enum RemovalCause {
    /**
     * 显式删除
     */
    EXPLICIT,
    /**
     * 被新值替换
     */
    REPLACED,
    /**
     * 超过到期时间
     */
    EXPIRED;
}
