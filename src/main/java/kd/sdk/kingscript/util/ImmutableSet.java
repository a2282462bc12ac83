/*
 * Builds read-only sets that keep the order in which the arguments are given.
 */
package kd.sdk.kingscript.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImmutableSet {

    /**
     * 构建一个不可变的Set，保持参数顺序
     * <p>
     * 具有类似ImmutableSet.of()的语义
     *
     * @param values 可变参数的Set集合
     * @return 构建的不可变Set
     */
    public static <T> Set<T> of(T... values) {
        // LinkedHashSet drops later duplicates and keeps the first occurrence, so of("b", "a",
        // "b") gives [b, a].
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }
}
