/*
 * Declares an empty interface with no members at all.
 */
package kd.sdk.kingscript.engine.inherit;

public interface DummyInterface {
}
