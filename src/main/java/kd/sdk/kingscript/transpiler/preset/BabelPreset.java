/*
 * Describes a Babel preset by name and script source, with its mode defaulting to both.
 */
package kd.sdk.kingscript.transpiler.preset;

import kd.sdk.kingscript.transpiler.PluginAndPresetMode;

import org.graalvm.polyglot.Source;

public interface BabelPreset {
	String getName();
    Source getSource();
    default PluginAndPresetMode getMode() {
        return PluginAndPresetMode.BOTH;
    }
}
