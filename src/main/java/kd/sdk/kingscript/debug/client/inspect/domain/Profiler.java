/*
 * Profiler domain with no requests of its own; it only keeps the client.
 */
package kd.sdk.kingscript.debug.client.inspect.domain;

import kd.sdk.kingscript.debug.client.LocalDebugClient;

public class Profiler extends AbstractDomain {

    public Profiler(LocalDebugClient debugClient) {
        super(debugClient);
    }
}
