/*
 * Parks an interop exception in the current script context so that ScriptException.wrap can add it
 * to the reported message, and lets it be taken back out. cat records only when an engine is
 * current and its options enable catching interop exceptions. It stores the target of an
 * InvocationTargetException, or, when there is no cause, a new ScriptException whose text is the
 * message plus " @" and the executing statement. consume removes and returns the stored exception,
 * or null when none is stored or no context exists.
 */
package kd.sdk.kingscript.exception;

import java.lang.reflect.InvocationTargetException;

import kd.sdk.kingscript.engine.KingScriptContext;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;

/**
 * 内部异常捕获
 */
@SuppressWarnings("unused")
public final class InternalExceptionCat {
    public static void cat(String message, Throwable cause) {
        if (message == null && cause == null) {
            // Nothing to record when both message and cause are absent.
            return;
        }
        final KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
        if (engine != null && engine.getOptions().isCatInteropException()) {
            final KingScriptContext ctx = KingScriptContext.get();
            String error = ctx.getExecutionStatement();
            if (message == null) {
                message = cause.getMessage();
            }
            if (error == null) {
                error = message;
            } else {
                // For example, message "bad arg" with statement "foo()" gives "bad arg @foo()";
                // this text is used only when no cause remains.
                error = message + " @" + error;
            }
            if (cause instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) cause).getTargetException();
            }
            if (cause == null) {
                cause = new ScriptException(error);
            }

            // A later cat overwrites an earlier exception that has not yet been consumed.
            ctx.setRuntimeAttr("InternalException", cause);
        }
    }

    public static Throwable consume() {
        final KingScriptContext ctx = KingScriptContext.get();
        return ctx == null ? null : (Throwable) ctx.removeRuntimeAttr("InternalException");
    }
}
