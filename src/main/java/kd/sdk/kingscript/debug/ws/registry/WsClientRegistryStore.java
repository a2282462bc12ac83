/*
 * Pluggable storage for a debug id's WebSocket URL and IP. The constant names the configuration
 * key used to select an implementation.
 */
package kd.sdk.kingscript.debug.ws.registry;

import kd.sdk.kingscript.config.ConfigurableItem;

/**
 * Singleton
 */
public interface WsClientRegistryStore {

    @ConfigurableItem(desc = "配置调试注册中心: WsClientRegistryStore")
    String CONFIG_DEBUG_WSCLIENTREGISTRYSTORE = "kingscript.debug.WsClientRegistryStore";

    String getWsUrl(String debugId);

    String getIp(String debugId);

    void set(String debugId, String wsUrl, String ip);

    void remove(String debugId);
}
