/*
 * Gathers everything one contact holds: the name parts, their phonetic forms, and one array for
 * each kind of detail, where each element is one phone number, address and so on.
 */
package com.netease.ca.data.model;

/** A phone contact as ContactDao reads and writes it; serverId and action are the sync's. */
public class Contact {
	public long id;
	public int version;
	public String serverId;
	public String action;
	public String displayName;
	public String givenName;
	public String familyName;
	public String middleName;
	public String prefix;
	public String suffix;
	public String phoneticGivenName;
	public String phoneticMiddleName;
	public String phoneticFamilyName;
	public ContactDetail[] phones;
	public EmailEntry[] emails;
	public ImEntry[] ims;
	public AddressInfo[] addresses;
	public OrganizationEntry[] organizations;
	public ContactEvent[] events;
	public RelationEntry[] relations;
	/**
	 * Notes are kept as plain strings, the only kind of detail here without a type or label.
	 */
	public String[] notes;
	public NicknameEntry[] nicknames;
	public WebsiteEntry[] websites;
}
