package kd.sdk.kingscript.debug.cache.expiring;

/**
 * 高速缓存移除侦听器，已删除元素的通知机制。
 */
public interface RemovalListener<K, V> {
    /**
     * 当一个元素被移除时被调用
     *
     * @param key  已删除元素的键
     * @param value  已删除元素的值
     * @param removalCause   移除的原因
     */
    void onRemoval(K key, V value, RemovalCause removalCause);
}
