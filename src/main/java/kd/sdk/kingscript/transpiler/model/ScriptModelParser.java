/*
 * Splits script text into a ScriptModel in a single character scan. The scan tracks string and
 * comment state, so "import" statements and '$' expressions are recognised only in code. Plain
 * text collects in a ScriptSegment that is closed at each ';'. A recognised import or $.type call
 * closes the current plain segment and is added as a segment of its own. One AtomicInteger line
 * counter is shared with those specialised segments: each reads it for its start line and adds the
 * newlines it consumes.
 */
package kd.sdk.kingscript.transpiler.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.util.Tuple;

public final class ScriptModelParser {
    public static ScriptModel parse(String script) {
        ScriptModel sm = new ScriptModel();
        AtomicInteger lineCounter = new AtomicInteger();
        char ch;
        char[] chs = script.toCharArray();
        int n = chs.length;

        // A plain-text segment made with the no-arg constructor, so it has no counter and its line
        // number stays 0.
        ScriptSegment seg = new ScriptSegment();

        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        boolean inBlockComment = false;
        boolean inLineComment = false;

        // Starting at -1 with a pre-increment lets the body move i forward itself, for escapes,
        // comment openers and parsed segments, so the next pass continues after whatever was
        // consumed.
        for (int i = -1; (++i) < n; ) {
            ch = chs[i];

            if (inSingleQuote) {
                seg.append(ch);

                // A backslash copies the next character too, so an escaped quote does not end the
                // string.
                if (ch == '\\' && i + 1 < n) {
                    seg.append(chs[++i]);
                } else if (ch == '\'') {
                    inSingleQuote = false;
                }

                continue;
            }

            if (inDoubleQuote) {
                seg.append(ch);

                if (ch == '\\' && i + 1 < n) {
                    seg.append(chs[++i]);
                } else if (ch == '"') {
                    inDoubleQuote = false;
                }

                continue;
            }

            if (inBlockComment) {
                seg.append(ch);

                // A '*' followed by '/' ends the block comment, and both characters are kept.
                if (ch == '*' && match(chs, i + 1, '/')) {
                    seg.append(chs[++i]);
                    inBlockComment = false;
                } else if (ch == '\n') {
                    lineCounter.incrementAndGet();
                }

                continue;
            }

            if (inLineComment) {
                seg.append(ch);

                if (ch == '\n') {
                    inLineComment = false;
                    lineCounter.incrementAndGet();
                }

                continue;
            }

            if (ch == '\n') {
                seg.append(ch);
                lineCounter.incrementAndGet();
            } else if (ch == '\'') {
                seg.append(ch);
                inSingleQuote = true;
            } else if (ch == '"') {
                seg.append(ch);
                inDoubleQuote = true;
            } else if (ch == '/') {
                // A '/' starts a line comment when it is followed by '/', and a block comment when
                // it is followed by '*'; otherwise it stays as plain text.
                seg.append(ch);
                if (match(chs, i + 1, '/')) {
                    inLineComment = true;
                    seg.append(chs[++i]);
                } else if (match(chs, i + 1, '*')) {
                    inBlockComment = true;
                    seg.append(chs[++i]);
                }
            } else if (ch == 'i' && match(chs, i + 1, "mport") && (i + 6) < n && !Character.isAlphabetic(chs[i + 6])) {
                Tuple<Integer, ScriptSegment> tp = tryParseSegment(chs, ch, i, new ScriptImportSegment(lineCounter), seg, sm);
                i = tp.getKey();
                seg = tp.getValue();
            } else if (ch == ';') {
                seg.append(ch);

                if (!seg.isEmpty()) {
                    sm.addSegment(seg);
                }

                seg = new ScriptSegment();
            } else if (ch == '$') {
                Tuple<Integer, ScriptSegment> tp = tryParseSegment(chs, ch, i, new ConstructorTypeSegment(lineCounter), seg, sm);
                i = tp.getKey();
                seg = tp.getValue();
            } else {
                seg.append(ch);
            }
        }

        // Trailing text with no closing ';' still becomes a segment.
        if (!seg.isEmpty()) {
            sm.addSegment(seg);
        }

        return sm;
    }


    /**
     * If parse returns i, only ch goes into the current segment. Otherwise the current segment is
     * added if it is non-empty, followed by the parsed segment, and a fresh plain segment starts.
     * The returned index is the last one consumed, and the caller's loop moves past it.
     */
    private static Tuple<Integer, ScriptSegment> tryParseSegment(char[] chs, char ch, int i, ScriptSegment tryParseSeg, ScriptSegment currentSeg, ScriptModel sm) {
        int j = tryParseSeg.parse(chs, i);
        if (i == j) {
            currentSeg.append(ch);
        } else {
            if (!currentSeg.isEmpty()) {
                sm.addSegment(currentSeg);
            }

            i = j;
            sm.addSegment(tryParseSeg);
            currentSeg = new ScriptSegment();
        }
        return new Tuple<>(i, currentSeg);
    }

    /**
     * Checks bounds, so a lookahead past the end is false rather than an exception.
     */
    private static boolean match(char[] chs, int i, char ch) {
        return ((i < chs.length)
                && (chs[i] == ch));
    }

    /**
     * Needs i + length to be strictly less than the array length, so at least one character must
     * follow the match; "import" at the very end of the input does not match.
     */
    private static boolean match(char[] chs, int i, String s) {
        return ((i + s.length()) < chs.length)
                && s.equals(new String(chs, i, s.length()));
    }
}
