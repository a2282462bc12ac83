/*
 * Supplies a Truffle execution event node with no behaviour of its own, which an instrumentation
 * can attach in place of a real breakpoint node. tryMask decides, per instrumented section,
 * whether to mask it.
 */
package kd.sdk.kingscript.debug.breakpoint;

import com.oracle.truffle.api.instrumentation.EventContext;
import com.oracle.truffle.api.instrumentation.ExecutionEventNode;
import com.oracle.truffle.api.source.Source;
import com.oracle.truffle.api.source.SourceSection;

/**
 * 用于屏蔽断点的空事件节点
 */
public class MaskedBreakpointNode extends ExecutionEventNode {

    public static MaskedBreakpointNode tryMask(EventContext context)
    {
        // 插桩区段覆盖整个源码时返回屏蔽节点，否则返回 null
        SourceSection sourceSection = context.getInstrumentedSourceSection();
        Source source = sourceSection.getSource();
        int totalLength = source.getLength();
        int sectionLength = sourceSection.getCharLength();
        // Lengths are in characters, e.g. a 120-character source is masked only for a section of
        // all 120 characters; null tells the caller not to mask.
        if (totalLength == sectionLength) {
            return new MaskedBreakpointNode();
        }

        return null;
    }

}
