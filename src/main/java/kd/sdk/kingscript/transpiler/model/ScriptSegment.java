/*
 * Base segment that keeps its text in a StringBuilder. Plain text uses the no-arg constructor,
 * while subclasses take the shared line counter and record its current value as their starting
 * line. parse returns i by default, which means nothing was consumed.
 */
package kd.sdk.kingscript.transpiler.model;

import java.util.concurrent.atomic.AtomicInteger;

public class ScriptSegment {
    protected AtomicInteger lineCounter;
    private int lineNo;

    protected StringBuilder sb = new StringBuilder();

    public ScriptSegment() {

    }

    protected ScriptSegment(AtomicInteger lineCounter) {
        // The counter holds the number of newlines seen so far, so lineNo is the 0-based line on
        // which the segment starts.
        this.lineNo = lineCounter.get();

        this.lineCounter = lineCounter;
    }

    public int getLineNo() {
        return lineNo;
    }

    public boolean isEmpty() {
        return this.sb.length() == 0;
    }

    public ScriptSegment append(char c) {
        this.sb.append(c);
        return this;
    }

    public ScriptSegment append(CharSequence s) {
        this.sb.append(s);
        return this;
    }

    public ScriptSegment append(String s) {
        this.sb.append(s);
        return this;
    }

    @Override
    public String toString() {
        return this.sb.toString();
    }

    public int parse(char[] chs, int i) {
        return i;
    }
}
