/*
 * An AutoCloseable lock handle whose close is redeclared without a checked exception, so
 * try-with-resources needs no catch.
 */
package kd.sdk.kingscript.debug.dlock;

/**
 * 分布式锁
 */
public interface DLocker extends AutoCloseable {

    @Override
    void close();

}
