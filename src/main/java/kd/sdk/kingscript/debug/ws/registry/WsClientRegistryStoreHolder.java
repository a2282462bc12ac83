/*
 * Supplies the registry store through a LazySetHolder built from the configuration key and an
 * in-memory default store.
 */
package kd.sdk.kingscript.debug.ws.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.config.LazySetHolder;
import kd.sdk.kingscript.util.Tuple;

class WsClientRegistryStoreHolder {
    private static final WsClientRegistryStore DEFAULT = new WsClientRegistryStore() {
        // Maps each debug id to a pair of wsUrl and ip, with wsUrl read through getKey and ip
        // through getValue. set overwrites an existing entry, and both getters return null for an
        // unknown id. Every method throws NullPointerException on a null debugId, because
        // ConcurrentHashMap rejects null keys.
        private Map<String, Tuple<String, String>> registryMap = new ConcurrentHashMap();

        public String getWsUrl(String debugId) {
            Tuple<String, String> values = registryMap.get(debugId);
            return values == null ? null : values.getKey();
        }

        @Override
        public String getIp(String debugId) {
            Tuple<String, String> values = registryMap.get(debugId);
            return values == null ? null : values.getValue();
        }

        public void set(String debugId, String wsUrl, String ip) {
            registryMap.put(debugId, new Tuple<>(wsUrl, ip));
        }

        public void remove(String debugId) {
            registryMap.remove(debugId);
        }
    };
    static final LazySetHolder<WsClientRegistryStore> HOLDER
            = new LazySetHolder<>(WsClientRegistryStore.CONFIG_DEBUG_WSCLIENTREGISTRYSTORE, DEFAULT);
}
