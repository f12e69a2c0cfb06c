/*
 * Stores a contact's name with its first letter and pinyin for searching.
 */
package com.netease.ca.data.model;

/** A row of the pinyin table: the name index of one contact. */
public class AppItem {
	public long rawContactId;
	public String name;
	public String firstLetter;
	public String pinyin;
}
