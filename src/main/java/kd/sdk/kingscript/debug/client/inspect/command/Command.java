/*
 * Models one debugger message: a method name, a numeric id, optional params and the debugId, cid
 * and sid routing keys. Incoming messages are parsed from front-end JSON. Outgoing ones come from
 * factories for events (id -1), method calls (id 0) and API calls that carry a cid. toJSONString
 * writes the message back, dropping null routing keys, setting the id through
 * RequestSequence.setId and always emitting a params object.
 */
package kd.sdk.kingscript.debug.client.inspect.command;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.debug.client.inspect.interceptor.RequestSequence;
import kd.sdk.kingscript.exception.ScriptException;

/**
 * 调试器前端与kingscript引擎之间通信的消息<br>
 * <pre>
 *     {
 *       "id": "long类型（可选）",
 *       "method": "string类型，指定请求方法",
 *       "params": "object对象，指定请求参数",
 *       "debugId": "string类型",
 *     }，
 *         其中debugId是为了跟引擎强绑定
 * </pre>
 *
 */
public final class Command {

    /**
     * Used by createMethod, and equal to the id a parsed message without an id gets.
     */
    public static final long ID_METHOD_HOLDER = 0;
    public static final long ID_EVENT_HOLDER = -1;

    public static final String DEBUGID = "debugId";
    public static Command createEvent(String method, Params params) {
        return new Command(ID_EVENT_HOLDER, method, params);
    }

    public static Command createMethod(String method, Params params) {
        return new Command(ID_METHOD_HOLDER, method, params);
    }

    /**
     * Goes through parse, so the cid is read back as a string (7 becomes "7"); the id falls back
     * to 0, and debugId and sid stay null.
     */
    public static Command createAPI(long cid, String method, Params params) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(CID, cid);
        jsonObject.put(METHOD, method);
        jsonObject.put(PARAMS, params == null ? null : params.getJSONObject());
        return Command.parse(jsonObject);
    }

    public static Command parse(JSONObject json) {
        return new Command(json);
    }

    /**
     * Only malformed-JSON errors are turned into ScriptException, which quotes the raw message
     * text.
     */
    public static Command parse(String message) {
        try {
            return new Command(message);
        } catch (JSONException ex) {
            throw new ScriptException("Illegal message: '" + message + "' " + ex.getLocalizedMessage());
        }
    }

    /**
     * Written in place of null params so the output always has a params key.
     */
    private static final JSONObject emptyParams = new JSONObject();

    public final static String CID = "cid";
    public final static String SID = "sid";
    public final static String ID = "id";
    public final static String METHOD = "method";
    public final static String PARAMS = "params";

    /**
     * 界面传送过来的
     */
    private String _debugId;
    /**
     * 界面序号
     */
    private String _cid;

    /**
     * 脚本分配的序号
     */
    private String _sid;

    /**
     * 序号
     */
    private long id;

    /**
     * 已调用方法
     */
    private final String method;

    /**
     * 参数
     */
    private final Params params;

    private Command(String jsonStr) throws JSONException {
        this(JSONObject.parseObject(jsonStr));
    }

    private Command(JSONObject json) throws JSONException {
        this._debugId = json.getString(DEBUGID);
        this._cid = json.getString(CID);
        this._sid = json.getString(SID);
        // 未提供id时按0处理
        Long id = json.getLong(ID);
        this.id = id == null ? 0 : id;
        this.method = json.getString(METHOD);
        // A params key holding JSON null is treated like a missing one and leaves params null.
        if (json.get(PARAMS) != null) {
            JSONObject paramsJson = json.getJSONObject(PARAMS);
            this.params = new Params(paramsJson);
        } else {
            this.params = null;
        }
    }

    /**
     * Used by the event and method factories; debugId, cid and sid start null, and only debugId
     * and sid have setters.
     */
    private Command(long id, String method, Params params) {
        this.id = id;
        this.method = method;
        this.params = params;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    /**
     * 获取相关的参数<br>
     *
     */
    public Params getParams() {
        return params;
    }

    public String getDebugId() {
        return _debugId;
    }

    public String getCid() {
        return _cid;
    }

    public String getSid() {
        return _sid;
    }

    public void setSid(String sid) {
        this._sid = sid;
    }

    public void setDebugId(String debugId) {
        this._debugId = debugId;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        if (_debugId != null) {
            json.put(DEBUGID, _debugId);
        }
        if (_cid != null) {
            json.put(CID, _cid);
        }
        if (_sid != null) {
            json.put(SID, _sid);
        }
        RequestSequence.setId(json, id);
        json.put(METHOD, method);
        // Null params become {} rather than being left out.
        json.put(PARAMS, params == null ? emptyParams : params.getJSONObject());
        return json.toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
