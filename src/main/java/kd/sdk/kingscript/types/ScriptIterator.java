/*
 * Lets scripts iterate a Java Iterator: from adapts it to polyglot ProxyIterator calls by
 * forwarding hasNext and getNext.
 */
package kd.sdk.kingscript.types;

import java.util.Iterator;

import org.graalvm.polyglot.proxy.ProxyIterator;

/**
 * 迭代器
 *
 * @param <T> 元素类型
 */
public interface ScriptIterator<T> extends ProxyIterator {

    static <T> ScriptIterator<T> from(Iterator<T> iterator) {
        return new ScriptIterator<T>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object getNext() {
                // next is called directly, so once the iterator is exhausted its own exception
                // propagates.
                return iterator.next();
            }
        };
    }
}
