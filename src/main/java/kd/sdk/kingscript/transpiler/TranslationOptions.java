/*
 * Mutable settings for Babel transforms: flags for minifying, AST output, source maps and
 * comments, a target version, and ordered preset and plugin lists. BabelTranspilerImpl reads them
 * only during creation, so later changes do not reach an existing transpiler. optionsKey turns
 * them into the cache-key fragment that separates results from differing settings.
 */
package kd.sdk.kingscript.transpiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.sdk.kingscript.transpiler.plugin.BabelPlugin;
import kd.sdk.kingscript.transpiler.plugin.TransInheritPlugin;
import kd.sdk.kingscript.transpiler.preset.BabelPreset;
import kd.sdk.kingscript.transpiler.preset.TypeScriptPreset;

public class TranslationOptions {
	
	private boolean minified = true;
	private boolean genAST = false;
	private boolean genSourceMaps = false;
	private boolean comments = false;
	
	private List<BabelPreset> presets = new ArrayList<>();
	private List<BabelPlugin> plugins = new ArrayList<>();

	private TargetVersion targetVersion = TargetVersion.ES6;

	/**
	 * For example, the defaults with debug on give ES6|11000, followed by the preset list's
	 * toString, '|', and the plugin list's toString.
	 */
	public String optionsKey(boolean debug) {
		return targetVersion.name() + '|'
				+ (debug ? '1' : '0') + (minified ? '1' : '0') + (genAST ? '1' : '0') +
				(genSourceMaps ? '1' : '0') + (comments ? '1' : '0') +
				presets + '|' + plugins;
	}

	public boolean isMinified() {
		return minified;
	}

	public void setMinified(boolean minified) {
		this.minified = minified;
	}

	/**
	 * Every instance starts with the TypeScript preset and the inherit plugin; removePreset and
	 * removePlugin can drop them.
	 */
	public TranslationOptions() {
		addPreset(TypeScriptPreset.getInstance());
		addPlugin(TransInheritPlugin.getInstance());
	}

	public TargetVersion getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(TargetVersion targetVersion) {
		this.targetVersion = targetVersion;
	}

	/**
	 * Returns a read-only view, so changes must go through addPreset and removePreset.
	 */
	public List<BabelPreset> getPresets() {
		return Collections.unmodifiableList(this.presets);
	}

	public final void addPreset(BabelPreset preset) {
		this.presets.add(preset);
	}
	
	public void removePreset(BabelPreset preset) {
		this.presets.remove(preset);
	}
	
	public List<BabelPlugin> getPlugins() {
		return Collections.unmodifiableList(this.plugins);
	}
	
	public final void addPlugin(BabelPlugin plugin) {
		this.plugins.add(plugin);
	}
	
	public void removePlugin(BabelPlugin plugin) {
		this.plugins.remove(plugin);
	}


	public boolean isGenAST() {
		return genAST;
	}

	public void setGenAST(boolean genAST) {
		this.genAST = genAST;
	}

	public boolean isGenSourceMaps() {
		return genSourceMaps;
	}

	public void setGenSourceMaps(boolean genSourceMaps) {
		this.genSourceMaps = genSourceMaps;
	}

	public boolean isComments() {
		return comments;
	}

	public void setComments(boolean comments) {
		this.comments = comments;
	}

}
