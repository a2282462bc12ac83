/*
 * Formats and parses dates for ScriptDate with one cached SimpleDateFormat per pattern per thread,
 * since SimpleDateFormat keeps mutable state and is not thread-safe; all members are static and
 * the constructor is private.
 */
package kd.sdk.kingscript.types.builtins;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptObject;

public final class ScriptDateFormat implements ScriptObject {

    private ScriptDateFormat() {
    }

    private static final ThreadLocal<Map<String, SimpleDateFormat>> th = new ThreadLocal<>();

    public static String format(Date date, String pattern) {
        return getSDF(pattern).format(date);
    }

    /**
     * Parse failures are rethrown as a ScriptException wrapping the ParseException.
     */
    public static Date parse(String value, String pattern) {
        try {
            return getSDF(pattern).parse(value);
        } catch (ParseException e) {
            throw new ScriptException(e);
        }
    }

    /**
     * The first call on a thread creates and stores the map, and later calls with the same pattern
     * string reuse its formatter.
     */
    private static SimpleDateFormat getSDF(String pattern) {
        Map<String, SimpleDateFormat> map = th.get();
        SimpleDateFormat sdf = null;
        if (map == null) {
            map = new HashMap<>();
            th.set(map);
        } else {
            sdf = map.get(pattern);
        }
        if (sdf == null) {
            sdf = new SimpleDateFormat(pattern);
            map.put(pattern, sdf);
        }
        return sdf;
    }
}
