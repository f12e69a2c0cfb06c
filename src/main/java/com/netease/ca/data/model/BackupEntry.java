/*
 * Records one backup's title, contact count, file position and source contacts account.
 */
package com.netease.ca.data.model;

/** A row of the backup table: one local backup file. */
public class BackupEntry {
	public long id;
	public String title;
	public int count;
	public String position;
	public String accountName;
	public String accountType;
}
