/*
 * Keeps the start date as text, along with a type code and label.
 */
package com.netease.ca.data.model;

/** A dated event (birthday, anniversary) of a contact. */
public class ContactEvent {
	public String startDate;
	public int type;
	public String label;
}
