/*
 * Pairs each target with the Babel preset name appended to every transform call and with whether
 * EMS is supported.
 */
package kd.sdk.kingscript.transpiler;

public enum TargetVersion {
	
	ES5("es2015", false), // ecma version=5
	ES6("es2017");        // ecma version=6
	
	private final String preset;
	private final boolean supportEMS;


	/**
	 * Versions declared with a preset only support EMS, so ES5 is the only version reporting
	 * false.
	 */
	private TargetVersion(String preset) {
		this(preset, true);
	}
	
	private TargetVersion(String preset, boolean supportEMS) {
		this.preset = preset;
		this.supportEMS = supportEMS;
	}
	
	public String getPreset() {
		return preset;
	}
	
	public boolean isSupportEMS() {
		return supportEMS;
	}

}
