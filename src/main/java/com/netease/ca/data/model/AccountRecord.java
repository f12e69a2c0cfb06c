/*
 * Ties a local raw contact to its server copy; version records which change was last synced.
 */
package com.netease.ca.data.model;

/** A row of the server table: a local raw contact linked to its server id and synced version. */
public class AccountRecord {
	public long rawContactId;
	public String serverId;
	public int version;
	public long syncAccountId;
}
