/*
 * Holds the name and type pair that identifies one phone contacts account.
 */
package com.netease.ca.data.model;

/** A contacts account on the phone. */
public class Account {
	public String accountName;
	public String accountType;
}
