/*
 * Pairs a group's row id with its display title.
 */
package com.netease.ca.data.model;

/** A contacts group. */
public class ContactGroup {
	public long id;
	public String title;
}
