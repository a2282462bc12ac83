/*
 * Callback with no arguments and no result, usable as a lambda.
 */
package kd.sdk.kingscript.util;

@FunctionalInterface
public interface Call {

    /**
     * 执行回调
     */
    void call();
}
