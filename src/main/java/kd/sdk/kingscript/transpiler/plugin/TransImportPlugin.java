/*
 * Lazily creates one shared Babel plugin named trans_import from a bundled script resource;
 * getInstance is synchronized so concurrent first calls build a single instance.
 */
package kd.sdk.kingscript.transpiler.plugin;

import kd.sdk.kingscript.transpiler.TranspilerConst;

public class TransImportPlugin extends AbstractBabelPlugin {
	private static TransImportPlugin INSTANCE;

    public synchronized static TransImportPlugin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TransImportPlugin();
        }
        return INSTANCE;
    }

    private TransImportPlugin() {
        super("trans_import", TransImportPlugin.class.getResource(TranspilerConst.asset_babel_plugin_trans_import));
    }
}
