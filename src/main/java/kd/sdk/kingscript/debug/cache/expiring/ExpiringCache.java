package kd.sdk.kingscript.debug.cache.expiring;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 定长缓存，时间到期后自动移除
 */
public interface ExpiringCache<K, V> extends AutoCloseable {
    /**
     * 创建本地过期缓存。
     * 
     * @param defaultTimeout 默认时长
     * @param timeUnit       时间单位
     */
    static <K, V> ExpiringCache<K, V> createLocal(long defaultTimeout, TimeUnit timeUnit) {
        // Each call starts its own daemon expiry thread, which runs until close() is called. The
        // default timeout is converted to milliseconds. It is used for set(key, value), and it
        // also caps how long that thread sleeps between sweeps. So with no entries, the thread
        // still wakes once per default period.
        return new LocalExpiringCache<>(defaultTimeout, timeUnit);
    }

    /**
     * 获取key对应的值;如果该值不存在或已过期，则返回null
     * 
     * @param key the key whose associated value is to be returned
     * @return the value to which the specified key is mapped, or null if this map
     *         contains no mapping for the key
     */
    V get(K key);

    /**
     * 创建key与值之间的映射;使用默认时长
     * 
     * @param key   the expiring entry key
     * @param value the expiring entry value
     */
    void set(K key, V value);

    /**
     * 创建key与值之间的映射，并指定过期时长
     * 
     * @param key      与值关联的密钥
     * @param value    key关联的值
     * @param duration 从现在起的过期时长
     * @param timeUnit 时间单位
     */
    void set(K key, V value, long duration, TimeUnit timeUnit);

    /**
     * 为已有映射重新设置过期时长
     * 
     * @param key      与值关联的密钥
     * @param duration 从现在起的过期时长
     * @param timeUnit 时间单位
     */
    void setTimeout(K key, long duration, TimeUnit timeUnit);

    /**
     * 立即删除与key相关联的映射
     * 
     * @param key
     *            the expiring entry key whose mapping is to be removed from the map
     * @return the previous value associated with the specified key, or null if
     *         there was no mapping for the key
     */
    V remove(K key);

    /**
     * 立即清除缓存。
     * 调用此方法后，缓存将为空并且可以重新使用。
     */
    void clear();

    /**
     * 当前缓存中数据的数目
     */
    int size();

    /**
     * 检查缓存中是否存在key
     */
    boolean containsKey(K key);

    /**
     * 获取当前所有的key
     */
    Set<K> keySet();

    /**
     * 检查指定key是否过期，过期则移除
     * 
     * @param key
     */
    void refresh(K key);

    /**
     * 检查所有key是否过期，过期则移除
     */
    void refreshAll();

    /**
     * 设置缓存移除的监听器
     * 
     * @param listener
     * @return 当前缓存
     */
    ExpiringCache<K, V> setRemovalListener(RemovalListener listener);

    /**
     * 关闭缓存，清除所有数据
     */
    void close();
}
