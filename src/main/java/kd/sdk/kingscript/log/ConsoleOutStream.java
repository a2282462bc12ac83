/*
 * Sends each complete line written to it to the KingScript logger at info level.
 */
package kd.sdk.kingscript.log;

public class ConsoleOutStream extends SLF4JOutputStream {
    public static final ConsoleOutStream INSTANCE = new ConsoleOutStream();

    @Override
    protected void log(String msg) {
        logger.info(msg);
    }
}
