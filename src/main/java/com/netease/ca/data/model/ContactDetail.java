/*
 * Holds one phone number with its type code and custom label.
 */
package com.netease.ca.data.model;

/** A phone number of a contact. */
public class ContactDetail {
	public String number;
	public int type;
	public String label;
}
