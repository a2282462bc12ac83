/*
 * Lazily creates one shared TypeScript Babel preset named ts from a bundled resource; getInstance
 * is synchronized so concurrent first calls build one instance.
 */
package kd.sdk.kingscript.transpiler.preset;

import kd.sdk.kingscript.transpiler.TranspilerConst;

public class TypeScriptPreset extends AbstractBabelPreset {

    private static TypeScriptPreset INSTANCE;

    public synchronized static TypeScriptPreset getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TypeScriptPreset();
        }
        return INSTANCE;
    }

    private TypeScriptPreset() {
        super("ts", TypeScriptPreset.class.getResource(TranspilerConst.asset_babel_preset_ts));
    }
}
