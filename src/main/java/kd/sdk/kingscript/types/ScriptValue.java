/*
 * Host-side view of a script value: member reads and writes, calls, and conversion to Java
 * objects, arrays and booleans; ScriptValueImpl implements it over a polyglot Value.
 */
package kd.sdk.kingscript.types;

import java.util.Map;
import java.util.Set;

public interface ScriptValue extends ScriptObject {
    Map<String, Object> toMap();

    ScriptValue getMember(String identifier);

    boolean hasMembers();

    Set<String> getMemberKeys();

    boolean hasMember(String identifier);

    void putMember(String identifier, Object value);

    boolean removeMember(String identifier);

    boolean canExecute();

    ScriptValue execute(Object... arguments);

    void executeVoid(Object... arguments);

    <T> T as(Class<T> targetType);

    Object asJavaObject();

    Object[] asArray();

    boolean isBoolean();

    boolean asBoolean();
}
