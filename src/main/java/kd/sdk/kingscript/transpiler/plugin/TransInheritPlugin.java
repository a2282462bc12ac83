/*
 * Lazily creates one shared Babel plugin named trans_inherit from a bundled script resource;
 * getInstance is synchronized so concurrent first calls build a single instance.
 */
package kd.sdk.kingscript.transpiler.plugin;

import kd.sdk.kingscript.transpiler.TranspilerConst;

public class TransInheritPlugin extends AbstractBabelPlugin {
	private static TransInheritPlugin INSTANCE;

    public synchronized static TransInheritPlugin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TransInheritPlugin();
        }
        return INSTANCE;
    }

    private TransInheritPlugin() {
        super("trans_inherit", TransInheritPlugin.class.getResource(TranspilerConst.asset_babel_plugin_trans_inherit));
    }
}
