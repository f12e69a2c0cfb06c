/*
 * Gives the HTTP code a proxy setting, read fresh from system properties on every call; the
 * singleton itself holds no state.
 */
package com.netease.ca.http;

import android.content.Context;

/**
 * Network settings for the HTTP clients. The proxy comes from Java's http.proxyHost and
 * http.proxyPort system properties.
 */
public final class NetworkConfigManager {
	private static NetworkConfigManager instance;

	private NetworkConfigManager() {
	}

	public static synchronized NetworkConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkConfigManager();
		}
		return instance;
	}

	/**
	 * Returns null when http.proxyHost is not set; the port defaults to 80.
	 */
	public final ProxyConfig getProxyConfig() {
		String host = System.getProperty("http.proxyHost");
		if (host == null || host.length() == 0) {
			return null;
		}
		ProxyConfig config = new ProxyConfig();
		config.host = host;
		// A non-numeric http.proxyPort makes parseInt throw NumberFormatException; "8080" gives
		// port 8080, and an unset port gives 80.
		config.port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
		return config;
	}
}
