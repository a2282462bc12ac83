/*
 * Wraps a GraalVM polyglot Value and forwards each ScriptValue call to it. Calls convert outgoing
 * arguments through Types.java2js and rewrap results, turning any Throwable into a
 * ScriptException; asJavaObject and asArray convert back through Types.js2java, while toMap,
 * getMemberKeys and as hand back the polyglot results unconverted.
 */
package kd.sdk.kingscript.types;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.exception.ScriptException;

import org.graalvm.polyglot.Value;

/**
 * kingscript脚本对象，是一个协助调用js值的包装器程序
 *
 */
public final class ScriptValueImpl implements ScriptValue {

    /**
     * Null in gives null out, so getMember yields null instead of a wrapper around nothing.
     */
    public static ScriptValue create(Value value) {
        return value == null ? null : new ScriptValueImpl(value);
    }

    private static final Object[] EMPTY_ARGS = new Object[0];

    private final Value jsValue;

    private ScriptValueImpl(Value jsValue) {
        this.jsValue = jsValue;
    }

    /**
     * 获得内部对应的js值对象
     *
     * @return Value对象
     */
    public Object getJsValue() {
        return jsValue;
    }

    @Override
    public Map<String, Object> toMap() {
        Set<String> keys = jsValue.getMemberKeys();
        // Sized so all entries fit under HashMap's default 0.75 load factor without a resize;
        // values stay raw polyglot Values.
        Map<String, Object> map = new HashMap<>((int) (keys.size() / 0.75));
        for (String key : keys) {
            map.put(key, jsValue.getMember(key));
        }
        return map;
    }

    @Override
    public ScriptValue getMember(String identifier) {
        return ScriptValueImpl.create(jsValue.getMember(identifier));
    }

    @Override
    public boolean hasMembers() {
        return jsValue.hasMembers();
    }

    @Override
    public Set<String> getMemberKeys() {
        return jsValue.getMemberKeys();
    }

    @Override
    public boolean hasMember(String identifier) {
        return jsValue.hasMember(identifier);
    }

    @Override
    public void putMember(String identifier, Object value) {
        jsValue.putMember(identifier, value);
    }

    @Override
    public boolean removeMember(String identifier) {
        return jsValue.removeMember(identifier);
    }

    @Override
    public boolean canExecute() {
        return jsValue.canExecute();
    }

    @Override
    public ScriptValue execute(Object... arguments) {
        try {
            // Argument conversion runs inside the try, so a missing engine context on this thread
            // also surfaces as a ScriptException.
            return ScriptValueImpl.create(jsValue.execute(java2js(arguments)));
        } catch (Throwable e) {
            throw ScriptException.wrap(e);
        }
    }

    @Override
    public void executeVoid(Object... arguments) {
        try {
            jsValue.executeVoid(java2js(arguments));
        } catch (Throwable e) {
            throw ScriptException.wrap(e);
        }
    }

    private Object[] java2js(Object... arguments) {
        // A null varargs array, as from execute((Object[]) null), becomes no arguments.
        if (arguments == null) {
            return EMPTY_ARGS;
        }
        Object[] ret = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            ret[i] = Types.java2js(arguments[i]);
        }
        return ret;
    }

    @Override
    public <T> T as(Class<T> targetType) {
        return jsValue.as(targetType);
    }

    @Override
    public Object asJavaObject() {
        return Types.js2java(jsValue);
    }

    @Override
    public Object[] asArray() {
        // The polyglot array size is a long; the cast assumes it fits in an int.
        int n = (int) jsValue.getArraySize();
        Object[] ret = new Object[n];
        for (int i = 0; i < n; i++) {
            ret[i] = Types.js2java(jsValue.getArrayElement(i));
        }
        return ret;
    }

    @Override
    public boolean isBoolean() {
        return jsValue.isBoolean();
    }

    @Override
    public boolean asBoolean() {
        return jsValue.asBoolean();
    }
}
