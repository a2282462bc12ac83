/*
 * Sends each complete line written to it to the KingScript logger at error level.
 */
package kd.sdk.kingscript.log;

public class ConsoleErrStream extends SLF4JOutputStream {
    public static final ConsoleErrStream INSTANCE = new ConsoleErrStream();

    @Override
    protected void log(String msg) {
        logger.error(msg);
    }
}
