/*
 * A read-only, forward-only channel over the UTF-8 bytes of a compiled script. It also carries the
 * original source, the source map, the three path forms, the version and the ScriptInfo, for use
 * by the file system and its callers. Instances live in the file system's cache. copy() gives a
 * reader a fresh stream over the same text while sharing every other field. Seeking, writing and
 * truncating throw UnsupportedOperationException.
 */
package kd.sdk.kingscript.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

/**
 * Abstraction of script js codes which reads byte by byte
 */
public class ByteSeekableByteChannel implements SeekableByteChannel{
    /**
     * A placeholder whose isOpen is always true and whose close does nothing. getCompiledScript
     * returns null, although its stream is built over the empty string.
     */
    public static final ByteSeekableByteChannel EMPTY = new ByteSeekableByteChannel("", "", "", "", "", null, "", null) {
        @Override
        public boolean isOpen() {
            return true;
        }
        @Override
        public void close() throws IOException {
        }
        @Override
        public String getCompiledScript() {
            return null;
        }
    };
    /**
     * The length in UTF-8 bytes, not characters; for example, "é" counts as 2.
     */
    private int size;
    private ReadableByteChannel channel;
    private String scriptPath;
    private String formattedScriptPath;
    private String lookupPath;
    private String originalScript;
    private String compiledScript;
    private SourceMap sourceMap;
    private String version;
    private ScriptInfo scriptInfo;
    /**
     * Each string field is kept as passed. A null compiledScript throws a NullPointerException at
     * getBytes, and an encoding failure is rethrown as a ScriptException.
     */
    public ByteSeekableByteChannel(String scriptPath, String formattedScriptPath, String lookupPath, String originalScript, String compiledScript, SourceMap sourceMap, String version, ScriptInfo scriptInfo) {
        this.scriptPath = scriptPath;
        this.formattedScriptPath = formattedScriptPath;
        this.lookupPath = lookupPath;
        this.originalScript = originalScript;
        this.compiledScript = compiledScript;
        this.sourceMap = sourceMap;
        this.version = version;
        this.scriptInfo = scriptInfo;

        try {
            byte[] bytes = compiledScript.getBytes("UTF-8");
            this.size = bytes.length;
            this.channel = Channels.newChannel(new ByteArrayInputStream(bytes));
        } catch (UnsupportedEncodingException e) {
            throw new ScriptException(e);
        }
    }
    /**
     * Used only by copy, which fills every field itself.
     */
    private ByteSeekableByteChannel() {
    }
    /**
     * Shares all metadata but builds a new stream from compiledScript. Reading or closing the copy
     * therefore leaves the cached original untouched, and each reader starts at byte 0.
     */
    public ByteSeekableByteChannel copy() {
        ByteSeekableByteChannel bc = new ByteSeekableByteChannel();
        bc.size = size;
        bc.channel = channel;
        bc.scriptPath = scriptPath;
        bc.formattedScriptPath = formattedScriptPath;
        bc.lookupPath = lookupPath;
        bc.originalScript = originalScript;
        bc.compiledScript = compiledScript;
        bc.sourceMap = sourceMap;
        bc.version = version;
        bc.scriptInfo = scriptInfo;
        try {
            byte[] bytes = compiledScript.getBytes("UTF-8");
            bc.channel = Channels.newChannel(new ByteArrayInputStream(bytes));
            return bc;
        } catch (UnsupportedEncodingException e) {
            throw new ScriptException(e);
        }
    }
    public String getCompiledScript() {
        return compiledScript;
    }
    public SourceMap getSourceMap() { return sourceMap; }

    public String getOriginalScript() {
        return originalScript;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getFormattedScriptPath() {
        return formattedScriptPath;
    }

    public String getLookupPath() {
        return lookupPath;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SeekableByteChannel truncate(long sz) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long size() throws IOException {
        return size;
    }

    /**
     * Reads continue from where the previous read stopped and return -1 at the end. Since position
     * cannot be reset, reading the script again needs a copy.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long position() throws IOException {
        throw new UnsupportedOperationException();
    }

    public String getVersion() {
        return version;
    }
    public ScriptInfo getScriptInfo() {
        return scriptInfo;
    }
}
