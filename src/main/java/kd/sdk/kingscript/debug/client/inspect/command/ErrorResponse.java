/*
 * Builds the JSON error reply for a debugger request: the id set through RequestSequence.setId,
 * any non-null routing keys, and an error object holding code and message. isErrorResponse
 * classifies a parsed reply by whether that error object is present.
 */
package kd.sdk.kingscript.debug.client.inspect.command;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.interceptor.RequestSequence;

/***********************************************************************************************************************************
 *
 * {
 *   "id": 1,
 *   "error": {
 *     "code": -32000,           // 错误代码，错误的种类，比如-32600对象不是有效的request
 *     "message": "Execution context with given id not found."
 *   }
 * }
 *
 ***********************************************************************************************************************************/
public final class ErrorResponse {

    public final static String ERROR = "error";

    public final static String CODE = "code";

    public final static String MESSAGE = "message";

    private final long id;
    private final long code;
    private final String message;

    public ErrorResponse(long id, long code, String message) {
        this.id = id;
        this.code = code;
        this.message = message;
    }

    /**
     * Example: debugId "d1" with null method, sid and cid yields only the id, debugId and error;
     * each null argument's key is omitted.
     */
    public String toJSONString(String debugId, String method, String sid, String cid) {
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
        JSONObject error = new JSONObject();
        error.put(CODE, code);
        error.put(MESSAGE, message);
        json.put(ERROR, error);
        return json.toJSONString();
    }

    @Override
    public String toString() {
        // Leaves out every routing key, so only the id and the error appear.
        return toJSONString(null, null, null, null);
    }

    public static boolean isErrorResponse(JSONObject json) {
        // Returns false when the error key is absent or null, so a normal result reply does not
        // count as an error.
        return json.getJSONObject(ERROR) != null;
    }
}
