/*
 * Records one timed debug message. create stamps the begin time, and close stamps the end time and
 * stores the span in the registry under its debug id. The debugger-disable method is the
 * exception: it is stored at creation with a zero duration, and close skips it so that it is not
 * added twice. DebugCallChain later reads these spans to build its report.
 */
package kd.sdk.kingscript.debug.callchain;

import java.text.SimpleDateFormat;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.debug.client.inspect.command.MessageType;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;

/**
 * 调试调用链中的单次调用记录
 */
public class DebugCallSpan implements AutoCloseable {

    private String debugId;
    /**
     * 调用请求序号
     */
    private long sid;
    /**
     * 消息通道标识
     */
    private String cid;
    /**
     * Holds a MessageType ordinal; it drives both the sort order and the request arrow in
     * toSimpleString.
     */
    private int messageType;
    private String method;
    /**
     * Epoch milliseconds from System.currentTimeMillis.
     */
    private long tsBegin;
    /**
     * Stays 0 until close runs, except for disable spans.
     */
    private long tsEnd;
    /**
     * Starts with the instance IP, followed by " | " and the caller's detail.
     */
    private String detail;
    /**
     * create never sets this, so a span is non-remote unless setRemoteCall(true) is called. The
     * flag decides whether DebugCallChain adds its duration or counts it as a remote call.
     */
    private boolean remoteCall;

    static DebugCallSpan create(String debugId, String cid, String sid
            , String method, MessageType type, String detail) {
        DebugCallSpan span = new DebugCallSpan();
        span.debugId = debugId;
        // A null channel id is shown as "-".
        span.cid = cid == null ? "-" : cid;
        // A null or empty sid becomes 0; a non-numeric one makes parseLong throw
        // NumberFormatException.
        span.sid = sid != null && !sid.isEmpty() ? Long.parseLong(sid) : 0;
        span.method = method;
        // type must not be null.
        span.messageType = type.ordinal();
        span.detail = AccountProvider.get().getInstanceIp() + " | " + detail;
        span.tsBegin = System.currentTimeMillis();
        // method must not be null, because both this check and close call equals on it.
        if (method.equals(DebuggerDisable.METHOD)) {
            span.tsEnd = span.tsBegin;
            //禁用调试时立刻提交调用记录
            DebugInfoRegistry.get().addDebugCallSpan(debugId, span);
        }
        return span;
    }

    public String getDebugId() {
        return debugId;
    }

    public void setDebugId(String debugId) {
        this.debugId = debugId;
    }

    public long getSid() {
        return sid;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public long getTsBegin() {
        return tsBegin;
    }

    public void setTsBegin(long tsBegin) {
        this.tsBegin = tsBegin;
    }

    public long getTsEnd() {
        return tsEnd;
    }

    public void setTsEnd(long tsEnd) {
        this.tsEnd = tsEnd;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isRemoteCall() {
        return remoteCall;
    }

    public void setRemoteCall(boolean remoteCall) {
        this.remoteCall = remoteCall;
    }

    public String toDetailString(SimpleDateFormat sdf) {
        StringBuilder sb = new StringBuilder(128)
                .append(toSimpleString(sdf));
        // Adds the duration in milliseconds, then the detail.
        sb.append(", ").append(tsEnd - tsBegin);
        sb.append(", ").append(detail);
        return sb.toString();
    }

    public String toSimpleString(SimpleDateFormat sdf) {
        StringBuilder sb = new StringBuilder(64);
        //根据消息类型区分请求消息与其他消息
        boolean request = messageType == MessageType.REQUEST_METHOD.ordinal();
        // "-->" marks request messages and "<--" marks all other message types.
        sb.append(request ? "-->" : "<--");
        // Example output: "-->c1-7 m 10:15:30.250" for cid c1, sid 7 and method m.
        sb.append(cid).append('-').append(sid)
                .append(' ')
                .append(method)
                .append(' ')
                .append(sdf.format(tsBegin));
        return sb.toString();
    }

    @Override
    public void close() {
        // Stamps the end time even for disable spans, though those are not stored again.
        this.tsEnd = System.currentTimeMillis();
        // Disable spans were already stored by create, so adding them here would record them
        // twice.
        if (!method.equals(DebuggerDisable.METHOD)) {
            DebugInfoRegistry.get().addDebugCallSpan(this.debugId, this);
        }
    }
}
