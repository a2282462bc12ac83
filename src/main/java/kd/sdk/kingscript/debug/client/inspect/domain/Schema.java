/*
 * Domain object that only passes its debug client to the AbstractDomain constructor.
 */
package kd.sdk.kingscript.debug.client.inspect.domain;

import kd.sdk.kingscript.debug.client.LocalDebugClient;

public class Schema extends  AbstractDomain{
    public Schema(LocalDebugClient debugClient) {
        super(debugClient);
    }
}
