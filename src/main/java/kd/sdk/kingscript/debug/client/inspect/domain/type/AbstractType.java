package kd.sdk.kingscript.debug.client.inspect.domain.type;

/**
 * Base class of inspector domain types.
 */
public abstract class AbstractType {
}
