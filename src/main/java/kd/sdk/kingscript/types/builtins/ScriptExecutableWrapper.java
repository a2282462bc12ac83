/*
 * Exposes a ScriptExecutable to the script engine as a callable proxy. Each call converts the
 * incoming polyglot Values into ScriptValue objects in the same order and returns whatever the
 * wrapped executable returns, while unwrap gives back the original.
 */
package kd.sdk.kingscript.types.builtins;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.types.ScriptExecutable;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.kingscript.types.ScriptValueImpl;
import kd.sdk.kingscript.types.wrapper.ScriptObjectWrapper;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

@SdkScriptWrapper(scriptName = "ScriptExecutableWrapper", javaType = ScriptExecutable.class)
public final class ScriptExecutableWrapper implements ProxyExecutable, ScriptObjectWrapper<ScriptExecutable> {

    private final ScriptExecutable executable;

    /**
     * Creates a new wrapper on every call; the constructor is private, so this is the only way to
     * get one.
     */
    public static ScriptExecutableWrapper sharedOf(ScriptExecutable executable) {
        return new ScriptExecutableWrapper(executable);
    }

    private ScriptExecutableWrapper(ScriptExecutable executable) {
        this.executable = executable;
    }

    @Override
    public Object execute(Value... arguments) {
        // Zero arguments produce an empty array rather than null.
        ScriptValue[] objects = new ScriptValue[arguments.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = ScriptValueImpl.create(arguments[i]);
        }
        return executable.execute(objects);
    }

    @Override
    public ScriptExecutable unwrap() {
        return executable;
    }
}
