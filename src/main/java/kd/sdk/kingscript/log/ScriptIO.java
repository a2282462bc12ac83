/*
 * Holds the process-wide output and error streams for scripts, by default the console streams that
 * forward lines to the logger; the setters replace them for every later getOut or getErr caller.
 */
package kd.sdk.kingscript.log;

import java.io.OutputStream;

import kd.sdk.kingscript.config.ConfigurableItem;

@ConfigurableItem(desc = "IO")
public final class ScriptIO {
    public static final String TRUFFLE_LOGGER_LEVEL = "WARNING";
    private static OutputStream out = ConsoleOutStream.INSTANCE;
    private static OutputStream err = ConsoleErrStream.INSTANCE;

    public static OutputStream getOut() {
        return out;
    }

    public static OutputStream getErr() {
        return err;
    }

    public static void setOut(OutputStream out) {
        ScriptIO.out = out;
    }

    public static void setErr(OutputStream err) {
        ScriptIO.err = err;
    }

}
