/*
 * Returns a new, unopened Connector on every call; callers must open it before use.
 */
package com.netease.ca.net.util;

import com.netease.ca.net.Connector;

public final class ConnectorFactory {
	public static Connector getConnector() {
		return new Connector();
	}
}
