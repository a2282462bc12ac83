/*
 * Loads a scriptlet provider by reflection and defines the two queries it must answer: the snippet
 * tree for the code editor, and the snippets for given keys. Callers get an instance through
 * create and then call the abstract methods on it.
 */
package kd.sdk.kingscript.scriptlet;

import java.util.List;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

public abstract class ScriptletService {

    private static final Logger logger = Logs.getLogger();

    @ConfigurableItem(desc = "scriptlet 脚本片段实现类")
    private static final String SCRIPTLET_SERVICE = "kingscript.scriptlet.service";

    public static ScriptletService create() {
        // The class name comes from the system property and falls back to a built-in default when
        // the property is unset.
        String scriptletService = System.getProperty(SCRIPTLET_SERVICE, "kd.bos.kingscript.scriptlet.ScriptletServiceImpl");
        if (scriptletService != null) {
            try {
                Class<?> cls = Class.forName(scriptletService);
                // The class needs a public no-argument constructor. Any failure, including a class
                // that is not a ScriptletService, is logged and then ends in the runtime exception
                // below.
                return (ScriptletService) cls.newInstance();
            } catch (Exception e) {
                logger.warn("Create scriptlet service failed: " + scriptletService
                        + ", cause by" + e.getMessage(), e);
            }
        }
        throw new RuntimeException("error");
    }

    public abstract List<ScriptletTreeJson> getCodeEditorFragmentTree();

    public abstract List<ScriptletInfoJson> getCodeEditorFragment(String[] keys);

}
