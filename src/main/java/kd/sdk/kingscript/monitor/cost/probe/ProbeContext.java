/*
 * Keeps a per-thread chain of probe contexts: enter pushes one, leave pops it, and nested contexts
 * share the outermost one's summary map. touch adds data only for names that have a config,
 * summing it per name and checking at once when the config asks for that. When the outermost
 * context is left, the remaining configs are checked, and the LimitExceededException messages are
 * grouped by check level with one action call per level. enter and leave must be paired on the
 * same thread.
 */
package kd.sdk.kingscript.monitor.cost.probe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.exception.LimitExceededException;
import kd.sdk.kingscript.monitor.cost.probe.action.LimitExceededAction;
import kd.sdk.kingscript.monitor.cost.probe.config.ProbeCheckLevel;
import kd.sdk.kingscript.monitor.cost.probe.config.ProbeItemConfig;
import kd.sdk.kingscript.monitor.cost.probe.data.ProbeData;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ProbeContext {

    // Holds the innermost context of the current thread; each context keeps its parent to restore
    // on leave.
    private static final ThreadLocal<ProbeContext> th = new ThreadLocal<>();
    private static final String DELIM = "#";

    private final ProbeContext parent;
    private final Map<String, ProbeData> summaryDataMap;

    public static void enter() {
        new ProbeContext();
    }

    // Calling leave with no context entered does nothing.
    public static void leave() {
        ProbeContext pc = th.get();
        if (pc != null) {
            pc.doLeave();
        }
    }

    public static ProbeContext get() {
        return th.get();
    }

    private ProbeContext() {
        this.parent = th.get();
        // nested contexts share the outermost context's summary data
        this.summaryDataMap = parent == null ? new HashMap<>() : parent.summaryDataMap;
        th.set(this);
    }

    public Collection<ProbeData> getProbeData() {
        // A read-only live view over the shared map, not a copy.
        return Collections.unmodifiableCollection(summaryDataMap.values());
    }

    public ProbeData getProbeData(String name) {
        return summaryDataMap.get(name);
    }

    private void doLeave() {
        if (parent == null) {
            // The thread's context is cleared before the deferred checks, so it is gone even if a
            // check or action throws.
            th.remove();
        } else {
            th.set(parent);
        }

        // 嵌套的上下文共用最外层的汇总数据：只在最外层离开时检查
        if (parent == null) {
            checkAtLeave();
        }
    }

    void touch(ProbeData probeData) {

        // Names with no config are not recorded at all, so they never appear in getProbeData.
        ProbeItemConfig config = getConfig(probeData.getName());
        if (config != null) {
            ProbeData sumData = sum(probeData.getName(), probeData);
            if (config.isCheckImmediately()) {
                config.getChecker().check(sumData, config);
            }
        }
    }

    private ProbeData sum(String name, ProbeData probeData) {
        ProbeData sumData = summaryDataMap.get(name);
        if (sumData == null) {
            try {
                // The first touch of a name creates an empty summary of the same class as the
                // incoming data, which needs a no-argument constructor; each later touch is summed
                // into it.
                sumData = (ProbeData) probeData.getClass().newInstance();
                sumData.setName(name);
            } catch (Exception e) {
                throw new RuntimeException("New instance error: " + probeData.getClass().getName(), e);
            }
            summaryDataMap.put(name, sumData);
        }
        sumData.sum(probeData);
        return sumData;
    }

    private void checkAtLeave() {
        if (!summaryDataMap.isEmpty()) {
            // The TreeMap orders check levels by their natural order, which sets the order in
            // which actions fire.
            Map<ProbeCheckLevel, StringBuilder> sbMap = new TreeMap<>();
            for (Map.Entry<String, ProbeData> entry : summaryDataMap.entrySet()){
                String name = entry.getKey();
                ProbeItemConfig config = getConfig(name);
                if (config != null && !config.isCheckImmediately()) {
                    ProbeData sumData = entry.getValue();
                    try {
                        config.getChecker().check(sumData, config);
                    } catch (LimitExceededException e) {
                        // Messages of the same level are joined with newlines; exceptions other
                        // than LimitExceededException escape and skip the remaining checks.
                        StringBuilder sb = sbMap.computeIfAbsent(config.getCheckLevel(), k -> new StringBuilder());
                        if (sb.length() != 0) {
                            sb.append('\n');
                        }
                        sb.append(e.getMessage());
                    }
                }
            }

            if (!sbMap.isEmpty()) {
                for (Map.Entry<ProbeCheckLevel, StringBuilder> item : sbMap.entrySet()) {
                    LimitExceededAction.getAction(item.getKey()).onLimitExceeded(item.getValue().toString());
                }
            }
        }
    }

    // An account-specific entry wins: for account a1 and probe sql, "a1#sql" is looked up first,
    // then "sql".
    static ProbeItemConfig getConfig(String name) {
        String accountId = AccountProvider.get().getAccountId();
        ProbeItemConfig accountConfig = ProbeConfig.get(accountId + DELIM + name);
        if (accountConfig != null) {
            return accountConfig;
        }
        return ProbeConfig.get(name);
    }
}
