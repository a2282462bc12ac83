/*
 * Per-transform record passed to Translator.transDefault, holding two string-to-integer maps that
 * the getters return live.
 */
package kd.sdk.kingscript.transpiler;

import java.util.HashMap;
import java.util.Map;

public class ScriptFeature {

	/**
	 * Input that begins with this marker is treated as JavaScript and returned without running
	 * Babel.
	 */
	public static final String SKIP_TRANS = "/*SKIP_TRANS*/";
	
	private Map<String, Integer> importInternalPath = new HashMap<>();
	private Map<String, Integer> constructorType = new HashMap<>();

	public Map<String, Integer> getImportInternalPath() {
		return importInternalPath;
	}
	public Map<String, Integer> getConstructorType() {
		return constructorType;
	}

}
