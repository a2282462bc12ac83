/*
 * Base runtime exception for script errors, together with static logic that turns anything a
 * script call threw into one. wrap unwraps reflection wrappers, builds messages from JS error
 * objects, and replaces timeout interruptions with the stored timeout message. It throws guest
 * polyglot errors, source-mapped when possible, and unwraps host exceptions to their Java
 * original, appending any interop exception parked by InternalExceptionCat. Some paths throw
 * instead of returning. Instances can also be chained without locks through the next field.
 */
package kd.sdk.kingscript.exception;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.DynamicObjectLibrary;
import com.oracle.truffle.js.runtime.JSException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.monitor.timeout.TimeoutChecker;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

import org.apache.commons.lang3.StringUtils;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.SourceSection;

public class ScriptException extends RuntimeException {
    /**
     * Hands back the original when wrap produced a wrapper around a RuntimeException; for example
     * an IllegalStateException comes back as itself, while an IOException comes back wrapped in a
     * ScriptException. Exceptions thrown by wrap pass straight through.
     */
    public static RuntimeException asRuntime(Throwable e) {
        final ScriptException se = wrap(e);
        if (se.getCause() instanceof RuntimeException) {
            return (RuntimeException) se.getCause();
        }
        return se;
    }

    public static ScriptException wrap(Throwable e) {
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        if (e instanceof ScriptException) {
            return (ScriptException) e;
        }
        if (e instanceof JSException) {
            final DynamicObject errorObject = ((JSException) e).getErrorObject();
            if (errorObject != null) {
                final DynamicObjectLibrary lib = DynamicObjectLibrary.getUncached();
                // The defaults fill in missing properties; for example message "x" with no code
                // gives "Error Code: <Error>, Error Message: x".
                Object dynamicMessage = lib.getOrDefault(errorObject, "message", "No message");
                Object dynamicCode = lib.getOrDefault(errorObject, "code", "Error");
                if (dynamicMessage != null) {
                    return new ScriptException("Error Code: <" + dynamicCode.toString() + ">, Error Message: " + dynamicMessage.toString());
                }
            }

            // Without an error object the JSException is kept as the cause.
            return new ScriptException(e.getMessage(), e);
        }

        // May throw a ScriptException with the stored timeout message instead of returning.
        checkTimeoutException(e);

        if (e instanceof PolyglotException) {
            // Guest errors always leave wrap by throwing; only host exceptions continue, replaced
            // by the host exception they carry.
            if (!((PolyglotException) e).isHostException()) {
                if (((PolyglotException) e).getGuestObject() != null) {
                    // Throws a ScriptException whose message points into the original script when
                    // a source map is available; otherwise control falls through to the throw
                    // below.
                    detailPolyglotException((PolyglotException) e);
                }

                // If processing does not occur, throw the exception directly.
                throw new ScriptException(e.getMessage(), e);
            }
            e = ((PolyglotException) e).asHostException();
        }

        if (e instanceof javax.script.ScriptException && e.getCause() != null && e.getCause() instanceof PolyglotException) {
            // The unwrapped polyglot exception is not sent back through the polyglot branch above.
            e = e.getCause();
        }

        // Consuming removes the parked exception, so it is reported only once; messages "A" and
        // "B" combine as "A / B".
        final Throwable interopException = InternalExceptionCat.consume();
        if (interopException != null) {
            throw new ScriptException(e.getMessage() + " / " + interopException.getMessage(), e);
        }

        // HostException is matched by name because its class is package-private; its cause is
        // preferred, otherwise its original is read reflectively.
        if (e.getClass().getName().equals("com.oracle.truffle.host.HostException")) {
            if (e.getCause() != null) {
                e = e.getCause();
            } else {
                e = hostExceptionOriginal(e);
            }
        }

        if (e instanceof ScriptException) {
            return (ScriptException) e;
        }
        return new ScriptException(e);
    }

    /**
     * HostException.getOriginal() (Truffle's HostException is package-private)
     */
    private static Throwable hostExceptionOriginal(Throwable hostException) {
        try {
            java.lang.reflect.Method getOriginal = hostException.getClass().getDeclaredMethod("getOriginal");
            getOriginal.setAccessible(true);
            return (Throwable) getOriginal.invoke(hostException);
        } catch (ReflectiveOperationException ex) {
            // Falls back to the HostException itself when getOriginal cannot be found or invoked.
            return hostException;
        }
    }

    /**
     * Returns false when no engine is current, the guest has no location, no path resolves, or
     * reading fails. Returns true when a path resolves but the file has no source map. When a
     * source map exists it throws a ScriptException that points at the original script.
     */
    private static boolean detailPolyglotException(final PolyglotException e) {
        final KingScriptEngineImpl engine = KingScriptEngineImpl.getCurrentEngineImpl();
        if (engine == null) {
            return false;
        }
        final LibFileSystem libFileSystem = engine.getLibFileSystem();
        try {
            SourceSection sourceLocationFromGust = e.getGuestObject().getSourceLocation();
            if (sourceLocationFromGust == null) {
                return false;
            }
            // evalPath的Source以脚本路径为URI；eval内容的Source没有路径
            org.graalvm.polyglot.Source source = sourceLocationFromGust.getSource();
            String path = source.getPath() != null ? source.getPath() : source.getURI().getPath();
            if (path == null) {
                return false;
            }
            // Opens the script through the library file system; an IOException lands in the silent
            // catch below.
            final ByteSeekableByteChannel bc = libFileSystem.newByteChannel(path);
            SourceMap sourceMap = bc.getSourceMap();
            if (sourceMap != null) {
                SourceSection targetLocation = e.getSourceLocation();
                // SourceMap的行列从0开始，SourceSection的从1开始
                SourceMap.Location sourceLocation = sourceMap.getSourceLocation(
                        new SourceMap.Location(targetLocation.getStartLine() - 1, targetLocation.getStartColumn() - 1));

                String errorMessage = generateErrorMessage(bc.getOriginalScript(),
                        sourceLocation.getLineNumber() + 1, sourceLocation.getColumnNumber() + 1, e.getMessage());
                throw new ScriptException(errorMessage, e);
            }
            return true;
        } catch (IOException ex) {
            // 静默处理
            return false;
        }
    }

    private static String generateErrorMessage(String sourceCode, int errorLine, int errorColumn, String errorDescription) throws IOException {
        List<String> lines = readLinesFromString(sourceCode);

        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("Error Message: ").append(errorDescription).append(" (").append(errorLine).append(":").append(errorColumn).append(")\n\n");

        // 输出错误行前后各两行
        int contextLines = 2;
        int startLine = Math.max(0, errorLine - contextLines - 1);
        int endLine = Math.min(lines.size(), errorLine + contextLines);

        for (int i = startLine; i < endLine; i++) {
            if (i == errorLine - 1) {
                errorMessage.append("> ");
            } else {
                errorMessage.append("  ");
            }

            errorMessage.append(i + 1).append(" | ").append(lines.get(i)).append("\n");

            if (i == errorLine - 1) {
                errorMessage.append("  ");
                // 对齐行号栏("n | ")，列号从1开始
                for (int j = 1; j < String.valueOf(errorLine).length() + 3 + errorColumn; j++) {
                    errorMessage.append(" ");
                }
                errorMessage.append("^\n");
            }
        }

        return errorMessage.toString();
    }

    private static List<String> readLinesFromString(String code) throws IOException {
        List<String> lines = new ArrayList<>();
        // BufferedReader splits on any line terminator, so a trailing terminator adds no empty
        // final line.
        try (BufferedReader reader = new BufferedReader(new StringReader(code))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Acts only on Truffle's interrupt with this exact message. A non-blank stored timeout message
     * is removed so that it is reported once, then thrown; in every other case it returns and wrap
     * carries on.
     */
    private static void checkTimeoutException(Throwable e) {
        if (!e.getClass().getName().equals("com.oracle.truffle.polyglot.PolyglotEngineImpl$InterruptExecution")) {
            return;
        }

        if (!"Execution got interrupted.".equals(e.getMessage())) {
            return;
        }

        KingScriptEngine engine = KingScriptEngine.getCurrent();
        if (engine == null) {
            return;
        }

        KingScriptEngineImpl engineImpl = engine.unwrap(KingScriptEngineImpl.class);
        if (engineImpl == null) {
            return;
        }
        Object timeoutMessage = engineImpl.getKingScriptContext().getRuntimeAttr(TimeoutChecker.TIMEOUT_MESSAGE_KEY);
        if (timeoutMessage != null && !StringUtils.isBlank(timeoutMessage.toString())) {
            engineImpl.getKingScriptContext().removeRuntimeAttr(TimeoutChecker.TIMEOUT_MESSAGE_KEY);
            throw new ScriptException(timeoutMessage.toString());
        }
    }

    /**
     * Next ScriptException in the chain, appended by {@code setNextException}.
     */
    private volatile ScriptException next;

    public ScriptException() {
    }

    /**
     * @param m the detail message.
     */
    public ScriptException(String m) {
        super(m);
    }

    /**
     * @param message the detail message.
     * @param cause   the object that was thrown.
     */
    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the object that was thrown.
     */
    public ScriptException(Throwable cause) {
        super(cause);
    }

    public ScriptException getNextException() {
        return next;
    }

    /**
     * Appends the given ScriptException to the end of the chain.
     *
     * @param ex the ScriptException object to be added to the end of the ScriptException chain.
     */
    public void setNextException(ScriptException ex) {
        // Walks to the tail and tries to set its null next. If another thread appended first, the
        // CAS fails and the loop continues from that thread's node.
        for (ScriptException current = this; ; ) {
            final ScriptException next = current.next;
            if (next != null) {
                current = next;
            } else if (nextUpdater.compareAndSet(current, null, ex)) {
                break;
            } else {
                current = current.next;
            }
        }
    }


    /**
     * newUpdater requires a volatile field named "next" of this type; renaming or retyping the
     * field makes class initialization fail.
     */
    private static final AtomicReferenceFieldUpdater<ScriptException, ScriptException> nextUpdater =
            AtomicReferenceFieldUpdater.newUpdater(ScriptException.class, ScriptException.class, "next");
}
