/*
 * Keeps the sync keys for one pairing of a contacts account and a mail account; id is the key that
 * syncAccountId fields elsewhere point to.
 */
package com.netease.ca.data.model;

/** A row of the syncaccount table: the sync state of one contacts account and mail account. */
public class AccountInfo {
	public long id;
	public String accountName;
	public String accountType;
	public String mailAccount;
	public String deviceId;
	public String syncKey;
	public String policyKey;
}
