/*
 * Describes a Babel plugin by name and script source, with its mode defaulting to both.
 */
package kd.sdk.kingscript.transpiler.plugin;

import kd.sdk.kingscript.transpiler.PluginAndPresetMode;

import org.graalvm.polyglot.Source;

public interface BabelPlugin {
    String getName();
    Source getSource();
    default PluginAndPresetMode getMode() {
        return PluginAndPresetMode.BOTH;
    }
}
