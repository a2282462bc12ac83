/*
 * Holds one transform outcome. It is either input returned untouched for SKIP_TRANS scripts, or
 * Babel's result object unwrapped into a Java map from which the code and the source map's
 * mappings are read. setCode keeps the guest object and the Java field in step.
 */
package kd.sdk.kingscript.transpiler;

import java.util.Map;

import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;
import kd.sdk.kingscript.types.convert.TypeConvertInterceptor;

import org.graalvm.polyglot.Value;

public final class TransResult {

    private Value jsValue;
    private ScriptFeature scriptFeature;
    private Map<String, Object> javaTypedValue;
    private String code;
    private SourceMap sourceMap;

    /**
     * Such results carry no jsValue, scriptFeature or source map, and report isSkipTrans as true.
     */
    public static TransResult noTransResult(String code) {
        return new TransResult(code);
    }

    private boolean skipTrans = false;

    private TransResult(String code) {
        this.code = code;
        this.skipTrans = true;
    }

    @SuppressWarnings("unchecked")
    public TransResult(Value jsValue, ScriptFeature scriptFeature, boolean keepMappingString) {
        this.jsValue = jsValue;
        this.scriptFeature = scriptFeature;
        this.javaTypedValue = (Map<String, Object>) TypeConvertInterceptor.hook_unwrap(jsValue);

        this.code = (String) javaTypedValue.get("code");
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) javaTypedValue.get("map");
        // Babel includes a map only when sourceMaps was requested, so sourceMap stays null
        // otherwise; keepMappingString is passed on to SourceMap.decode.
        if (map != null) {
            String mappings = (String) map.get("mappings");
            this.sourceMap = SourceMap.decode(mappings, keepMappingString);
        }
    }

    public boolean isSkipTrans() {
        return skipTrans;
    }

    public ScriptFeature getScriptFeature() {
        return scriptFeature;
    }

    /**
     * Also writes the code into Babel's result object, so readers of jsValue see the same text as
     * getCode.
     */
    public void setCode(String code) {
        this.code = code;
        jsValue.putMember("code", code);
    }

    public String getCode() {
        return code;
    }

    public SourceMap getSourceMap() {
        return sourceMap;
    }

    @Override
    public String toString() {
        return code;
    }

}
