/*
 * Per-session debug state, keyed by debugId. It covers which engine pool, script path and session
 * route to a debugger, plus environment variables, engine-request and sequence counters, the
 * runtime execution context and script path/id pairs. It also holds replayable request messages,
 * call spans, keep-alive data, and the disable and echo flags. get() returns the instance kept by
 * DebugInfoRegistryHolder. register and unRegister bracket a session, and the other methods read
 * or update its entries.
 */
package kd.sdk.kingscript.debug.client.registry;

import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.debug.callchain.DebugCallSpan;
import kd.sdk.kingscript.util.Tuple;

/**
 * 保存与调试相关的信息。
 */
public interface DebugInfoRegistry {

    @ConfigurableItem(desc = "脚本调试信息注册中心: DebugInfoRegistry")
    String CONFIG_DEBUG_DEBUGINFOREGISTRY = "kingscript.debug.DebugInfoRegistry";

    static DebugInfoRegistry get() {
        return DebugInfoRegistryHolder.HOLDER.get();
    }

    void register(String debugId, String[] scriptPaths, String enginePoolName, String sessionId, String userName);

    boolean hasRegistered(String debugId);

    void setEnv(String debugId, Map<String, String> env);

    Map<String, String> getEnv(String debugId);

    /**
     * Resolves the debugId whose register call listed this script path for the given pool and
     * session; the local store returns null when none did.
     */
    String findDebugId(String scriptPath, String enginePoolName, String sessionId);

    String getDebuggingInfo(String scriptPath);

    String findEnginePoolName(String debugId);

    int incRequestEngineRound(String debugId);

    int getRequestEngineRound(String debugId);

    void removeThenAddReplayMessage(String debugId, String method, String message);

    void removeReplayMessage(String debugId, String method);

    List<String> getReplayMessageList(String debugId);

    long nextSID(String debugId);

    void setSID(String debugId, long sid);

    void setRuntimeExecutionContextId(String debugId, long contextId);

    long getRuntimeExecutionContextId(String debugId);

    void removeRuntimeExecutionContextId(String debugId);

    void setScriptId(String debugId, String scriptPath, String scriptId);

    String getScriptId(String debugId, String scriptPath);

    String getScriptPath(String debugId, String scriptId);

    void unRegister(String debugId);

    boolean isDisabled(String debugId);

    void setDisable(String debugId);

    boolean isEchoCommand(String debugId);

    void setEchoCommand(String debugId, boolean echo);

    void addDebugCallSpan(String debugId, DebugCallSpan span);

    List<DebugCallSpan> getDebugCallSpanList(String debugId);

    Tuple<Long, Long> getKeepAlive(String debugId);

    void setKeepAlive(String debugId, Tuple<Long, Long> keepAlive);

    List<String> getKeepAliveDebugIdList();

    void removeKeepAlive(String debugId);
}
