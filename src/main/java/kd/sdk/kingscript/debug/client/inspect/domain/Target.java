/*
 * Domain object that only hands its debug client to the AbstractDomain constructor.
 */
package kd.sdk.kingscript.debug.client.inspect.domain;

import kd.sdk.kingscript.debug.client.LocalDebugClient;

public class Target extends AbstractDomain{
    public Target(LocalDebugClient debugClient) {
        super(debugClient);
    }
}
