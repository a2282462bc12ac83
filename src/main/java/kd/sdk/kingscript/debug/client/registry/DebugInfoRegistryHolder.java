/*
 * Provides the registry from its config key, with a new in-memory LocalDebugInfoRegistry passed
 * alongside it.
 */
package kd.sdk.kingscript.debug.client.registry;

import kd.sdk.kingscript.config.LazySetHolder;

class DebugInfoRegistryHolder {

    static final LazySetHolder<DebugInfoRegistry> HOLDER
            = new LazySetHolder<>(DebugInfoRegistry.CONFIG_DEBUG_DEBUGINFOREGISTRY, new LocalDebugInfoRegistry());
}
