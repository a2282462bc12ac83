/*
 * Stand-in for Kingdee's plugin life-cycle helper kd.sdk.lifecycle.ReleaseResourceUtil (host platform code,
 * not served by any registry), written from the KingScript SDK's callers (ScriptProxy, MixtureProxy):
 * tells which resources a plugin life-cycle method releases.
 */
package kd.sdk.lifecycle;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public final class ReleaseResourceUtil {

    /** the resource released when a plugin ends: its script engine */
    public static final String KINGSCRIPT_ENGINE = "KingScriptEngine";

    /** the life-cycle methods whose call ends a plugin */
    private static final Set<String> PLUGIN_END_METHODS = Set.of("destory", "destroy", "pageRelease", "close");

    private ReleaseResourceUtil() {
    }

    /**
     * @param method the called plugin method
     * @return the resources the call releases, never null
     */
    public static Collection<String> getResources(Method method) {
        if (method != null && PLUGIN_END_METHODS.contains(method.getName())) {
            return Collections.singleton(KINGSCRIPT_ENGINE);
        }
        return Collections.emptySet();
    }
}
