/*
 * Runtime domain facade: turns script console output into RuntimeConsoleAPICalled events, tagged
 * log or error with this client's debugId, and sends them through sendBack. Enable, disable,
 * evaluate, getProperties and runIfWaitingForDebugger go through requestSync, and the reply text
 * is returned.
 */
package kd.sdk.kingscript.debug.client.inspect.domain;

import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.debug.client.inspect.domain.event.RuntimeConsoleAPICalled;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeEnable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeEvaluate;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeGetProperties;
import kd.sdk.kingscript.debug.client.inspect.domain.request.RuntimeRunIfWaitingForDebugger;

public class Runtime extends AbstractDomain {

    public Runtime(LocalDebugClient debugClient) {
        super(debugClient);
    }

    /**
     * The text object is handed to RuntimeConsoleAPICalled.create without conversion;
     * notifyConsoleError differs only in the error type.
     */
    public void notifyConsoleLog(Object text) {
        debugClient.sendBack(RuntimeConsoleAPICalled.create(
                RuntimeConsoleAPICalled.ConsoleAPICalledEventType.log, debugClient.getDebugId(),
                text));
    }

    public void notifyConsoleError(Object text) {
        debugClient.sendBack(RuntimeConsoleAPICalled.create(
                RuntimeConsoleAPICalled.ConsoleAPICalledEventType.error, debugClient.getDebugId(),
                text));
    }

    public String enable() {
        return debugClient.requestSync(RuntimeEnable.REQUEST_MESSAGE);
    }

    public String runIfWaitingForDebugger() {
        return debugClient.requestSync(RuntimeRunIfWaitingForDebugger.REQUEST_MESSAGE);
    }


    public String disable() {
        return debugClient.requestSync(RuntimeDisable.REQUEST_MESSAGE);
    }

    /**
     * @param expression 表达式
     * @param silent 是否静默
     */
    public String evaluate(String expression, boolean silent) {
        // Unlike Debugger.evaluateOnCallFrame, no call frame id is sent.
        return debugClient.requestSync(RuntimeEvaluate.create(expression, silent));
    }

    /**
     * Takes the same objectId input as Debugger.getProperties but sends a RuntimeGetProperties
     * request.
     */
    public String getProperties(String objectId) {
        return debugClient.requestSync(RuntimeGetProperties.create(objectId));
    }

}
