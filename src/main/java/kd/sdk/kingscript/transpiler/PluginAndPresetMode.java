/*
 * Decides whether a preset or plugin enters the normal transform call, the debug call, or both.
 */
package kd.sdk.kingscript.transpiler;

public enum PluginAndPresetMode {

	NORMAL,
	DEBUG,
	BOTH;

}
