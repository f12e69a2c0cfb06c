/*
 * Counts one finished sync's adds, updates and deletes on the phone side and the mail side, tagged
 * with its server time and the sync account it belongs to.
 */
package com.netease.ca.data.model;

import java.io.Serializable;

/** A row of the history table: one finished sync. */
public class ContactEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public String title;
	public int phoneAdd;
	public int phoneUpdate;
	public int phoneDelete;
	public int emailAdd;
	public int emailUpdate;
	public int emailDelete;
	public long serverTime;
	public int totalSync;
	public String operation;
	public long syncAccountId;
}
