/*
 * Holds one script's compile output: its path, source text, compiled target, source-map mappings
 * and exported values. The setters are package-private, so only code in this package, such as
 * CompileTool, fills it in; the exports map starts empty and can be changed.
 */
package kd.sdk.kingscript.engine.compile;

import java.util.HashMap;
import java.util.Map;

public final class CompileResult {
	private String scriptPath;
	private String source;
	private String target;
	private String sourceMapping;

	private Map<String, Object> exports = new HashMap<>();

	public String getScriptPath() {
		return scriptPath;
	}

	void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public String getSource() {
		return source;
	}

	void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	void setTarget(String target) {
		this.target = target;
	}

	public String getSourceMapping() {
		return sourceMapping;
	}

	void setSourceMapping(String sourceMapping) {
		this.sourceMapping = sourceMapping;
	}

	public Map<String, Object> getExports() {
		return exports;
	}

	@Override
	public String toString() {
		return scriptPath;
	}
}
