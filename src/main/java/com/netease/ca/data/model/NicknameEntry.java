/*
 * Holds one nickname with its type code and custom label.
 */
package com.netease.ca.data.model;

/** A nickname of a contact. */
public class NicknameEntry {
	public String name;
	public int type;
	public String label;
}
