/*
 * Per-entry callback receiving a map key, its value and a context object.
 */
package kd.sdk.kingscript.types.adapter;

public interface ForEachMapFunction<K, V> {
    void forEach(K key, V value, Object context);
}
