/*
 * Callback receiving two fixed arguments, one value and trailing variable arguments.
 */
package kd.sdk.kingscript.types.adapter;

public interface ForEachAnyFunction<T1, T2, T3> {
    void forEach(T1 fixArg, T2 fixArg2, T3 value, Object... vars);
}
