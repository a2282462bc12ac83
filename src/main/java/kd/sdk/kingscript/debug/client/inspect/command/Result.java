/*
 * Serializes a command's result as a reply: the id set through RequestSequence.setId, any non-null
 * routing keys, and the result object under "result".
 */
package kd.sdk.kingscript.debug.client.inspect.command;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.interceptor.RequestSequence;

/**
 * 命令返回的结果
 *
 */
public final class Result {
    private static final String RESULT = "result";
    private final JSONObject resultJSON;

    /**
     * The no-arg form gives an empty result object, which is written as {}.
     */
    public Result() {
        this.resultJSON = new JSONObject();
    }

    /**
     * The body is params.getJSONObject(); null params throw NullPointerException.
     */
    public Result(Params params) {
        this.resultJSON = params.getJSONObject();
    }

    public String toJSONString(long id, String debugId, String method, String sid, String cid) {
        JSONObject json = new JSONObject();
        RequestSequence.setId(json, id);
        if (debugId != null) {
            json.put(Command.DEBUGID, debugId);
        }
        if (method != null) {
            json.put(Command.METHOD, method);
        }
        if (sid != null) {
            json.put(Command.SID, sid);
        }
        if (cid != null) {
            json.put(Command.CID, cid);
        }
        json.put(RESULT, resultJSON);
        return json.toJSONString();
    }

    @Override
    public String toString() {
        // Uses id 0 and no routing keys.
        return toJSONString(0, null, null, null, null);
    }
}
