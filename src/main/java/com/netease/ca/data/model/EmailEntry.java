/*
 * Holds one address string with its type code and custom label.
 */
package com.netease.ca.data.model;

/** An e-mail address of a contact. */
public class EmailEntry {
	public String address;
	public int type;
	public String label;
}
