/*
 * Provides the trans_normal_all Babel plugin, loaded from a bundled script resource and limited to
 * normal mode. getInstance lazily shares one instance under a lock, while the public constructor
 * still allows separate instances.
 */
package kd.sdk.kingscript.transpiler.plugin;

import kd.sdk.kingscript.transpiler.PluginAndPresetMode;
import kd.sdk.kingscript.transpiler.TranspilerConst;

public class TransNormalAllPlugin extends AbstractBabelPlugin {

    private static TransNormalAllPlugin INSTANCE;

    public synchronized static TransNormalAllPlugin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TransNormalAllPlugin();
        }
        return INSTANCE;
    }

    public TransNormalAllPlugin() {
        super("trans_normal_all", TransNormalAllPlugin.class.getResource(TranspilerConst.asset_babel_plugin_trans_normal_all));
    }

    @Override
    public PluginAndPresetMode getMode() {
        return PluginAndPresetMode.NORMAL;
    }
}
