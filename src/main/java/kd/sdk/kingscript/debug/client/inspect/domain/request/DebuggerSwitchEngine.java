package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONArray;
import com.oracle.truffle.tools.chromeinspector.server.InspectServerSession;
import com.oracle.truffle.tools.utils.json.JSONObject;

import java.util.List;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.ErrorResponse;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.inspect.interceptor.CustomCommandInterceptor;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.exception.ScriptException;

/**
 * Switch JS Engine.<br>
 * <br>
 * The cached replayable messages are attached to the request and replayed on the new engine,
 * so the provider does not need to resend commands such as Debugger.enable.
 * <br>
 *
 * parameters: <br>
 *
 * replayMessageList: [“{msg1}”, “{msg2}”...] // list of json messages cached by backend<br>
 *
 * replayResultList: [“{msg1}”, “{msg2}”...]<br>
 * results for replayMessageList<br>
 */
public class DebuggerSwitchEngine extends AbstractMethodInterceptor implements CustomCommandInterceptor {

    public static final String METHOD = "Debugger.switchEngine";

    public static final String REQUEST_MESSAGE = Command.createMethod(METHOD, null).toJSONString();

    public static final String PARAMS_REPLAY_REQUEST = "replayMessageList";
    public static final String PARAMS_REPLAY_RESPONSE = "replayResultList";

    /**
     * inserted replay params into original Command params
     *
     * @param debugId debug id whose cached replay messages are attached
     * @param requestMessage reserved for customize of custom interceptor
     * @param requestCommand Command to be processed
     * @return json message after processing
     */
    @Override
    public String interceptRequest(String debugId, String requestMessage, Command requestCommand) {

        DebugInfoRegistry diRegistry = DebugInfoRegistry.get();
        JSONArray replayList = new JSONArray();
        // replay messages cached by backend
        List<String> savedReplayMessageList = diRegistry.getReplayMessageList(debugId);
        // The saved order is kept, so the new engine replays the messages in the order they were
        // cached.
        replayList.addAll(savedReplayMessageList);

        Params params = requestCommand.getParams();
        // Any replayMessageList already in the params is overwritten; the backend cache is the
        // only source.
        params.getJSONObject().put(PARAMS_REPLAY_REQUEST, replayList);
        return requestCommand.toJSONString();
    }

    /**
     * cache messageJsonString for later replaying, replacing an earlier message of the same method
     *
     * @param debugId debugId
     * @param method method key
     * @param messageJsonString messageJsonString
     */
    public static void saveForReplay(String debugId, String method, String messageJsonString) {
        // The method key decides what is replaced: a later message under the same key drops the
        // earlier one.
        DebugInfoRegistry.get().removeThenAddReplayMessage(debugId, method, messageJsonString);
    }

    /**
     * replays every message in the command's replay list and collects the results;
     * throws if any replayed command returns an error
     *
     * @param debugId debug id of the engine the command replays on
     * @param command command to be processed
     * @param postProcessor CommandPostProcessor for this command
     * @param call processCommand(...) logic class
     * @return replay result
     */
    public static com.oracle.truffle.tools.chromeinspector.commands.Params replay(String debugId, com.oracle.truffle.tools.chromeinspector.commands.Command
            command, InspectServerSession.CommandPostProcessor postProcessor, ProcessCommandCall call) {

        com.oracle.truffle.tools.utils.json.JSONArray replayResultList = new com.oracle.truffle.tools.utils.json.JSONArray();

        com.oracle.truffle.tools.utils.json.JSONObject paramsJson = command.getParams().getJSONObject();

        com.oracle.truffle.tools.utils.json.JSONArray replayRequestList = paramsJson
                .getJSONArray(PARAMS_REPLAY_REQUEST);

        // Each entry is expected to be a JSON string; a non-string entry fails the cast.
        for (Object replayMsg : replayRequestList) {
            com.oracle.truffle.tools.chromeinspector.commands.Command replayCmd =
                    new com.oracle.truffle.tools.chromeinspector.commands.Command(((String) replayMsg));


            // Replays run one at a time, through the same post-processor as a normal command.
            JSONObject replayRet = call.processCommand(replayCmd, postProcessor);
            // The first error stops the replay: later messages are not run, and the results
            // collected so far are lost with the exception.
            if (replayRet.has(ErrorResponse.ERROR)) {
                JSONObject errorJson = replayRet.getJSONObject(ErrorResponse.ERROR);
                String error = "[" + debugId + "] " + METHOD + " error, replay " + replayCmd.getMethod()
                        + " return: " + errorJson.getString(ErrorResponse.MESSAGE) + "(error code: " + errorJson.getLong(ErrorResponse.CODE) + ").";
                throw new ScriptException(error);
            }
            // Each result is stored as JSON text, so replayResultList lines up index by index with
            // replayMessageList.
            replayResultList.put(replayRet.toString());
        }

        JSONObject params = new JSONObject();
        params.put(PARAMS_REPLAY_RESPONSE, replayResultList);
        com.oracle.truffle.tools.chromeinspector.commands.Params ret =
                new com.oracle.truffle.tools.chromeinspector.commands.Params(params);
        return ret;
    }

    @FunctionalInterface
    public interface ProcessCommandCall {

        JSONObject processCommand(com.oracle.truffle.tools.chromeinspector.commands.Command command, InspectServerSession.CommandPostProcessor
                postProcessor);

    }
    /**
     * Marker: requests whose interceptor implements this are cached in the first engine round and
     * replayed after a switch.
     */
    public interface Replayable {}
}
