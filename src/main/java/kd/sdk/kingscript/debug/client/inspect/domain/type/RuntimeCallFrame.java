/*
 * Carries one untyped value for an inspector message; the value can be any object, including null.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.type;

/**
 * Runtime.CallArgument: {"value": ...}
 */
public class RuntimeCallFrame extends AbstractType {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
