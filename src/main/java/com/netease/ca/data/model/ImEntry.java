/*
 * Holds one handle with its protocol code and a custom protocol name.
 */
package com.netease.ca.data.model;

/** An instant-messaging handle of a contact. */
public class ImEntry {
	public String data;
	public int type;
	public String label;
	public int protocol;
	public String customProtocol;
}
