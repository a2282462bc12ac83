/*
 * Turns cost statistics into report shapes. convert keeps each outer key and lists the CostData
 * values of its inner map, and format renders a per-type map as an aligned text table framed by
 * dashed lines.
 */
package kd.sdk.kingscript.monitor.stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.monitor.cost.CostData;

public final class StatFormatter {

    public static Map<String, List<CostData>> convert(Map<String, Map<String, CostData>> values) {
        Map<String, List<CostData>> map = new HashMap<>(values.size());
        for (Map.Entry<String, Map<String, CostData>> item : values.entrySet()) {
            map.put(item.getKey(), new ArrayList<>(item.getValue().values()));
        }
        return map;
    }

    public static String format(Map<String, CostData> dataMap, String name) {
        StringBuilder msg = new StringBuilder(1024);
        msg.append("\n----------------------------").append(name).append("----------------------------");
        // The type column is at least 10 characters wide and grows to the longest key; for
        // example, a key engine_eval gives a width of 11.
        int maxLen = 10;
        for (String type : dataMap.keySet()) {
            if (maxLen < type.length()) {
                maxLen = type.length();
            }
        }
        for (CostData cd : dataMap.values()) {
            String type = fillSpace(cd.getType(), maxLen);
            // avg is totalCost divided by times; for example, a total of 300 over 3 calls prints
            // avg=100.
            msg.append('\n')
               .append(type).append("\ttimes=").append(cd.getTimes())
               .append("\tavg=").append(cd.getTotalCost() / cd.getTimes())
               .append("\tmin=").append(cd.getMinCost())
               .append("\tmax=").append(cd.getMaxCost())
               .append("\ttotal=").append(cd.getTotalCost());
        }
        msg.append("\n------------------------------------------------------------------------------");
        return msg.toString();
    }

    /**
     * Right-pads with spaces up to maxLen; a string already that long or longer is returned
     * unchanged.
     */
    private static String fillSpace(String type, int maxLen) {
        StringBuilder sb = new StringBuilder(maxLen);
        sb.append(type);
        for (int i = type.length(); i < maxLen; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

}
