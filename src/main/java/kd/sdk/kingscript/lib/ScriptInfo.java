/*
 * Holds a script's text together with a version string and an optional ISV code. When no version
 * is given, one is derived from the text's length and hashCode. isISV is true only for a non-blank
 * code that is not one of the listed keywords.
 */
package kd.sdk.kingscript.lib;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ScriptInfo {
	private final String version;
	private final String script;

	private final String isv;

	public ScriptInfo(String script) {
		// For example, "abc" gives version "V3_96354".
		this(script, "V" + script.length() + '_' + script.hashCode());
	}

	public ScriptInfo(String script, String version) {
		this(script, version, null);
	}

	public ScriptInfo(String script, String version, String isv) {
		this.script = script;
		this.version = version;
		this.isv = isv;
	}

	public String getVersion() {
		return version;
	}

	public String getScript() {
		return script;
	}

	public String getIsv() {
		return isv;
	}

	private static final Set<String> NON_ISV_KEYWORDS = new HashSet<>(4);

	static {
		NON_ISV_KEYWORDS.add("kingdee");
		NON_ISV_KEYWORDS.add("kdtest");
	}

	public boolean isISV() {
		if (StringUtils.isBlank(isv)) {
			return false;
		}
		return !NON_ISV_KEYWORDS.contains(isv);
	}

	@Override
	public String toString() {
		return "ScriptInfo{" +
				"script='" + script + '\'' +
				", version='" + version + '\'' +
				", isv=" + isv +
				'}';
	}
}
