/*
 * Functional interface; any zero-argument lambda or method reference returning void fits it.
 */
package kd.sdk.kingscript.types.function;

/**
 * 无参数、无返回值的回调
 *
 */
@FunctionalInterface
public interface Handler0 {

    void accept();

}
