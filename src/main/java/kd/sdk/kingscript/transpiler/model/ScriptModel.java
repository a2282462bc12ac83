/*
 * Holds an ordered list of segments from ScriptModelParser. toString joins their texts in that
 * order, rebuilding the script with imports and $.type calls in their parsed form.
 */
package kd.sdk.kingscript.transpiler.model;

import java.util.ArrayList;
import java.util.List;

public class ScriptModel {
    public List<ScriptSegment> getSegmentList() {
        return segmentList;
    }

    private List<ScriptSegment> segmentList = new ArrayList<>();

    public void addSegment(ScriptSegment seg) {
        segmentList.add(seg);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ScriptSegment seg : segmentList) {
            sb.append(seg.toString());
        }
        return sb.toString();
    }
}
