/*
 * Single shared entry point for contact and account work: synchronous calls go straight to an
 * AccountStore backed by ContactDao, while request methods hand work to ContactService or
 * RequestManager together with one shared ListenerDispatcher, so every registered SyncListener
 * hears every result. Methods that need the current sync account first fill the cached AccountInfo
 * through loadCurrentAccount, which follows the account name, type and user name kept in
 * AccountPrefs. A content observer on the contacts data table can be started and polled to learn
 * whether contacts changed.
 */
package com.netease.ca.search;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.net.Logger;
import com.netease.ca.contact.ContactService;
import com.netease.ca.contact.RequestManager;
import com.netease.ca.data.model.Account;
import com.netease.ca.data.model.AccountInfo;
import com.netease.ca.data.model.AccountRecord;
import com.netease.ca.data.model.AppEntry;
import com.netease.ca.data.model.AppItem;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.data.model.ContactGroup;
import com.netease.ca.data.store.AccountStore;
import com.netease.ca.data.local.db.ContactDao;
import com.netease.ca.util.appinfo.AppInfoResolver;
import com.netease.ca.phone.PhoneUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 账号联系人管理
 */
public final class AccountManager {

	/**
	 * Created on the first getInstance call; the synchronized method keeps two threads from
	 * building two instances, and the store is set before the instance is returned.
	 */
	private static AccountManager instance = null;

	public static synchronized AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
			instance.initDatabase();
		}
		return instance;
	}

	/**
	 * Passed to every submit call, so results of all requests reach the listeners added through
	 * addListener, whichever request started them.
	 */
	private ListenerDispatcher listenerList = new ListenerDispatcher();

	/**
	 * 保存当前账号信息
	 */
	private AccountInfo currentAccount = null;

	/**
	 * 数据库接口
	 */
	private AccountStore database;

	/**
	 * 联系人监听器
	 */
	private AccountObserver contentObserver;

	/**
	 * Builds a new ContactDao; called once from getInstance and again at the end of
	 * initAccountInfo, after the selected account may have changed.
	 */
	private void initDatabase() {
		database = new ContactDao();
	}

	/**
	 * Plain pass-throughs like this one call the store directly on the caller's thread and return
	 * its result unchanged; no listener is notified.
	 */
	public final long insertBackup(BackupEntry e) {
		return database.insertBackup(e);
	}
	
	public final long createGroup(String title, String accountName, String accountType) {
		return database.createGroup(title, accountName, accountType);
	}

	public final Cursor queryPinyinExcluding(long[] ids) {
		return database.queryPinyinExcluding(ids);
	}

	public final Cursor queryPinyinMatches(long[] ids, String keyword) {
		return database.queryPinyinMatches(ids, keyword);
	}

	/**
	 * Like the other request methods, returns the short the submit call gives back and delivers
	 * results through listenerList rather than a return value.
	 */
	public final short requestRecommend(int version) {
		return RequestManager.getInstance().submitRecommend(version, this.listenerList);
	}

	/**
	 * Static because it needs no instance state; it cancels by sequence id in ContactService only.
	 */
	public static void cancelRequest(short sequenceId) {
		ContactService.getInstance().cancelTransaction(sequenceId);
	}

	public final short requestContactCount(String userName) {
		return ContactService.getInstance().submitContactCount(userName, this.listenerList);
	}

	public final short requestRecover(String account, long recoverPoint, int policy) {
		return ContactService.getInstance().submitRecover(account, recoverPoint, policy, this.listenerList);
	}

	public final short requestDeleteGroups(long[] groupIds) {
		return ContactService.getInstance().submitDeleteGroups(groupIds, this.listenerList);
	}

	public final short requestAddToGroup(long[] ids, long groupId) {
		return ContactService.getInstance().submitAddToGroup(ids, groupId, this.listenerList);
	}

	public final short requestSync(int syncType, String userName, int contactCount) {
		return ContactService.getInstance().submitContactSync(syncType, userName, contactCount, this.listenerList);
	}

	public final short requestFeedback(String userName, String title, String content, String deviceInfo, String logFile) {
		return RequestManager.getInstance().submitFeedback(userName, title, content, deviceInfo, logFile, this.listenerList);
	}

	public final short requestLogin(String userName, String password) {
		return ContactService.getInstance().submitLogin(userName, password, this.listenerList);
	}
	
	public final short requestExport(String path) {
		return ContactService.getInstance().submitExport(path, this.listenerList);
	}

	public final short requestSameNameSearch(String accountName, String accountType) {
		return ContactService.getInstance().submitSameNameSearch(accountName, accountType, this.listenerList);
	}

	public final short requestImport(String path) {
		return ContactService.getInstance().submitImport(path, this.listenerList);
	}

	public final short requestDeleteContacts(long[] ids) {
		return ContactService.getInstance().submitDeleteContacts(ids, this.listenerList);
	}

	public final short requestMerge(long[] otherIds, Contact merged) {
		return ContactService.getInstance().submitMerge(otherIds, merged, this.listenerList);
	}

	public final short requestRemoveFromGroup(long[] ids, long groupId) {
		return ContactService.getInstance().submitRemoveFromGroup(ids, groupId, this.listenerList);
	}

	public final short requestInitAccount() {
		return ContactService.getInstance().submitInitAccount(this.listenerList);
	}

	public final short requestReloadAccount() {
		return ContactService.getInstance().submitReloadAccount(this.listenerList);
	}

	public final short requestRefreshPinyin() {
		return ContactService.getInstance().submitRefreshPinyin(this.listenerList);
	}

	/**
	 * 注册监听
	 * 
	 * @param listener
	 */
	public final void addListener(SyncListener listener) {
		this.listenerList.addListener(listener);
	}

	/**
	 * 解注册监听
	 * 
	 * @param listener
	 */
	public final void removeListener(SyncListener listener) {
		this.listenerList.removeListener(listener);
	}

	public final boolean renameGroup(long groupId, String title) {
		return database.renameGroup(groupId, title);
	}

	public final boolean insertHistory(ContactEntry c) {
		return database.insertHistory(c);
	}

	public final boolean updateContact(Contact item) {
		return database.updateContact(item);
	}

	public final boolean batchUpdateContacts(long[] ids, Contact[] items) {
		return database.batchUpdateContacts(ids, items);
	}

	public final boolean updateServerVersions(AccountRecord[] items) {
		return database.updateServerVersions(items);
	}

	public final boolean insertServerRecords(AccountRecord[] items) {
		return database.insertServerRecords(items);
	}

	public final boolean deletePinyinEntries(long[] ids) {
		return database.deletePinyinEntries(ids);
	}

	public final boolean deleteBackups(long[] ids) {
		return database.deleteBackups(ids);
	}

	public final boolean deleteGroups(long[] ids) {
		return database.deleteGroups(ids);
	}

	public final boolean batchDeleteContacts(long[] ids) {
		return database.batchDeleteContacts(ids);
	}

	public final boolean deleteHistory(long[] ids) {
		return database.deleteHistory(ids);
	}

	public final boolean groupExists(long groupId) {
		return database.groupExists(groupId);
	}

	/**
	 * Account-scoped pattern: currentAccount is loaded only when null, so a change in AccountPrefs
	 * is not picked up here; reloadAccount or loadCurrentAccount must be called for that. Rows are
	 * then limited to the cached account's id.
	 */
	public final boolean deleteServerRecords(long[] ids) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.deleteServerRecords(ids, this.currentAccount.id);
	}

	public final boolean addContactsToGroup(long[] ids, long groupId) {
		return database.addContactsToGroup(ids, groupId);
	}

	public final boolean removeContactsFromGroup(long[] ids, long groupId) {
		return database.removeContactsFromGroup(ids, groupId);
	}

	public final BackupEntry[] getBackups(String accountName, String accountType) {
		return database.getBackups(accountName, accountType);
	}

	public final Contact[] getContacts(String accountName, String accountType) {
		return database.getContacts(accountName, accountType);
	}

	public final ContactGroup[] getGroups(String accountName, String accountType) {
		return database.getGroups(accountName, accountType);
	}

	public final Hashtable getRawContactVersions(String accountName, String accountType) {
		return database.getRawContactVersions(accountName, accountType);
	}

	public final Vector getRawContactIds(String accountName, String accountType) {
		return database.getRawContactIds(accountName, accountType);
	}

	public final Contact[] getContactsByIds(long[] ids) {
		return database.getContactsByIds(ids);
	}

	public final Vector getContactsWithEntities(long[] ids) {
		return database.getContactsWithEntities(ids);
	}

	public final Contact getContactById(long id) {
		return database.getContactById(id);
	}

	public final String getGroupTitle(long groupId) {
		return database.getGroupTitle(groupId);
	}

	public final long getRawContactVersion(long id) {
		return database.getRawContactVersion(id);
	}

	public final int countContactsInGroup(long groupId) {
		return database.countContactsInGroup(groupId);
	}

	public final int countRawContacts(String accountName, String accountType) {
		return database.countRawContacts(accountName, accountType);
	}

	public final long[] getContactIdsByGroup(long groupId) {
		return database.getContactIdsByGroup(groupId);
	}

	public final long[] batchAddContacts(Contact[] contacts, String accountName, String accountType) {
		return database.batchAddContacts(contacts, accountName, accountType);
	}

	public final long[] getRawContactIdsByServerId(String[] serverIds) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.getRawContactIdsByServerId(serverIds, this.currentAccount.id);
	}

	public final boolean deleteServerRecordsByServerId(String[] serverIds) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.deleteServerRecordsByServerId(serverIds, this.currentAccount.id);
	}

	public final AccountRecord findServerRecordByServerId(String serverId) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.findServerRecordByServerId(serverId, this.currentAccount.id);
	}

	public final AccountRecord findServerRecord(long id) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.findServerRecord(id, this.currentAccount.id);
	}

	/**
	 * 校验本地保存的当前账号，不存在时改用第一个账号
	 */
	public final void initAccountInfo() {
		// Reads accounts through a fresh ContactDao rather than the database field, which is
		// rebuilt only after the selection is settled.
		ContactDao dao = new ContactDao();
		Account[] result = dao.getAccounts();
		Logger.debug(this.getClass().getName(), "account count: " + result.length);

		String currentAccountName = AccountPrefs.getAccountName();
		String currentAccountType = AccountPrefs.getAccountType();

		if (result.length > 0) {
			if (currentAccountName.equals("") && currentAccountType.equals("")) {
				AccountPrefs.setAccountName(result[0].accountName);
				AccountPrefs.setAccountType(result[0].accountType);
			} else {
				boolean isExist = false;

				for (int i = 0; i < result.length; i++) {
					if (currentAccountName.equals(result[i].accountName) && currentAccountType.equals(result[i].accountType)) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					AccountPrefs.setAccountName(result[0].accountName);
					AccountPrefs.setAccountType(result[0].accountType);
				}
			}
		} else {
			AccountPrefs.setAccountName("");
			AccountPrefs.setAccountType("");
		}
		// Rebuilding the store and then the pinyin table makes search data follow the account just
		// chosen.
		initDatabase();
		refreshPinyin();
	}

	/**
	 * Returns nothing; when the cache exists and still matches AccountPrefs it does no database
	 * work, otherwise it looks the account up or creates it.
	 */
	public final void reloadAccount() {
		loadCurrentAccount();
	}

	public final boolean deleteServerRecordsByAccount() {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.deleteServerRecordsByAccount(this.currentAccount.id);
	}

	public final long[] getRawContactVersionsByIds(long[] ids) {
		return database.getRawContactVersionsByIds(ids);
	}

	/**
	 * Updates the cached account before the store, so the cached key changes even when the
	 * database update returns false.
	 */
	public final boolean setSyncKey(String syncKey) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		this.currentAccount.syncKey = syncKey;
		return database.updateSyncKey(this.currentAccount.id, syncKey);
	}

	public final boolean setPolicyKey(String policyKey) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		this.currentAccount.policyKey = policyKey;
		return database.updatePolicyKey(this.currentAccount.id, policyKey);
	}

	/**
	 * Registers at most one observer, on ContactsContract.Data.CONTENT_URI with descendant URIs
	 * included; stopObservingContacts unregisters and clears it so this can register again.
	 */
	public final void startObserving() {
		if (this.contentObserver == null) {
			this.contentObserver = new AccountObserver();
			CaApp.getInstance().getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, this.contentObserver);
		}
	}

	public final void resetContactsChanged() {
		if (this.contentObserver != null) {
			this.contentObserver.resetChanged();
		}
	}

	/**
	 * Returns false whenever no observer is registered, so callers cannot tell not observing from
	 * no change.
	 */
	public final boolean hasContactsChanged() {
		if (this.contentObserver != null) {
			return this.contentObserver.isChanged();
		}
		return false;
	}

	/**
	 * Cancels pending work in both ContactService and RequestManager.
	 */
	public static void stopAllTasks() {
		ContactService.getInstance().cancelAll();
		RequestManager.getInstance().cancelAll();
	}

	/**
	 * Only asks ContactService to close its connection; RequestManager is not touched.
	 */
	public static void resumeAllTasks() {
		ContactService.getInstance().closeConnection();
	}

	public final void stopObservingContacts() {
		if (this.contentObserver != null) {
			CaApp.getInstance().getContentResolver().unregisterContentObserver(this.contentObserver);
			this.contentObserver = null;
		}
	}

	public final Cursor queryAllPinyin() {
		return database.queryAllPinyin();
	}

	public final Account[] getAccounts() {
		return database.getAccounts();
	}

	public final ContactEntry[] getSyncHistory() {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.getSyncHistory(this.currentAccount.id);
	}

	public final Vector getServerIds() {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.getServerIds(this.currentAccount.id);
	}

	/**
	 * Looks up the sync account row by the prefs' account name, type and user name and creates one
	 * when none exists. On a first call it always looks up; later it looks up again only if any of
	 * the three fields differs ignoring case, so a cached User@Mail and prefs user@mail keep the
	 * cached object. The result is never null.
	 */
	public final AccountInfo loadCurrentAccount() {
		if (this.currentAccount == null) {
			this.currentAccount = database.findSyncAccount(AccountPrefs.getAccountName(), AccountPrefs.getAccountType(), AccountPrefs.getUserName());

			if (this.currentAccount == null) {
				this.currentAccount = new AccountInfo();
				this.currentAccount.accountName = AccountPrefs.getAccountName();
				this.currentAccount.accountType = AccountPrefs.getAccountType();
				this.currentAccount.mailAccount = AccountPrefs.getUserName();
				// Appends the current time in milliseconds to the device id string, so rows
				// created at different milliseconds get different deviceId values.
				this.currentAccount.deviceId = PhoneUtil.getDeviceId(CaApp.getInstance()) + System.currentTimeMillis();
				// A new account starts from sync key "0" and an empty policy key.
				this.currentAccount.syncKey = "0";
				this.currentAccount.policyKey = "";

				// The insert's return is taken as the new row id and copied into the cached
				// object, which later account-scoped queries use.
				long accountId = database.insertSyncAccount(this.currentAccount);
				this.currentAccount.id = accountId;
			}
		} else {
			if (!this.currentAccount.accountName.equalsIgnoreCase(AccountPrefs.getAccountName()) || !this.currentAccount.accountType.equalsIgnoreCase(AccountPrefs.getAccountType()) || !this.currentAccount.mailAccount.equalsIgnoreCase(AccountPrefs.getUserName())) {
				this.currentAccount = database.findSyncAccount(AccountPrefs.getAccountName(), AccountPrefs.getAccountType(), AccountPrefs.getUserName());

				if (this.currentAccount == null) {
					this.currentAccount = new AccountInfo();
					this.currentAccount.accountName = AccountPrefs.getAccountName();
					this.currentAccount.accountType = AccountPrefs.getAccountType();
					this.currentAccount.mailAccount = AccountPrefs.getUserName();
					this.currentAccount.deviceId = PhoneUtil.getDeviceId(CaApp.getInstance()) + System.currentTimeMillis();
					this.currentAccount.syncKey = "0";
					this.currentAccount.policyKey = "";

					long accountId = database.insertSyncAccount(this.currentAccount);
					this.currentAccount.id = accountId;
				}
			}
		}

		return this.currentAccount;
	}

	public final AppEntry[] findDuplicateNames() {
		return database.findDuplicateNames();
	}

	/**
	 * Rebuilds the pinyin table from scratch for the account in AccountPrefs: the table is
	 * cleared, then one AppItem per contact is inserted in a single batch, so with no contacts the
	 * table ends empty.
	 */
	public final void refreshPinyin() {
		Contact[] contacts = database.getContactsWithNames(AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
		database.clearPinyin();
		AppItem[] entries = new AppItem[contacts.length];
		for (int i = 0; i < contacts.length; i++) {
			entries[i] = new AppItem();
			entries[i].rawContactId = contacts[i].id;

			// A null or whitespace-only display name becomes "", and that empty string is still
			// resolved.
			if (contacts[i].displayName != null && contacts[i].displayName.trim().length() != 0) {
				entries[i].name = contacts[i].displayName;
			} else {
				entries[i].name = "";
			}

			String[] res = AppInfoResolver.getInstance().resolve(entries[i].name);

			// resolve gives the first letters in slot 0 and the full pinyin in slot 1; a null
			// result stores empty strings so every contact still gets a row.
			if (res == null) {
				entries[i].pinyin = "";
				entries[i].firstLetter = "";

			} else {
				entries[i].pinyin = res[1];
				entries[i].firstLetter = res[0];
			}
		}
		database.insertPinyinEntries(entries);
	}
}
