/*
 * Per-element callback receiving the element, its zero-based index and a context object.
 */
package kd.sdk.kingscript.types.adapter;

public interface ForEachCollectionFunction<E> {
    void forEach(E element, int index, Object context);
}
