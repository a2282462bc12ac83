/*
 * Shared host access policy built from HostAccess.ALL, with nothing added.
 */
package kd.sdk.kingscript.engine;

import org.graalvm.polyglot.HostAccess;

/**
 * 在与SDK交互时使用的HostAccess
 */
public class SdkHostAccess {
	public static HostAccess SDK = HostAccess.newBuilder(HostAccess.ALL).build();
}
