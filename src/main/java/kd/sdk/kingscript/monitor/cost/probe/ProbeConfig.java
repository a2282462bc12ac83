/*
 * Loads probe settings from system properties once, at class initialization: the loop check step
 * and a JSON array of probe items. Each item becomes a ProbeItemConfig, either of the class named
 * by configClass or the default one, initialized from its JSON object and stored under its name.
 * ProbeContext looks up a name first with an account id and "#" prefix, so items can be keyed per
 * account.
 */
package kd.sdk.kingscript.monitor.cost.probe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.log.Loggable;
import kd.sdk.kingscript.monitor.cost.probe.config.DefaultProbeItemConfig;
import kd.sdk.kingscript.monitor.cost.probe.config.ProbeItemConfig;
import kd.sdk.kingscript.util.JsonUtil;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class ProbeConfig implements Loggable {

    @ConfigurableItem(desc = "探针配置(json格式): [{'name':'xxx','maxTimes':10000,'checkImmediately':true,'allowLoop':false},{...},...]")
    public static final String CONFIG_KINGSCRIPT_MONITOR_PROBE_ITEMS = "kingscript.monitor.probe.items";

    @ConfigurableItem(desc = "循环检测步长")
    public static final String CONFIG_KINGSCRIPT_MONITOR_PROBE_LOOP_CHECK_STEP = "kingscript.monitor.probe.loopCheckStep";

    // Only name and configClass are read in this class; the other keys are not used here.
    public static final String CONFIG_ITEM_NAME = "name";
    public static final String CONFIG_ITEM_CONFIG_CLASS = "configClass";
    public static final String CONFIG_ITEM_ALLOW_LOOP_ACCESS = "allowLoopAccess";
    public static final String CONFIG_ITEM_CHECK_IMMEDIATELY = "checkImmediately";
    public static final String CONFIG_ITEM_CHECK_LEVEL = "checkLevel";

    private static int loopCheckStep = 1;
    private static Map<String,ProbeItemConfig> itemConfigMap = new ConcurrentHashMap<>();

    static {
        // A non-numeric property value makes parseInt throw during class initialization.
        loopCheckStep = Integer.parseInt(System.getProperty(CONFIG_KINGSCRIPT_MONITOR_PROBE_LOOP_CHECK_STEP,String.valueOf(loopCheckStep)));
        String items = System.getProperty(CONFIG_KINGSCRIPT_MONITOR_PROBE_ITEMS);
        if (items != null && !items.isEmpty()) {
            JSONArray array = JsonUtil.parseArray(items);
            int n = array.size();
            for (int i = 0; i < n; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                ProbeItemConfig config = null;
                // A configClass needs a public no-argument constructor; if loading or creating it
                // fails, the error is logged and the item is skipped.
                String configClass = jsonObject.getString(CONFIG_ITEM_CONFIG_CLASS);
                if (configClass != null) {
                    try {
                        Class<?> aClass = Class.forName(configClass);
                        config = (ProbeItemConfig) aClass.newInstance();
                    } catch (Exception e) {
                        logger.error("Create " + configClass + " error: " + e.getMessage(), e);
                        continue;
                    }
                } else {
                    config = new DefaultProbeItemConfig();
                }
                // Initialization happens before the name check, so an item without a name is built
                // and then dropped; a repeated name replaces the earlier entry.
                config.initialize(jsonObject);
                String name = jsonObject.getString(CONFIG_ITEM_NAME);
                if (name != null) {
                    itemConfigMap.put(name, config);
                    logger.info("ProbeConfig setup " + name + "=" + config);
                }
            }
        }
    }

    public static int getLoopCheckStep() {
        return loopCheckStep;
    }

    public static ProbeItemConfig get(String item) {
        return itemConfigMap.get(item);
    }

    private ProbeConfig() {}
}
