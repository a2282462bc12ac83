package kd.sdk.kingscript.log;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SLF4JOutputStream extends GraalJSScriptEngine.DelegatingOutputStream {
    protected final Logger logger = LoggerFactory.getLogger(Logs.KINGSCRIPT_LOG_NAME);

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if(len > 0 && b[off+len-1] == '\n') {
            //去掉最后一个换行符
            len--;
        }
        log(new String(b, off, len));
    }

    protected abstract void log(String msg);
}
