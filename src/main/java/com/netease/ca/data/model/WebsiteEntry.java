/*
 * Holds one web address with its type code and custom label.
 */
package com.netease.ca.data.model;

/** A web site of a contact. */
public class WebsiteEntry {
	public String url;
	public int type;
	public String label;
}
