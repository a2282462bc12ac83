/*
 * Base class for LibModule implementations, holding a debug flag for subclasses.
 */
package kd.sdk.kingscript.lib;

public abstract class AbstractLibModule implements LibModule{
    protected boolean debug;
}
