/*
 * Writes one log report of all call spans recorded for a debug id. The spans come from the
 * registry and are sorted in place. Their timings are then summed into totals. The summary is
 * followed by a filtered simple listing and a full listing. Any failure is logged instead of
 * thrown.
 */
package kd.sdk.kingscript.debug.callchain;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import kd.sdk.kingscript.debug.client.inspect.command.MessageType;
import kd.sdk.kingscript.debug.client.inspect.domain.event.RuntimeConsoleAPICalled;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerKeepAlive;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.log.Loggable;

/**
 * 调试调用链追踪，记录并输出调试消息的调用链
 */
public final class DebugCallChain {

    /**
     * The returned span is stored in the registry only when it is closed, or at once for the
     * debugger-disable method.
     */
    public static DebugCallSpan create(String debugId, String cid, String sid
            , String method, MessageType type, String detail) {
        return DebugCallSpan.create(debugId, cid, sid, method, type, detail);
    }

    public static void logCallChain(String debugId) {
        List<DebugCallSpan> spans = DebugInfoRegistry.get().getDebugCallSpanList(debugId);
        // An empty list produces no log at all.
        if (spans.isEmpty()) {
            return;
        }
        try {
            //对调用链进行排序，时间+序号+消息类型
            Collections.sort(spans, (o1, o2) -> {
                // Sorts by begin time, then by sid, then by message type ordinal. Example: begin
                // 100 against 105 gives -5, so the earlier span comes first.
                int dt = (int)(o1.getTsBegin() - o2.getTsBegin());
                if (dt == 0) {
                    dt = (int)(o1.getSid() - o2.getSid());
                }
                if (dt == 0) {
                    dt = o1.getMessageType() - o2.getMessageType();
                }
                return dt;
            });
            // Measured from the earliest begin to the end of the span that sorts last; example:
            // first begin 1000 and last end 1300 give 300.
            long totalCost = spans.get(spans.size() - 1).getTsEnd() - spans.get(0).getTsBegin();
            long insideCost = 0L;
            int remoteCall = 0;
            for (DebugCallSpan span : spans) {
                // Only non-remote spans add their duration; remote spans are only counted.
                if (!span.isRemoteCall()) {
                    insideCost += span.getTsEnd() - span.getTsBegin();
                } else {
                    remoteCall++;
                }
            }
            // The remainder of the total; example: total 300 and inside 120 give outside 180.
            long outsideCost = totalCost - insideCost;
            // Created per call and used only on this thread.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            StringBuilder log = new StringBuilder(4096)
                    .append("[DebugCallChain] ")
                    .append("{ totalCall: ").append(spans.size())
                    .append(", remoteCall: ").append(remoteCall)
                    .append(", totalCost: ").append(totalCost)
                    .append(", insideCost: ").append(insideCost)
                    .append(", outsideCost: ").append(outsideCost)
                    .append(", debugId: ").append(debugId)
                    .append(" } :");
            log.append("\r\n[simple]");
            int responseMessageType = MessageType.RESPONSE_METHOD.ordinal();
            for (DebugCallSpan span : spans) {
                // Response spans are left out of the simple listing.
                if (span.getMessageType() == responseMessageType) {
                    continue;
                }
                String method = span.getMethod();
                // Console-API and keep-alive messages are also left out here, though the full
                // listing below still includes them.
                if (!method.equals(RuntimeConsoleAPICalled.METHOD)
                    && !method.equals(DebuggerKeepAlive.METHOD)) {
                    log.append("\r\n\t").append(span.toSimpleString(sdf));
                }
            }
            log.append("\r\n[full]");
            for (DebugCallSpan span : spans) {
                log.append("\r\n\t").append(span.toDetailString(sdf));
            }
            Loggable.logger.info(log.toString());
        } catch (Throwable e) {
            // Catches Throwable so that a bad span cannot break the caller; the debug id is kept
            // in the message.
            Loggable.logger.error("[" + debugId + "] logCallChain error: " + e.getMessage(), e);
        }
    }
}
