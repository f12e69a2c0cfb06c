/*
 * Declares every read and write the app makes on contacts, groups, sync bookkeeping, the name
 * index, history and backups, so callers depend on this one interface rather than on the storage
 * behind it.
 */
package com.netease.ca.data.store;

import android.database.Cursor;

import com.netease.ca.data.model.Account;
import com.netease.ca.data.model.AccountInfo;
import com.netease.ca.data.model.AccountRecord;
import com.netease.ca.data.model.AppEntry;
import com.netease.ca.data.model.AppItem;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.data.model.ContactGroup;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The local store of accounts and contacts: the phone's contacts provider and the app's own tables.
 */
public interface AccountStore {
	long insertSyncAccount(AccountInfo account);
	long insertBackup(BackupEntry backup);
	/**
	 * Returns an open Cursor, as do queryAllPinyin and queryPinyinExcluding; the caller must close
	 * each one.
	 */
	Cursor queryPinyinMatches(long[] rawContactIds, String keyword);
	Contact getContactById(long rawContactId);
	AccountRecord findServerRecord(long rawContactId, long syncAccountId);
	AccountRecord findServerRecordByServerId(String serverId, long syncAccountId);
	/**
	 * Finds the row for one contacts account and mail account pair, matched on AccountInfo's three
	 * name fields.
	 */
	AccountInfo findSyncAccount(String accountName, String accountType, String mailAccount);
	boolean updateSyncKey(long id, String key);
	boolean insertHistory(ContactEntry history);
	boolean updateContact(Contact entity);
	boolean batchDeleteContacts(long[] rawContactIds);
	/**
	 * Server records can be removed by raw contact id here, by server id, or all at once for a
	 * sync account.
	 */
	boolean deleteServerRecords(long[] ids, long syncAccountId);
	boolean batchUpdateContacts(long[] rawContactIds, Contact[] entities);
	boolean insertPinyinEntries(AppItem[] entries);
	boolean insertServerRecords(AccountRecord[] entries);
	boolean deleteServerRecordsByServerId(String[] ids, long syncAccountId);
	/**
	 * Returns a long id for each added contact, so the caller can pair the ids with the input
	 * array by position.
	 */
	long[] batchAddContacts(Contact[] contacts, String borrowedAccountName, String borrowedAccountType);
	Contact[] getContacts(String accountName, String accountType);
	Account[] getAccounts();
	long getRawContactVersion(long id);
	long createGroup(String title, String borrowedAccountName, String borrowedAccountType);
	/**
	 * Returns a raw Vector, as getServerIds and getContactsWithEntities do; callers must cast the
	 * elements.
	 */
	Vector getRawContactIds(String accountName, String accountType);
	boolean clearPinyin();
	boolean updatePolicyKey(long id, String policyKey);
	boolean addContactsToGroup(long[] rawContactIds, long groupId);
	boolean updateServerVersions(AccountRecord[] records);
	long[] getRawContactIdsByServerId(String[] serverIds, long syncAccountId);
	Contact[] getContactsByIds(long[] ids);
	Cursor queryAllPinyin();
	/**
	 * Returns a raw Hashtable, so both keys and values need casting by the caller.
	 */
	Hashtable getRawContactVersions(String accountName, String accountType);
	Vector getServerIds(long syncAccountId);
	Vector getContactsWithEntities(long[] rawContactIds);
	boolean renameGroup(long groupId, String title);
	boolean removeContactsFromGroup(long[] rawContactIds, long groupId);
	long[] getRawContactVersionsByIds(long[] rawContactIds);
	ContactEntry[] getSyncHistory(long syncAccountId);
	/**
	 * Each returned AppEntry groups the raw contacts that share one name.
	 */
	AppEntry[] findDuplicateNames();
	BackupEntry[] getBackups(String accountName, String accountType);
	/**
	 * Returns a count instead of loading rows, for callers that only need the size of an account.
	 */
	int countRawContacts(String accountName, String accountType);
	boolean deleteServerRecordsByAccount(long syncAccountId);
	boolean deleteHistory(long[] ids);
	boolean deleteBackups(long[] ids);
	long[] getContactIdsByGroup(long groupId);
	ContactGroup[] getGroups(String accountName, String accountType);
	int countContactsInGroup(long groupId);
	boolean deleteGroups(long[] groupIds);
	Contact[] getContactsWithNames(String accountName, String accountType);
	String getGroupTitle(long groupId);
	boolean deletePinyinEntries(long[] ids);
	Cursor queryPinyinExcluding(long[] ids);
	/**
	 * Returns whether a row with this id exists.
	 */
	boolean groupExists(long id);
}
