/*
 * Translation step contract: accept selects segments, and trans returns the replacement, where an
 * empty result deletes it.
 */
package kd.sdk.kingscript.transpiler.model.translator;

import kd.sdk.kingscript.transpiler.ScriptFeature;
import kd.sdk.kingscript.transpiler.model.ScriptSegment;

public interface SegmentTranslator<T extends ScriptSegment> {
	boolean accept(ScriptSegment seg);
	ScriptSegment trans(T seg, ScriptFeature scriptFeature);
}
