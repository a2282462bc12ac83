/*
 * Static helpers for message ids and sids. setId writes only non-negative ids, and isEvent treats
 * a missing id or Command.ID_EVENT_HOLDER as an event. Sids are per-debugId counters held in
 * DebugInfoRegistry and returned as strings.
 */
package kd.sdk.kingscript.debug.client.inspect.interceptor;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;

/**
 * production and manage request sid from {@link DebugInfoRegistry#nextSID(String)}
 */
public final class RequestSequence {

    public static void setId(JSONObject json, long id) {
        // Negative ids are left out, which matches wrapMessage, since it strips negative ids
        // before a message goes out.
        if (id >= 0) {
            json.put(Command.ID, id);
        }
    }

    public static boolean isEvent(JSONObject json) {
        // isEvent if no id or id == -1 in json
        Long id = json.getLong(Command.ID);
        return id == null || id == Command.ID_EVENT_HOLDER;
    }

    public static String nextSID(String debugId) {
        return String.valueOf(DebugInfoRegistry.get().nextSID(debugId));
    }

    public static String resetSID(String debugId) {
        DebugInfoRegistry.get().setSID(debugId, 1L);
        return "1";
    }

}
