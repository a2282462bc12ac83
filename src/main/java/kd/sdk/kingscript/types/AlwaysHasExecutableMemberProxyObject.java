/*
 * Singleton ProxyObject that reports every key as present and answers each getMember with a new
 * executable that ignores its arguments and returns null. Its key list is empty, so enumeration
 * finds nothing even though hasMember is always true, and putMember discards writes.
 */
package kd.sdk.kingscript.types;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * 任意key值均提供可执行（可调用，无具体语义）的proxy对象
 *
 */
public final class AlwaysHasExecutableMemberProxyObject implements ProxyObject {

    private static final String[] keys = new String[0];

    public static final AlwaysHasExecutableMemberProxyObject INSTANCE = new AlwaysHasExecutableMemberProxyObject();

    private AlwaysHasExecutableMemberProxyObject() {
    }

    @Override
    public Object getMember(String key) {
        return (ScriptExecutable) arguments -> null;
    }

    @Override
    public Object getMemberKeys() {
        return keys;
    }

    @Override
    public boolean hasMember(String key) {
        return true;
    }

    @Override
    public void putMember(String key, Value value) {
    }

}
