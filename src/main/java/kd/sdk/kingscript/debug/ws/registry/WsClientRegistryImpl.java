/*
 * Singleton registry that keeps no state of its own. Each method fetches the store from
 * WsClientRegistryStoreHolder.HOLDER on every call and delegates to it.
 */
package kd.sdk.kingscript.debug.ws.registry;

class WsClientRegistryImpl implements WsClientRegistry {
    static final WsClientRegistryImpl INSTANCE = new WsClientRegistryImpl();

    public void register(String debugId, String wsUrl, String ip) {
        WsClientRegistryStoreHolder.HOLDER.get().set(debugId, wsUrl, ip);
    }

    @Override
    public String getWsUrl(String debugId) {
        return WsClientRegistryStoreHolder.HOLDER.get().getWsUrl(debugId);
    }

    @Override
    public String getIp(String debugId) {
        return WsClientRegistryStoreHolder.HOLDER.get().getIp(debugId);
    }

    public void unRegister(String debugId) {
        WsClientRegistryStoreHolder.HOLDER.get().remove(debugId);
    }
}
