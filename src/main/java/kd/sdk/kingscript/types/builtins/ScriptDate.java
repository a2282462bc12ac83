/*
 * Wraps a java.util.Date as a script-side Date, where getMember maps each supported JavaScript
 * Date method name to a ProxyExecutable closing over the wrapped Date. Getters read fields through
 * a lazily created default-zone or UTC Calendar. Setters load the Date into that Calendar, apply
 * the change and write the new millis back into the same Date, so the change is visible through
 * unwrap. Static parse, UTC and now mirror the JavaScript Date statics and return epoch millis.
 */
package kd.sdk.kingscript.types.builtins;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.types.Types;
import kd.sdk.kingscript.types.wrapper.ScriptProxyWrapper;
import kd.sdk.kingscript.util.ImmutableSet;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

/**
 * @description 脚本中 Date 对象的 Java 包装
 */
@SdkScriptBound(value = "/resources/asset/engine/initialize_script.js")
@SdkScriptWrapper(scriptName = "Date", javaType = Date.class)
public final class ScriptDate implements ScriptProxyWrapper<java.util.Date> {

    /**
     * Member names reported by getMemberKeys and accepted by hasMember; each must also have a case
     * in getMember, whose default branch throws.
     */
    private static final Set<String> PROTOTYPE_FUNCTIONS = ImmutableSet.of(new String[]{
            "toString", "toDateString", "toLocaleDateString", "toTimeString", "toLocaleTimeString",
            "toLocaleString", "valueOf", "getTime", "getFullYear", "getUTCFullYear", "getMonth", "getUTCMonth",
            "getDate", "getUTCDate", "getDay", "getUTCDay", "getHours", "getUTCHours",
            "getMinutes", "getUTCMinutes", "getSeconds", "getUTCSeconds", "getMilliseconds", "getUTCMilliseconds",
            "getTimezoneOffset", "setTime", "setMilliseconds", "setUTCMilliseconds", "setSeconds", "setUTCSeconds",
            "setMinutes", "setUTCMinutes", "setHours", "setUTCHours", "setDate", "setUTCDate",
            "setMonth", "setUTCMonth", "setFullYear", "setUTCFullYear", "toUTCString", "toISOString",
            "toJSON", "compareTo"
    });

    /**
     * The zone is fixed to UTC so the literal Z suffix is right whatever the JVM default zone is;
     * an Instant also needs a zone before a field pattern can format it.
     */
    private static final DateTimeFormatter ISO_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /**
     * Mutable and possibly shared with the caller; setters change it in place rather than
     * replacing it.
     */
    private final Date date;

    /**
     * One calendar per zone, created on first use by getCalendar and reused afterwards; its fields
     * are stale until setTime is called on it.
     */
    private transient Calendar cstCalendar;
    private transient Calendar utcCalendar;

    /**
     * Wraps the given Date without copying it, so script setters change the caller's Date.
     */
    public static ScriptDate sharedOf(Date data) {
        return new ScriptDate(data);
    }

    /**
     * Parses in the JVM default zone with a pattern picked by length (see parseDate) and returns
     * epoch millis; unreadable text surfaces as a ScriptException.
     */
    public static long parse(String s) {
        return parseDate(s).getTime();
    }

    /**
     * Takes the same fields as the local constructor but reads them in UTC; for example UTC(1970,
     * 0, null, null, null, null, null) keeps day 1 and zero time from the cleared calendar and
     * returns 0.
     */
    public static long UTC(int year, int monthIndex, Integer date, Integer hours,
                           Integer minutes, Integer seconds, Integer ms) {
        return ofTimeInMillis(true, year, monthIndex, date, hours, minutes, seconds, ms);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    private static long ofTimeInMillis(boolean utc,
                                       int year,
                                       int monthIndex,
                                       Integer date,
                                       Integer hours,
                                       Integer minutes,
                                       Integer seconds,
                                       Integer ms) {
        Calendar cc = Calendar.getInstance();
        // 未给出的日、时、分、秒、毫秒取 1 和 0
        cc.clear();
        // Without this branch the fields are read in the JVM default zone, which is what the
        // constructor with separate fields relies on.
        if (utc) {
            cc.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        cc.set(Calendar.YEAR, year);
        // The month is zero-based as in Calendar and JavaScript, and the default calendar is
        // lenient, so a monthIndex of 12 rolls over to January of the next year.
        cc.set(Calendar.MONTH, monthIndex);
        if (date != null) {
            cc.set(Calendar.DATE, date);
        }
        if (hours != null) {
            cc.set(Calendar.HOUR_OF_DAY, hours);
        }
        if (minutes != null) {
            cc.set(Calendar.MINUTE, minutes);
        }
        if (seconds != null) {
            cc.set(Calendar.SECOND, seconds);
        }
        if (ms != null) {
            cc.set(Calendar.MILLISECOND, ms);
        }
        return cc.getTimeInMillis();
    }

    /**
     * Chooses the pattern by length alone: up to 10 characters is date-only, up to 19 adds hours
     * to seconds, and anything longer adds milliseconds; a null string throws NullPointerException
     * at length().
     */
    private static Date parseDate(String s) {
        int len = s.length();
        String pattern;
        if (len <= 10) {
            pattern = "yyyy-MM-dd";
        } else if (len <= 19) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else {
            pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        }
        return ScriptDateFormat.parse(s, pattern);
    }

    /**
     * Uses the current time, as a JavaScript Date called with no arguments does.
     */
    public ScriptDate() {
        this(new Date());
    }

    public ScriptDate(String s) {
        this(parseDate(s));
    }

    public ScriptDate(Date date) {
        this.date = date;
    }

    /**
     * Takes epoch milliseconds, the same value that getTime and valueOf return.
     */
    public ScriptDate(long ts) {
        this.date = new Date(ts);
    }

    /**
     * Reads the fields in the JVM default zone; null optional fields keep the cleared calendar
     * defaults of day 1 and zero time.
     */
    public ScriptDate(int year,
                      int monthIndex,
                      Integer date,
                      Integer hours,
                      Integer minutes,
                      Integer seconds,
                      Integer ms) {
        this.date = new Date(ofTimeInMillis(false, year, monthIndex, date, hours, minutes, seconds, ms));
    }

    @Override
    public Date unwrap() {
        return date;
    }

    /**
     * Returns the cached calendar for the requested zone without resetting it, so every caller
     * loads the date into it first with setTime.
     */
    private Calendar getCalendar(boolean utc) {
        if (utc) {
            if (utcCalendar == null) {
                this.utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            }
            return this.utcCalendar;
        } else {
            if (cstCalendar == null) {
                this.cstCalendar = Calendar.getInstance();
            }
            return this.cstCalendar;
        }
    }

    /**
     * Reloads the Date on each call because setters or the caller may have changed it since the
     * last read.
     */
    private int getField(boolean utc, int field) {
        Calendar cc = getCalendar(utc);
        cc.setTime(date);
        return cc.get(field);
    }

    /**
     * Order matters: load the current instant, let setFunc change fields, then copy the recomputed
     * millis back into the same Date; every setter here returns the new epoch millis, as
     * JavaScript setters do.
     */
    private <R> R setField(boolean utc, Function<Calendar, R> setFunc) {
        Calendar cc = getCalendar(utc);
        cc.setTime(date);
        R ret = setFunc.apply(cc);
        date.setTime(cc.getTimeInMillis());
        return ret;
    }

    @Override
    public Object getMember(String key) {
        // True for the getUTC and setUTC names, which makes them use the UTC calendar; the other
        // branches ignore it.
        final boolean utc = key.contains("UTC");
        switch (key) {
            case "toString":
                return (ProxyExecutable) arguments -> date.toString();
            case "toDateString":
            case "toLocaleDateString":
                return (ProxyExecutable) arguments -> ScriptDateFormat.format(date, "yyyy-MM-dd");
            case "toTimeString":
            case "toLocaleTimeString":
                return (ProxyExecutable) arguments -> ScriptDateFormat.format(date, "HH:mm:ss");
            case "toLocaleString":
                return (ProxyExecutable) arguments -> ScriptDateFormat.format(date, "yyyy-MM-dd HH:mm:ss.SSS");
            case "valueOf":
            case "getTime":
                return (ProxyExecutable) arguments -> date.getTime();
            case "getFullYear":
            case "getUTCFullYear":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.YEAR);
            case "getMonth":
            case "getUTCMonth":
                // Calendar.MONTH is zero-based like JavaScript, so January returns 0.
                return (ProxyExecutable) arguments -> getField(utc, Calendar.MONTH);
            case "getDate":
            case "getUTCDate":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.DATE);
            case "getDay":
            case "getUTCDay":
                // 星期几, 0 表示星期日
                return (ProxyExecutable) arguments -> getField(utc, Calendar.DAY_OF_WEEK) - 1;
            case "getHours":
            case "getUTCHours":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.HOUR_OF_DAY);
            case "getMinutes":
            case "getUTCMinutes":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.MINUTE);
            case "getSeconds":
            case "getUTCSeconds":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.SECOND);
            case "getMilliseconds":
            case "getUTCMilliseconds":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.MILLISECOND);
            case "getTimezoneOffset":
                // 与 UTC 相差的分钟数, 东区为负
                return (ProxyExecutable) arguments -> -(getField(utc, Calendar.ZONE_OFFSET) + getField(utc, Calendar.DST_OFFSET)) / 60000;
            case "setTime":
            case "setMilliseconds":
            case "setUTCMilliseconds":
                // setTime replaces the whole instant, so the zone does not matter; the millisecond
                // setters set only that field, and lenient rollover means 1500 adds one second and
                // leaves 500 ms.
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    long ms = arguments[0].asLong();
                    if ("setTime".equals(key)) {
                        cc.setTimeInMillis(ms);
                    } else {
                        cc.set(Calendar.MILLISECOND, (int) ms);
                    }
                    return cc.getTimeInMillis();
                });
            case "setSeconds":
            case "setUTCSeconds":
                // Optional trailing arguments are applied only when passed, and fields not passed
                // keep their current values, as in JavaScript.
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int seconds = arguments[0].asInt();
                    cc.set(Calendar.SECOND, seconds);
                    if (arguments.length > 1) {
                        int ms = arguments[1].asInt();
                        cc.set(Calendar.MILLISECOND, ms);
                    }
                    return cc.getTimeInMillis();
                });
            case "setMinutes":
            case "setUTCMinutes":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int minutes = arguments[0].asInt();
                    cc.set(Calendar.MINUTE, minutes);
                    if (arguments.length > 1) {
                        int seconds = arguments[1].asInt();
                        cc.set(Calendar.SECOND, seconds);
                        if (arguments.length > 2) {
                            int ms = arguments[2].asInt();
                            cc.set(Calendar.MILLISECOND, ms);
                        }
                    }
                    return cc.getTimeInMillis();
                });
            case "setHours":
            case "setUTCHours":
                // Each extra argument sets the next smaller field, from hours down to
                // milliseconds.
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int hours = arguments[0].asInt();
                    cc.set(Calendar.HOUR_OF_DAY, hours);
                    if (arguments.length > 1) {
                        int minutes = arguments[1].asInt();
                        cc.set(Calendar.MINUTE, minutes);
                        if (arguments.length > 2) {
                            int seconds = arguments[2].asInt();
                            cc.set(Calendar.SECOND, seconds);
                            if (arguments.length > 3) {
                                int ms = arguments[3].asInt();
                                cc.set(Calendar.MILLISECOND, ms);
                            }
                        }
                    }
                    return cc.getTimeInMillis();
                });
            case "setDate":
            case "setUTCDate":
                // The calendar is lenient, so 0 moves to the last day of the previous month and
                // values past the month's length carry into the next month.
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int date = arguments[0].asInt();
                    cc.set(Calendar.DATE, date);
                    return cc.getTimeInMillis();
                });
            case "setMonth":
            case "setUTCMonth":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int month = arguments[0].asInt();
                    cc.set(Calendar.MONTH, month);
                    return cc.getTimeInMillis();
                });
            case "setFullYear":
            case "setUTCFullYear":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int year = arguments[0].asInt();
                    cc.set(Calendar.YEAR, year);
                    return cc.getTimeInMillis();
                });
            case "toUTCString":
            case "toISOString":
            case "toJSON":
                // All three names give the same ISO-8601 UTC text with millisecond precision.
                return (ProxyExecutable) arguments -> ISO_FORMATTER.format(date.toInstant());
            case "compareTo":
                // The argument is converted with Types.js2java and cast to Date, so an argument
                // that is not a date fails with ClassCastException; the result is negative, zero
                // or positive as with Date.compareTo.
                return (ProxyExecutable) arguments -> date.compareTo((Date) Types.js2java(arguments[0]));
            default:
                // Unknown keys throw instead of yielding undefined; hasMember reports which keys
                // are supported.
                throw new UnsupportedOperationException("Date not support: " + key);
        }
    }

    @Override
    public Object getMemberKeys() {
        return ScriptDate.PROTOTYPE_FUNCTIONS.toArray();
    }

    @Override
    public boolean hasMember(String key) {
        return ScriptDate.PROTOTYPE_FUNCTIONS.contains(key);
    }

    @Override
    public void putMember(String key, Value value) {
        // Assigning a member runs that member's function with the assigned value as its only
        // argument, so assigning a number to setFullYear changes the year; assigning an
        // unsupported key throws from getMember.
        ProxyExecutable member = (ProxyExecutable) getMember(key);
        member.execute(value);
    }

    @Override
    public String toString() {
        // Uses Date.toString, which prints in the JVM default zone.
        return date.toString();
    }
}
