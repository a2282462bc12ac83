/*
 * Exposes one shared assertion object to scripts as the global Assert; each check that fails
 * throws AssertException with a message.
 */
package kd.sdk.kingscript.test;

import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.JSRealm;

import java.util.Objects;

import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.global.GlobalObject;

/**
 * 脚本中的断言对象(全局变量Assert，不可枚举)，断言失败时抛出AssertException
 */
public final class ScriptAssert {

    public static final String GLOBAL_NAME = "Assert";

    private static final ScriptAssert INSTANCE = new ScriptAssert();

    /**
     * 初始化断言对象，须在引擎enter之后调用
     */
    public static void setup(KingScriptEngineImpl engine) {
        // The realm comes from the current thread's JS context, not from the engine argument,
        // which is why setup needs the engine entered first.
        JSRealm realm = JavaScriptLanguage.getCurrentJSRealm();
        GlobalObject.putGlobalConstProperty(GLOBAL_NAME, realm.getEnv().asGuestValue(INSTANCE), realm);
    }

    private ScriptAssert() {
    }

    public void isTrue(boolean condition, String message) {
        if (!condition) {
            fail(message);
        }
    }

    public void equals(Object expected, Object actual, String message) {
        // Two numbers compare by double value, so an integer 1 from Java and 1.0 from a script
        // count as equal. Other values use Objects.equals, under which two nulls are equal.
        boolean same = (expected instanceof Number && actual instanceof Number)
                ? ((Number) expected).doubleValue() == ((Number) actual).doubleValue()
                : Objects.equals(expected, actual);
        if (!same) {
            // For example, equals(1, 2, "sum") fails with "sum: expected 1 but was 2", and with a
            // null message the prefix is left out.
            fail((message == null ? "" : message + ": ") + "expected " + expected + " but was " + actual);
        }
    }

    public void fail(String message) {
        // A null message is replaced with "assert failed".
        throw new AssertException(message == null ? "assert failed" : message);
    }
}
