/*
 * Records each constructor-type segment's type with its line number in the script feature, then
 * returns the segment unchanged so the script text is not altered.
 */
package kd.sdk.kingscript.transpiler.model.translator;

import kd.sdk.kingscript.transpiler.ScriptFeature;
import kd.sdk.kingscript.transpiler.model.ConstructorTypeSegment;
import kd.sdk.kingscript.transpiler.model.ScriptSegment;

public class ConstructorTypeSegmentTranslator implements SegmentTranslator<ConstructorTypeSegment> {

	@Override
	public boolean accept(ScriptSegment seg) {
		return seg instanceof ConstructorTypeSegment;
	}

	@Override
	public ScriptSegment trans(ConstructorTypeSegment seg, ScriptFeature scriptFeature) {
		scriptFeature.getConstructorType().put(seg.getType(), seg.getLineNo());
		return seg;
	}
}
