/*
 * Holds a named Babel preset with its script loaded as a GraalVM JavaScript source; the source is
 * built once at construction, and any loading failure is rethrown as an unchecked exception.
 */
package kd.sdk.kingscript.transpiler.preset;

import java.net.URL;

import kd.sdk.kingscript.engine.KingScriptConst;

import org.graalvm.polyglot.Source;

public class AbstractBabelPreset implements BabelPreset {
    private final String name;
    private final Source source;

    public AbstractBabelPreset(String name, URL source) {
        this.name = name;
        try {
            this.source = Source.newBuilder(KingScriptConst.javascript, source).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Source getSource() {
        return source;
    }
}
