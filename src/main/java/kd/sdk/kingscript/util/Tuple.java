/*
 * Mutable pair of a key and a value, either of which may be null. toString prints them as "(key,
 * value)", for example "(a, 1)".
 */
package kd.sdk.kingscript.util;

/**
 * 二元组
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class Tuple<K, V> {

    private K key;
    private V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
