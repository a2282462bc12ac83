/*
 * Parses a semicolon- and comma-separated mapping string, decoded segment by segment with VLQ,
 * into two lookup tables keyed by line: one from source positions to target positions and one the
 * reverse way. decode fills both tables in one pass, turning each segment's relative fields into
 * cumulative ones; the getters then pick the best segment on the requested line by column. Only
 * decode fills the tables, so a SourceMap built with the public constructor has empty tables:
 * getTargetLocation returns null and getSourceLocation returns its argument.
 */
package kd.sdk.kingscript.transpiler.sourcemap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.sdk.kingscript.util.Tuple;

public final class SourceMap {


    /**
     * Immutable line and column pair used for both ends of a mapping; toString prints it as
     * [line,column].
     */
    public static class Location {

        private final int lineNumber;
        private final int columnNumber;

        public Location(int lineNumber, int columnNumber) {
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public int getColumnNumber() {
            return columnNumber;
        }

        @Override
        public String toString() {
            return '[' + String.valueOf(lineNumber) + ',' + columnNumber + ']';
        }
    }

    public static SourceMap decode(String mappings, boolean keepMappingString) {
        SourceMap sm = new SourceMap(keepMappingString ? mappings : null);
        int lineCount = 0;
        int[] last = null;

        // String.split drops trailing empty strings, so trailing semicolons add no groups.
        for (String line : mappings.split(";")) {
            for (String item : line.split(",")) {
                // VLQ.decode always returns five slots, zero past the last decoded value, so an
                // empty segment decodes to all zeros and repeats the previous cumulative position.
                int[] fields = VLQ.decode(item);

                // Segment fields are relative to the previous segment, so add the
                // last values to get the cumulative values
                if (last != null) {
                    for (int i = 0; i < fields.length; i++) {
                        // Example: previous cumulative [4,0,2,7,0] plus decoded [3,0,1,-2,0] gives
                        // [7,0,3,5,0].
                        fields[i] += last[i];
                    }
                }
                last = fields;

                // Fields 2 and 3 give the source line and column; fields 1 and 0 give the target
                // line and column.
                Location source = new Location(fields[2], fields[3]);
                Location target = new Location(fields[1], fields[0]);
                sm.source2targetMap.computeIfAbsent(source.lineNumber, k -> new ArrayList<>())
                        .add(new Tuple<>(source, target));
                sm.target2sourceMap.computeIfAbsent(target.lineNumber, k -> new ArrayList<>())
                        .add(new Tuple<>(target, source));
            }

            // Update the line count to include our resetting the column to 0
            if (last != null) {
                lineCount++;
                // The Locations already hold copies of these ints, so mutating last only changes
                // the base for the next group: field 1 becomes the group's index and field 0
                // restarts at zero.
                last[1] = lineCount;
                last[0] = 0;
            }
        }

        return sm;
    }

    /**
     * Keyed by source line; each list holds (source, target) pairs in decode order, and
     * target2sourceMap mirrors it keyed by target line.
     */
    private Map<Integer, List<Tuple<Location, Location>>> source2targetMap = new HashMap<>();
    private Map<Integer, List<Tuple<Location, Location>>> target2sourceMap = new HashMap<>();
    /**
     * The raw mapping string, or null when decode was told not to keep it.
     */
    private final String mappings;

    public SourceMap(String mappings) {
        this.mappings = mappings;
    }

    /**
     * 获得源映射到的目标位置
     *
     * @param sourceLocation 源位置
     * @return 目标位置
     */
    public Location getTargetLocation(Location sourceLocation) {
        List<Tuple<Location, Location>> tuples = source2targetMap.get(sourceLocation.lineNumber);
        if (tuples != null) {
            // 片段按目标位置排列：取起点不在该列之后的最靠后片段，没有时取该列之后最近的片段
            Tuple<Location, Location> covering = null, next = null;
            // Scans the whole list, so list order does not matter: with segment columns 2, 8 and
            // 15, column 10 picks 8 and column 0 picks 2.
            for (Tuple<Location, Location> tp : tuples) {
                int column = tp.getKey().columnNumber;
                if (column <= sourceLocation.columnNumber) {
                    if (covering == null || column > covering.getKey().columnNumber) {
                        covering = tp;
                    }
                } else if (next == null || column < next.getKey().columnNumber) {
                    next = tp;
                }
            }
            return (covering != null ? covering : next).getValue();
        }
        return null;
    }

    /**
     * 获得目标位置的源位置
     *
     * @param targetLocation 目标位置
     * @return 源位置，找不到则返回目标本身
     */
    public Location getSourceLocation(Location targetLocation) {
        List<Tuple<Location, Location>> tuples = target2sourceMap.get(targetLocation.lineNumber);
        if (tuples != null) {
            // 片段按目标列排列：取起点不在该列之后的最后一个片段，列在首个片段之前时取首个片段
            Location covering = null;
            // Returns at the first segment past the column, so this relies on ascending column
            // order, which is decode order; with columns 0, 5 and 12, column 7 yields the source
            // of 5 and column 20 the source of 12.
            for (Tuple<Location, Location> tp : tuples) {
                if (tp.getKey().columnNumber > targetLocation.columnNumber) {
                    return covering != null ? covering : tp.getValue();
                }
                covering = tp.getValue();
            }
            return covering;
        }
        return targetLocation;
    }

    public String getMappings() {
        return mappings;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        int n = 0;
        // The TreeMap copy orders output by source line; n numbers the printed rows from zero and
        // is not the line number.
        for (List<Tuple<Location, Location>> lines : new TreeMap<>(source2targetMap).values()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(n).append(") ");
            int i = 0;
            for (Tuple<Location, Location> value : lines) {
                if (i > 0) {
                    sb.append("  |  ");
                }
                sb.append(value.getKey()).append("=>").append(value.getValue());
                i++;
            }
            n++;
        }
        return sb.toString();
    }
}
