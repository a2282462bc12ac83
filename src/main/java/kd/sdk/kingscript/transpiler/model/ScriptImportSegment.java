/*
 * Parses one import statement starting at the 'i' of "import". It stores the module path in from,
 * and maps each imported name to its local alias in importItemMap. The statement's raw text is
 * kept unchanged as this segment's content. parse returns the index of the last character
 * consumed, or the start index when no standalone "from" is found, so ScriptModelParser then
 * treats the 'i' as plain text.
 */
package kd.sdk.kingscript.transpiler.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ScriptImportSegment extends ScriptSegment {
    private String from;
    private Map<String, String> importItemMap = new HashMap<>();

    public ScriptImportSegment(AtomicInteger lineNo) {
        super(lineNo);
    }

    @Override
    public int parse(char[] chs, int i) {
        int n = chs.length;

        // The statement ends at the first ';'. Without one, it ends just before the first newline
        // that comes after two quotes have been seen. If neither happens, it runs to the last
        // character.
        int toIndex = n - 1;
        int lineCount = 0;
        int quotes = 0;
        for (int j = i; j < n; j++) {
            if (chs[j] == ';') {
                toIndex = j;
                break;
            } else if (chs[j] == '\n') {
                // 无分号时, 模块路径的引号闭合后换行即语句结束
                if (quotes >= 2) {
                    // e.g. import a from 'x' followed by a newline ends at the closing quote, so
                    // that newline is not counted here.
                    toIndex = j - 1;
                    break;
                }
                ++lineCount;
            } else if (chs[j] == '\'' || chs[j] == '"') {
                ++quotes;
            }
        }

        String script = new String(chs, i, toIndex - i + 1);

        // Looks for "from" as a whole word, skipping any hit with a letter directly before or
        // after it, as in "fromage".
        int p = -1;
        while (true) {
            p = script.indexOf("from", p + 1);
            if (p == -1) {
                return i;
            }

            if (Character.isAlphabetic(script.charAt(p - 1)) || Character.isAlphabetic(script.charAt(p + 4))) {
                continue;
            }
            break;
        }

        sb.append(script);
        // Takes the text after "from", removes line breaks and ';', then strips the surrounding
        // quotes; e.g. " 'a/b';" gives a/b.
        from = script.substring(p + 4).replace('\r', ' ').replace('\n', ' ').replace(";", "").trim();
        if (from.charAt(0) == '"' || from.charAt(0) == '\'') {
            from = from.substring(1, from.length() - 1);
        }

        // The import list starts at offset 6, right after "import", and its braces are stripped;
        // e.g. "import { a, b as c } from" gives "a, b as c".
        String items = script.substring(6, p).replace('\r', ' ').replace('\n', ' ').replace(";", "").trim();
        if (items.charAt(0) == '{') {
            items = items.substring(1, items.length() - 1);
        }

        boolean all;
        // Each item maps as follows: a gives a→a, b as c gives b→c, and "* as ns" or "*as ns"
        // gives *→ns. A repeated name overwrites its earlier entry.
        for (String item : items.split(",")) {
            item = item.trim();
            all = false;
            p = item.indexOf(" as ");

            if (p == -1) {
                p = item.indexOf("*as ");
                all = true;
            }

            if (p == -1) {
                this.importItemMap.put(item, item);
            } else {
                String key = all ? "*" : item.substring(0, p).trim();

                this.importItemMap.put(key, item.substring(p + 3).trim());
            }
        }
        // Newlines are added to the shared counter only once the import has been parsed.
        lineCounter.addAndGet(lineCount);
        return toIndex;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getImportItemMap() {
        return importItemMap;
    }
}
