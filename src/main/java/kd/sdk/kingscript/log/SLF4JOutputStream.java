/*
 * Turns bytes written to an OutputStream into log messages, one per line. Bytes collect in a
 * buffer until '\n', then the buffered line is decoded as UTF-8 and passed to log. Bytes after the
 * last newline stay buffered until another newline arrives.
 */
package kd.sdk.kingscript.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SLF4JOutputStream extends OutputStream {
    protected final Logger logger = LoggerFactory.getLogger(Logs.KINGSCRIPT_LOG_NAME);
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    @Override
    public synchronized void write(int b) throws IOException {
        if (b == '\n') {
            //去掉最后一个换行符
            log(line.toString(StandardCharsets.UTF_8));
            line.reset();
        } else {
            line.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            // Routing each byte through write(int) keeps newline splitting in one place; the
            // monitor is reentrant, so the nested synchronized call does not block.
            write(b[i]);
        }
    }

    protected abstract void log(String msg);
}
