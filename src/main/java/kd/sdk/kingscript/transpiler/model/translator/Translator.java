/*
 * Parses a script into segments, lets each translator in turn replace or remove the segments it
 * accepts, and renders the model back to text. Translators run in the given order, so each sees
 * the output of the earlier ones. The default run only records constructor types.
 */
package kd.sdk.kingscript.transpiler.model.translator;

import java.util.List;

import kd.sdk.kingscript.transpiler.ScriptFeature;
import kd.sdk.kingscript.transpiler.model.ScriptModel;
import kd.sdk.kingscript.transpiler.model.ScriptModelParser;
import kd.sdk.kingscript.transpiler.model.ScriptSegment;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class Translator {

	public static String transDefault(String script, ScriptFeature scriptFeature) {
		return trans(script, scriptFeature,
				new ConstructorTypeSegmentTranslator());
	}

	public static String trans(String script, ScriptFeature scriptFeature, SegmentTranslator... translators) {
		ScriptModel scriptModel = ScriptModelParser.parse(script);
		List<ScriptSegment> segmentList = scriptModel.getSegmentList();
		for (SegmentTranslator translator : translators) {
			int n = segmentList.size();
			for (int i = 0; i < n; i++) {
				ScriptSegment segment = segmentList.get(i);
				if (translator.accept(segment)) {
					ScriptSegment ret = translator.trans(segment, scriptFeature);
					if (ret.isEmpty()) {
						segmentList.remove(i);
						// Stepping the index and bound back keeps the loop on the segment that
						// slid into slot i after the removal.
						i--;
						n--;
					} else {
						segmentList.set(i, ret);
					}
				}
			}
		}

		return scriptModel.toString();
	}
}
