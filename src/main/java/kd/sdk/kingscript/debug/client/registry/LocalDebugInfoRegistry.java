/*
 * In-heap registry that keeps all debug session state in concurrent maps. A composite key of pool,
 * formatted script path and session id maps to a debugId, and each debugId owns one lazily created
 * DebugInfo. Any per-session getter or setter creates that DebugInfo on first use. unRegister
 * drops it along with the route keys and the keep-alive mark. Disabled ids live in a separate
 * expiring cache that unRegister does not touch, so an id stays disabled until its entry expires.
 */
package kd.sdk.kingscript.debug.client.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.sdk.kingscript.debug.cache.expiring.ExpiringCache;
import kd.sdk.kingscript.debug.callchain.DebugCallSpan;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.util.Tuple;

/**
 * 保存在本地内存（堆）中。
 */
final class LocalDebugInfoRegistry implements DebugInfoRegistry {

    /**
     * Backspace separates the three key parts, so findEnginePoolName can cut the pool name back
     * out at the first delimiter.
     */
    private final static char scriptPathKeyDelim = '\b';

    /**
     * Mutable state of one debug session. The counters are atomic and the script-id map is
     * concurrent, while contextId, echoCommand, keepAlive and userName are plain fields with no
     * synchronization.
     */
    private static class DebugInfo {

        final String debugId;

        String userName;

        AtomicInteger requestEngineRound = new AtomicInteger();

        AtomicLong nextSID = new AtomicLong();

        /**
         * Zero means no runtime context is recorded; removeRuntimeExecutionContextId resets the
         * field to it.
         */
        long contextId = 0;

        Map<String, String> scriptPathIdMap = new ConcurrentHashMap<>();

        //待重放的消息：方法名与请求消息，同一方法只保留最后一条。
        List<Tuple<String, String>> replayMessageList = new ArrayList<>(16);

        Map<String, String> env = new HashMap<>();

        List<DebugCallSpan> callSpanList = Collections.synchronizedList(new LinkedList<>());

        boolean echoCommand;

        Tuple<Long, Long> keepAlive;

        private DebugInfo(String debugId) {
            this.debugId = debugId;
        }
    }

    private DebugInfo getDebugInfo(String debugId) {
        DebugInfo debugInfo = debugInfoMap.get(debugId);
        if (debugInfo == null) {
            // A plain get first skips computeIfAbsent on the common path; computeIfAbsent makes
            // callers racing on a new id share one instance.
            debugInfo = debugInfoMap.computeIfAbsent(debugId, k -> new DebugInfo(debugId));
        }
        return debugInfo;
    }

    /**
     * Shared by all instances and created with a one-day expiry; each removal is logged with its
     * cause.
     */
    private static final ExpiringCache disabledDebugIdSet
            = ExpiringCache.createLocal(1L, TimeUnit.DAYS)
            .setRemovalListener((key, value, removalCause) -> {
                Logs.getLogger().info("[LocalDebugInfoRegistry] DisabledDebugId " + key + " was removed, cause is " + removalCause + ".");
            });

    /**
     * Maps a route key from genKey to the debugId that registered it; several keys may point to
     * one id.
     */
    private Map<String, String> scriptPathMap = new ConcurrentHashMap<>();

    private Map<String, DebugInfo> debugInfoMap = new ConcurrentHashMap<>();

    private Set<String> keepAliveDebugIdSet = new ConcurrentSkipListSet<>();

    private String genKey(String enginePoolName, String scriptPath, String sessionId) {
        // For example, pool "p1" and session "s9" give p1, '\b', the formatted path, '\b', s9, so
        // the same script in another pool or session gets a different key.
        return enginePoolName + scriptPathKeyDelim + ScriptPathFormat.format(scriptPath) + scriptPathKeyDelim + sessionId;
    }

    @Override
    public void register(String debugId, String[] scriptPaths, String enginePoolName, String sessionId, String userName) {
        // The DebugInfo is created even when scriptPaths is empty; registering an existing key
        // again overwrites its previous debugId.
        getDebugInfo(debugId).userName = userName;
        for (String scriptPath : scriptPaths) {
            String key = genKey(enginePoolName, scriptPath, sessionId);
            scriptPathMap.put(key, debugId);
        }
    }

    @Override
    public boolean hasRegistered(String debugId) {
        // Scans every route; true only if at least one script path was registered for the id.
        return scriptPathMap.values().contains(debugId);
    }

    @Override
    public void setEnv(String debugId, Map<String, String> env) {
        Map<String, String> map = getDebugInfo(debugId).env;
        // Clearing and then copying keeps the same map instance, so views already returned by
        // getEnv show the new contents.
        map.clear();
        map.putAll(env);
    }

    @Override
    public Map<String, String> getEnv(String debugId) {
        return Collections.unmodifiableMap(getDebugInfo(debugId).env);
    }

    @Override
    public String findDebugId(String scriptPath, String enginePoolName, String sessionId) {
        String key = genKey(enginePoolName, scriptPath, sessionId);
        return scriptPathMap.get(key);
    }

    @Override
    public String getDebuggingInfo(String scriptPath) {
        scriptPath = ScriptPathFormat.format(scriptPath);
        // Iterates a snapshot of the sessions. The path is formatted before lookup, so it matches
        // only paths stored by setScriptId in that same form. Returns the first non-disabled
        // session's user, or null.
        for (DebugInfo di : new ArrayList<>(debugInfoMap.values())) {
            if (di.scriptPathIdMap.containsKey(scriptPath) && !isDisabled(di.debugId)) {
                return "Current debugging user: " + di.userName;
            }
        }
        return null;
    }

    @Override
    public String findEnginePoolName(String debugId) {
        String key = null;
        // Takes the first route that points to this id, so an id registered under several pools
        // reports whichever one the map yields first.
        for (Map.Entry<String, String> item : scriptPathMap.entrySet()) {
            if (item.getValue().equals(debugId)) {
                key = item.getKey();
                break;
            }
        }
        if (key != null) {
            // For key "p1" + '\b' + path + '\b' + "s9", indexOf returns 2 and the result is "p1".
            return key.substring(0, key.indexOf((int) scriptPathKeyDelim));
        }
        return null;
    }

    @Override
    public int incRequestEngineRound(String debugId) {
        // Atomic, so concurrent callers each get a distinct round; a new session's first call
        // returns 1.
        return getDebugInfo(debugId).requestEngineRound.incrementAndGet();
    }

    @Override
    public int getRequestEngineRound(String debugId) {
        return getDebugInfo(debugId).requestEngineRound.get();
    }

    @Override
    public void removeThenAddReplayMessage(String debugId, String method, String requestMessage) {
        List<Tuple<String, String>> list = getDebugInfo(debugId).replayMessageList;
        // 移除与添加在同一把锁内：每个方法只保留一条
        synchronized (list) {
            // The nested call locks the same list again, which the reentrant monitor allows. For
            // example, [(A,m1),(B,m2)] plus (A,m3) becomes [(B,m2),(A,m3)], so the replaced method
            // moves to the end.
            removeReplayMessage(debugId, method);
            list.add(new Tuple<>(method, requestMessage));
        }
    }

    @Override
    public void removeReplayMessage(String debugId, String method) {
        List<Tuple<String, String>> list = getDebugInfo(debugId).replayMessageList;
        synchronized (list) {
            int i = 0;
            // Iterating a copy lets the loop remove from the real list by index. i equals the
            // copy's position because nothing is removed before the return, and only the first
            // match is removed.
            for (Tuple<String, String> tuple : new ArrayList<>(list)) {
                if (tuple.getKey().equals(method)) {
                    list.remove(i);
                    return;
                }
                i++;
            }
        }
    }

    @Override
    public List<String> getReplayMessageList(String debugId) {
        List<Tuple<String, String>> list = getDebugInfo(debugId).replayMessageList;
        List<String> ret;
        synchronized (list) {
            ret = new ArrayList<>();
            // Returns only the request messages, in insertion order, in a new list the caller can
            // change without touching the registry.
            for (Tuple<String, String> tuple : new ArrayList<>(list)) {
                ret.add(tuple.getValue());
            }
        }
        return ret;
    }

    @Override
    public long nextSID(String debugId) {
        // Pre-increments, so after setSID(id, 10) the next call returns 11; a new session starts
        // at 1.
        return getDebugInfo(debugId).nextSID.incrementAndGet();
    }

    @Override
    public void setSID(String debugId, long sid) {
        getDebugInfo(debugId).nextSID.set(sid);
    }

    @Override
    public void setRuntimeExecutionContextId(String debugId, long contextId) {
        getDebugInfo(debugId).contextId = contextId;
    }

    @Override
    public long getRuntimeExecutionContextId(String debugId) {
        return getDebugInfo(debugId).contextId;
    }

    @Override
    public void removeRuntimeExecutionContextId(String debugId) {
        getDebugInfo(debugId).contextId = 0L;
    }

    @Override
    public void setScriptId(String debugId, String scriptPath, String scriptId) {
        getDebugInfo(debugId).scriptPathIdMap.put(scriptPath, scriptId);
    }

    @Override
    public String getScriptId(String debugId, String scriptPath) {
        return getDebugInfo(debugId).scriptPathIdMap.get(scriptPath);
    }

    @Override
    public String getScriptPath(String debugId, String scriptId) {
        // Reverse lookup by linear scan; returns the path of the first entry with this id, or
        // null.
        for (Map.Entry<String, String> item : getDebugInfo(debugId).scriptPathIdMap.entrySet()) {
            if (item.getValue().equals(scriptId)) {
                return item.getKey();
            }
        }
        return null;
    }

    @Override
    public void unRegister(String debugId) {
        // 一个调试会话可注册多个脚本路径，需全部移除
        scriptPathMap.entrySet().removeIf(item -> item.getValue().equals(debugId));
        // Drops the counters, env, replay messages and spans; a later call for this id starts from
        // a fresh DebugInfo.
        debugInfoMap.remove(debugId);
        keepAliveDebugIdSet.remove(debugId);
    }

    @Override
    public boolean isDisabled(String debugId) {
        return disabledDebugIdSet.containsKey(debugId);
    }

    @Override
    public void setDisable(String debugId) {
        // isDisabled checks only that the key is present; the entry leaves under the cache's
        // one-day setting, not on unRegister.
        disabledDebugIdSet.set(debugId, System.currentTimeMillis());
    }

    @Override
    public boolean isEchoCommand(String debugId) {
        return getDebugInfo(debugId).echoCommand;
    }

    @Override
    public void setEchoCommand(String debugId, boolean echo) {
        getDebugInfo(debugId).echoCommand = echo;
    }

    @Override
    public void addDebugCallSpan(String debugId, DebugCallSpan span) {
        // The list is synchronized, so adds from different threads are not lost;
        // getDebugCallSpanList hands out a copy.
        getDebugInfo(debugId).callSpanList.add(span);
    }

    @Override
    public List<DebugCallSpan> getDebugCallSpanList(String debugId) {
        return new ArrayList<>(getDebugInfo(debugId).callSpanList);
    }

    @Override
    public Tuple<Long, Long> getKeepAlive(String debugId) {
        return getDebugInfo(debugId).keepAlive;
    }

    @Override
    public void setKeepAlive(String debugId, Tuple<Long, Long> keepAlive) {
        getDebugInfo(debugId).keepAlive = keepAlive;
        // Marks the id for getKeepAliveDebugIdList; removeKeepAlive clears only this mark and
        // leaves the stored tuple in place.
        keepAliveDebugIdSet.add(debugId);
    }

    @Override
    public List<String> getKeepAliveDebugIdList() {
        return new ArrayList<>(keepAliveDebugIdSet);
    }

    @Override
    public void removeKeepAlive(String debugId) {
        keepAliveDebugIdSet.remove(debugId);
    }
}
