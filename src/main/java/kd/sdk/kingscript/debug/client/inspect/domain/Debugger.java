/*
 * Client-side facade for the Debugger domain. The notify methods send event messages through
 * sendBack and return nothing. Every other method builds one request, passes it to requestSync and
 * returns the reply text unchanged, which AbstractDomain.isErrorResponse can classify. The ByUrl
 * variants first map a URL to a script id through DebuggerScriptParsed for this client's debugId,
 * and the class keeps no state beyond the client.
 */
package kd.sdk.kingscript.debug.client.inspect.domain;

import kd.sdk.kingscript.debug.client.LocalDebugClient;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerEvalBegan;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerEvalEnded;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerPaused;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerPrepared;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerResumed;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerScriptParsed;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerDisable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEchoCommand;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEnable;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerEvaluateOnCallFrame;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGetPossibleBreakpoints;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGetProperties;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGetScriptSource;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerGo;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerKeepAlive;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPause;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerPrepare;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerReady;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerRemoveBreakpoint;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerResume;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointByUrl;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetBreakpointsActive;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetPauseOnExceptions;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetSkipAllPauses;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSetVariableValue;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepInto;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepOut;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerStepOver;
import kd.sdk.kingscript.debug.client.inspect.domain.request.DebuggerSwitchEngine;

public class Debugger extends AbstractDomain {

    public Debugger(LocalDebugClient debugClient) {
        super(debugClient);
    }

    /**
     * Sends the same prebuilt DebuggerPaused message on every call; the prepared and resumed
     * notices below work the same way.
     */
    public void notifyPaused() {
        debugClient.sendBack(DebuggerPaused.REQUEST_MESSAGE);
    }

    public void notifyPrepared() {
        debugClient.sendBack(DebuggerPrepared.REQUEST_MESSAGE);
    }

    public void notifyResumed() {
        debugClient.sendBack(DebuggerResumed.REQUEST_MESSAGE);
    }

    /**
     * Unlike the fixed notices, the began and ended events are built on each call from the script
     * path and description.
     */
    public void notifyDebuggerEvalBegan(String scriptPath, String description) {
        debugClient.sendBack(DebuggerEvalBegan.create(scriptPath, description));
    }

    public void notifyDebuggerEvalEnded(String scriptPath, String description) {
        debugClient.sendBack(DebuggerEvalEnded.create(scriptPath, description));
    }



    /**
     * The reply string is returned as given; nothing here parses or checks it.
     */
    public String enable() {
        return debugClient.requestSync(DebuggerEnable.REQUEST_MESSAGE);
    }

    /**
     * Disable is on both RequestMethods whitelists, so it may be requested before prepare and
     * while snooping.
     */
    public String disable() {
        return debugClient.requestSync(DebuggerDisable.REQUEST_MESSAGE);
    }

    /**
     * Prepare is on the before-prepare whitelist but not the snoop one; with no script paths, an
     * empty array goes to DebuggerPrepare.create.
     */
    public String prepare(String enginePoolName, String... scriptPaths) {
        return debugClient.requestSync(DebuggerPrepare.create(enginePoolName, scriptPaths));
    }

    public String ready() {
        return debugClient.requestSync(DebuggerReady.REQUEST_MESSAGE);
    }

    public String go() {
        return debugClient.requestSync(DebuggerGo.REQUEST_MESSAGE);
    }

    public String pause() {
        return debugClient.requestSync(DebuggerPause.REQUEST_MESSAGE);
    }

    /**
     *
     * @param breakpointId Removes JavaScript breakpoint by given id.
     */
    public String removeBreakpoint(String breakpointId) {
        // RemoveBreakpoint is allowed before prepare and while snooping.
        return debugClient.requestSync(DebuggerRemoveBreakpoint.create(breakpointId));
    }

    /**
     * Always sends DebuggerResume.create(false); no method here passes true.
     */
    public String resume() {
        return debugClient.requestSync(DebuggerResume.create(false));
    }

    public String setBreakpointByUrl(String url, int lineNumber) {
        return setBreakpointByUrl(url, null, lineNumber, 0, "");
    }

    /**
     * Uses the same defaults as the two-argument form, with the caller's condition.
     */
    public String setBreakpointByUrl(String url, int lineNumber, String condition) {
        return setBreakpointByUrl(url, null, lineNumber, 0, condition);
    }

    /**
     * Both shorter breakpoint setters end here; this request is allowed before prepare and while
     * snooping.
     */
    public String setBreakpointByUrl(String url, String urlRegex, int lineNumber, int columnNumber, String condition) {
        return debugClient.requestSync(DebuggerSetBreakpointByUrl.create(url, urlRegex, lineNumber, columnNumber, condition));
    }

    /**
     * The mode enum is passed straight to DebuggerSetPauseOnExceptions.create.
     */
    public String setPauseOnExceptions(DebuggerSetPauseOnExceptions.Mode mode) {
        return debugClient.requestSync(DebuggerSetPauseOnExceptions.create(mode));
    }

    /**
     * Allowed before prepare and while snooping, unlike setSkipAllPauses below.
     */
    public String setBreakpointsActive(boolean active) {
        return debugClient.requestSync(DebuggerSetBreakpointsActive.create(active));
    }

    public String setSkipAllPauses(boolean skip) {
        return debugClient.requestSync(DebuggerSetSkipAllPauses.create(skip));
    }

    public String stepInto() {
        return debugClient.requestSync(DebuggerStepInto.REQUEST_MESSAGE);
    }

    public String stepOut() {
        return debugClient.requestSync(DebuggerStepOut.REQUEST_MESSAGE);
    }

    public String stepOver() {
        return debugClient.requestSync(DebuggerStepOver.REQUEST_MESSAGE);
    }

    /**
     * EvaluateOnCallFrame is on both whitelists; silent is passed through unchanged.
     */
    public String evaluateOnCallFrame(String callFrameId, String expression, boolean silent) {
        return debugClient.requestSync(DebuggerEvaluateOnCallFrame.create(callFrameId, expression, silent));
    }

    /**
     * The value goes to DebuggerSetVariableValue.create as an Object, with no conversion here.
     */
    public String setVariableValue(String callFrameId, int scopeNumber, String variableName, Object value) {
        return debugClient.requestSync(DebuggerSetVariableValue.create(callFrameId, scopeNumber, variableName, value));
    }

    public String switchEngine() {
        return debugClient.requestSync(DebuggerSwitchEngine.REQUEST_MESSAGE);
    }

    public String getProperties(String objectId) {
        return debugClient.requestSync(DebuggerGetProperties.create(objectId));
    }

    public String getScriptSource(String scriptId) {
        return debugClient.requestSync(DebuggerGetScriptSource.create(scriptId));
    }

    /**
     * Resolves the url to a script id keyed by this debugId, then delegates to getScriptSource;
     * getPossibleBreakpointsByUrl follows the same two steps.
     */
    public String getScriptSourceByUrl(String url) {
        return getScriptSource(DebuggerScriptParsed.getScriptId(debugClient.getDebugId(), url));
    }

    public String getPossibleBreakpoints(String scriptId, int lineIndex) {
        return debugClient.requestSync(DebuggerGetPossibleBreakpoints.create(scriptId, lineIndex));
    }

    public String getPossibleBreakpointsByUrl(String url, int lineIndex) {
        return getPossibleBreakpoints(DebuggerScriptParsed.getScriptId(debugClient.getDebugId(), url), lineIndex);
    }

    /**
     * KeepAlive is on both whitelists; the no-arg form leaves the timeout to
     * DebuggerKeepAlive.create().
     */
    public String keepAlive() {
        return debugClient.requestSync(DebuggerKeepAlive.create());
    }

    public String keepAlive(long timeout) {
        return debugClient.requestSync(DebuggerKeepAlive.create(timeout));
    }

    /**
     * EchoCommand is also allowed before prepare and while snooping.
     */
    public String echoCommand(boolean echo) {
        return debugClient.requestSync(DebuggerEchoCommand.create(echo));
    }
}
