/*
 * Holds a proxy host name and port number as plain public fields.
 */
package com.netease.ca.http;

/**
 * HTTP 代理地址。
 */
public final class ProxyConfig {
	public String host;
	public int port;
}
