package kd.sdk.kingscript.debug.client.inspect.command;

/**
 * 消息类型<br>
 *
 */
public enum MessageType {
    /**
     * 请求方法<br>
     *
     */
    REQUEST_METHOD,

    /**
     * 响应方法<br>
     * 含有id，返回数据<br>
     *
     */
    RESPONSE_METHOD,

    /**
     * 事件<br>
     * 含有相应参数，id为-1<br>
     *
     */
    EVENT,
}
