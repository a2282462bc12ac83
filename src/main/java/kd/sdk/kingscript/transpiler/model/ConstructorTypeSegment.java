/*
 * ScriptModelParser calls parse when it meets a '$'. If parse returns the start index, there was
 * no match and the parser keeps that '$' as plain text. On a match, the text with its spaces
 * removed becomes this segment's content.
 */
package kd.sdk.kingscript.transpiler.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.sdk.kingscript.transpiler.ScriptFeature;
import kd.sdk.kingscript.transpiler.model.translator.Translator;

/**
 * ConstructorType表达式的解析和修复
 * <p>
 * 例如：
 * $ . type( " TypeName " ) => $.type("TypeName")
 */
public class ConstructorTypeSegment extends ScriptSegment {
    private String type;

    public ConstructorTypeSegment(AtomicInteger lineCounter) {
        super(lineCounter);
    }

    public String getType() {
        return type;
    }

    @Override
    public int parse(char[] chs, int i) {
        // Scans to the first ')' and counts the newlines on the way. The count is added to the
        // shared counter only when the call matches.
        int lineCount = 0;
        int N = chs.length;
        int toIndex = i + 1;

        boolean findEnd = false;
        char ch;
        while (toIndex < N) {
            ch = chs[toIndex];
            if (ch == ')') {
                findEnd = true;
                break;
            }
            if (ch == '\n') {
                ++lineCount;
            }
            ++toIndex;
        }

        if (!findEnd) {
            return i;
        }

        //去除空格
        StringBuilder exp = new StringBuilder(32);

        // Only ' ' is dropped; tabs and newlines stay in the text.
        for (int j = i; j <= toIndex; j++) {
            if (chs[j] != ' ') {
                exp.append(chs[j]);
            }
        }

        String s = exp.toString();
        if (s.startsWith("$.type(")) {
            // Drops "$.type(" and the opening quote at the front, and the closing quote and ')' at
            // the end; e.g. $.type("xxx1") is 14 characters long, so substring(8, 12) gives xxx1.
            this.type = s.substring(8, s.length() - 2);
            append(s);
            lineCounter.addAndGet(lineCount);
            // Returns the index of ')', the last character consumed; the parser's loop then steps
            // past it.
            return toIndex;
        }

        return i;
    }

    /**
     * Runs Translator.transDefault on a sample script that spaces $.type in three different ways,
     * and prints the result.
     */
    public static void main(String[] args) {
        String s = "import {} from '@/bos-internal-xxx/aaa';\n" +
                "let x=$.type ('asdfdsf'); \n" +
                "let y=$ .type(\"xxx1\");\n" +
                "let z=$. type (\"xxx2\" );";
        s = Translator.transDefault(s, new ScriptFeature());
        System.out.println(s);
    }
}
