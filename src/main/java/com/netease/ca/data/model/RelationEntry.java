/*
 * Holds one related person's name with its type code and label.
 */
package com.netease.ca.data.model;

/** A relation (spouse, manager...) of a contact. */
public class RelationEntry {
	public String name;
	public int type;
	public String label;
}
