/*
 * Script-visible iterable whose getIterator narrows the proxy contract to ScriptIterator; from
 * adapts a Java Iterable by calling its iterator() afresh on each getIterator call.
 */
package kd.sdk.kingscript.types;

import org.graalvm.polyglot.proxy.ProxyIterable;

/**
 * 可迭代的对象，如js中的String、Array、arguments等
 *
 * @param <T> 元素类型
 */
public interface ScriptIterable<T> extends ProxyIterable {
    @Override
    ScriptIterator<T> getIterator();

    static <T> ScriptIterable<T> from(Iterable<T> iterable) {
        return () -> ScriptIterator.from(iterable.iterator());
    }
}
