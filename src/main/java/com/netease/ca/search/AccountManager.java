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

	private static AccountManager instance = null;

	public static synchronized AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
			instance.initDatabase();
		}
		return instance;
	}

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

	private void initDatabase() {
		database = new ContactDao();
	}

	public final long insert(BackupEntry e) {
		return database.insert(e);
	}
	
	public final long insertByKey(String username, String password, String url) {
		return database.insertByKey(username, password, url);
	}

	public final Cursor queryCursorByIds(long[] ids) {
		return database.queryCursorByIds(ids);
	}

	public final Cursor queryByIds(long[] ids, String md5) {
		return database.queryByIds(ids, md5);
	}

	public final short requestByIndex(int startIndex) {
		return RequestManager.getInstance().submitByIndex(startIndex, this.listenerList);
	}

	public static void setTaskState(short topId) {
		ContactService.getInstance().dispatchCode(topId);
	}

	public final short requestByName(String content) {
		return ContactService.getInstance().submitQuery(content, this.listenerList);
	}

	public final short requestByIdAndKind(String name, long start, int randomKey) {
		return ContactService.getInstance().submitRecover(name, start, randomKey, this.listenerList);
	}

	public final short requestByIds(long[] idStamp) {
		return ContactService.getInstance().submitContactIds(idStamp, this.listenerList);
	}

	public final short requestByIdAndOffset(long[] ids, long listStamp) {
		return ContactService.getInstance().submitContactQuery(ids, listStamp, this.listenerList);
	}

	public final short requestByTypeAndName(int clientId, String strType, int countValue) {
		return ContactService.getInstance().submitTyped(clientId, strType, countValue, this.listenerList);
	}

	public final short requestByFiveFields(String requestId, String msgType, String name, String password, String signature) {
		return RequestManager.getInstance().submitFields(requestId, msgType, name, password, signature, this.listenerList);
	}

	public final short requestByPair(String clientName, String imsi) {
		return ContactService.getInstance().submitLogin(clientName, imsi, this.listenerList);
	}
	
	public final short requestCancel(String clientName) {
		return ContactService.getInstance().submitExport(clientName, this.listenerList);
	}

	public final short requestDeletePair(String clientId, String imsi) {
		return ContactService.getInstance().submitAccountQuery(clientId, imsi, this.listenerList);
	}

	public final short requestDelete(String cientId) {
		return ContactService.getInstance().submitImport(cientId, this.listenerList);
	}

	public final short requestDeleteIds(long[] idStamp) {
		return ContactService.getInstance().submitContactDeleteAll(idStamp, this.listenerList);
	}

	public final short requestWithCallback(long[] idStamp, Contact c) {
		return ContactService.getInstance().submitContactUpdate(idStamp, c, this.listenerList);
	}

	public final short requestDeleteIdAndOffset(long[] ids, long listStamp) {
		return ContactService.getInstance().submitContactDelete(ids, listStamp, this.listenerList);
	}

	public final short requestStatus() {
		return ContactService.getInstance().submitFetch(this.listenerList);
	}

	public final short requestFlag() {
		return ContactService.getInstance().submitLogout(this.listenerList);
	}

	public final short requestState() {
		return ContactService.getInstance().submitSync(this.listenerList);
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

	public final boolean updateName(long id, String clientName) {
		return database.updateName(id, clientName);
	}

	public final boolean saveItem(ContactEntry c) {
		return database.saveItem(c);
	}

	public final boolean saveEntry(Contact item) {
		return database.saveEntry(item);
	}

	public final boolean saveEntries(long[] ids, Contact[] items) {
		return database.saveEntries(ids, items);
	}

	public final boolean saveRecords(AccountRecord[] items) {
		return database.saveRecords(items);
	}

	public final boolean deleteRecords(AccountRecord[] items) {
		return database.deleteRecords(items);
	}

	public final boolean deleteAllIds(long[] ids) {
		return database.deleteAllIds(ids);
	}

	public final boolean hasIds(long[] ids) {
		return database.hasIds(ids);
	}

	public final boolean hasAllIds(long[] ids) {
		return database.hasAllIds(ids);
	}

	public final boolean hasAnyIds(long[] ids) {
		return database.hasAnyIds(ids);
	}

	public final boolean hasEntries(long[] ids) {
		return database.hasEntries(ids);
	}

	public final boolean hasRecord(long itemId) {
		return database.hasRecord(itemId);
	}

	public final boolean hasLinkedIds(long[] ids) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.hasLinkedIds(ids, this.currentAccount.id);
	}

	public final boolean deleteByIdAndOffset(long[] ids, long password) {
		return database.deleteByIdAndOffset(ids, password);
	}

	public final boolean deleteIdsWithOffset(long[] ids, long password) {
		return database.deleteIdsWithOffset(ids, password);
	}

	public final BackupEntry[] findNamesByPair(String clientId, String clientName) {
		return database.findNamesByPair(clientId, clientName);
	}

	public final Contact[] findEntriesByPair(String imsi, String password) {
		return database.findEntriesByPair(imsi, password);
	}

	public final ContactGroup[] findItemsByPair(String clientName, String password) {
		return database.findItemsByPair(clientName, password);
	}

	public final Hashtable findTableByPair(String clientId, String clientName) {
		return database.findTableByPair(clientId, clientName);
	}

	public final Vector findVectorByPair(String clientId, String clientName) {
		return database.findVectorByPair(clientId, clientName);
	}

	public final Contact[] findEntriesByIds(long[] ids) {
		return database.findEntriesByIds(ids);
	}

	public final Vector findVectorByIds(long[] ids) {
		return database.findVectorByIds(ids);
	}

	public final Contact findEntry(long id) {
		return database.findEntry(id);
	}

	public final String getNameById(long parentId) {
		return database.getNameById(parentId);
	}

	public final long getCountById(long parentId) {
		return database.getCountById(parentId);
	}

	public final int countByParent(long parentId) {
		return database.countByParent(parentId);
	}

	public final int countByPair(String clientName, String password) {
		return database.countByPair(clientName, password);
	}

	public final long[] findIdsByParent(long parentId) {
		return database.findIdsByParent(parentId);
	}

	public final long[] findIdsByFields(Contact[] matchItems, String iMatching, String tMatching) {
		return database.findIdsByFields(matchItems, iMatching, tMatching);
	}

	public final long[] findIdsByNames(String[] clientNames) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.findIdsByNames(clientNames, this.currentAccount.id);
	}

	public final boolean hasAccountNames(String[] clientNames) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.hasAccountNames(clientNames, this.currentAccount.id);
	}

	public final AccountRecord findRecordByName(String name) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.findRecordByName(name, this.currentAccount.id);
	}

	public final AccountRecord findRecord(long id) {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.findRecord(id, this.currentAccount.id);
	}

	/**
	 * 校验本地保存的当前账号，不存在时改用第一个账号
	 */
	public final void initAccountInfo() {
		ContactDao dao = new ContactDao();
		Account[] result = dao.queryAccounts();
		Logger.debug(this.getClass().getName(), "account count: " + result.length);

		String currentAccountName = AccountPrefs.getAccountName();
		String currentPassword = AccountPrefs.getPassword();

		if (result.length > 0) {
			if (currentAccountName.equals("") && currentPassword.equals("")) {
				AccountPrefs.setAccountName(result[0].name);
				AccountPrefs.setPassword(result[0].password);
			} else {
				boolean isExist = false;

				for (int i = 0; i < result.length; i++) {
					if (currentAccountName.equals(result[i].name) && currentPassword.equals(result[i].password)) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					AccountPrefs.setAccountName(result[0].name);
					AccountPrefs.setPassword(result[0].password);
				}
			}
		} else {
			AccountPrefs.setAccountName("");
			AccountPrefs.setPassword("");
		}
		initDatabase();
		refreshAppList();
	}

	public final void reloadAccount() {
		loadCurrentAccount();
	}

	public final boolean checkState() {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.checkState(this.currentAccount.id);
	}

	public final long[] getIdsByIds(long[] ids) {
		return database.getIdsByIds(ids);
	}

	public final boolean setAccountName(String newNamePassword) {
		this.currentAccount.syncStamp = newNamePassword;
		return database.setAccountName(this.currentAccount.id, newNamePassword);
	}

	public final boolean setAccountPassword(String imgPassword) {
		this.currentAccount.syncKey = imgPassword;
		return database.setAccountPassword(this.currentAccount.id, imgPassword);
	}

	public final void startObserving() {
		if (this.contentObserver == null) {
			this.contentObserver = new AccountObserver();
			CaApp.getInstance().getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, this.contentObserver);
		}
	}

	public final void stopObserving() {
		if (this.contentObserver != null) {
			this.contentObserver.resetChanged();
		}
	}

	public final boolean isObserving() {
		if (this.contentObserver != null) {
			return this.contentObserver.isChanged();
		}
		return false;
	}

	public static void stopAllTasks() {
		ContactService.getInstance().cancelAll();
		RequestManager.getInstance().cancelAll();
	}

	public static void resumeAllTasks() {
		ContactService.getInstance().resetHandler();
	}

	public final void stopObservingContacts() {
		if (this.contentObserver != null) {
			CaApp.getInstance().getContentResolver().unregisterContentObserver(this.contentObserver);
		}
	}

	public final Cursor queryAll() {
		return database.queryAll();
	}

	public final Account[] queryAccounts() {
		return database.queryAccounts();
	}

	public final ContactEntry[] queryAllItems() {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.queryAllItems(this.currentAccount.id);
	}

	public final Vector queryVector() {
		if (this.currentAccount == null) {
			loadCurrentAccount();
		}
		return database.queryVector(this.currentAccount.id);
	}

	public final AccountInfo loadCurrentAccount() {
		if (this.currentAccount == null) {
			this.currentAccount = database.findAccount(AccountPrefs.getAccountName(), AccountPrefs.getPassword(), AccountPrefs.getAccountType());

			if (this.currentAccount == null) {
				this.currentAccount = new AccountInfo();
				this.currentAccount.accountName = AccountPrefs.getAccountName();
				this.currentAccount.password = AccountPrefs.getPassword();
				this.currentAccount.accountType = AccountPrefs.getAccountType();
				this.currentAccount.deviceKey = PhoneUtil.getDeviceId2(CaApp.getInstance()) + System.currentTimeMillis();
				this.currentAccount.syncStamp = "0";
				this.currentAccount.syncKey = "";

				long accountId = database.insertAccount(this.currentAccount);
				this.currentAccount.id = accountId;
			}
		} else {
			if (!this.currentAccount.accountName.equalsIgnoreCase(AccountPrefs.getAccountName()) || !this.currentAccount.password.equalsIgnoreCase(AccountPrefs.getPassword()) || !this.currentAccount.accountType.equalsIgnoreCase(AccountPrefs.getAccountType())) {
				this.currentAccount = database.findAccount(AccountPrefs.getAccountName(), AccountPrefs.getPassword(), AccountPrefs.getAccountType());

				if (this.currentAccount == null) {
					this.currentAccount = new AccountInfo();
					this.currentAccount.accountName = AccountPrefs.getAccountName();
					this.currentAccount.password = AccountPrefs.getPassword();
					this.currentAccount.accountType = AccountPrefs.getAccountType();
					this.currentAccount.deviceKey = PhoneUtil.getDeviceId2(CaApp.getInstance()) + System.currentTimeMillis();
					this.currentAccount.syncStamp = "0";
					this.currentAccount.syncKey = "";

					long accountId = database.insertAccount(this.currentAccount);
					this.currentAccount.id = accountId;
				}
			}
		}

		return this.currentAccount;
	}

	public final AppEntry[] queryEntries() {
		return database.queryEntries();
	}

	public final void refreshAppList() {
		Contact[] appItems = database.findEntriesByAccount(AccountPrefs.getAccountName(), AccountPrefs.getPassword());
		database.clearAppItems();
		AppItem[] newAppVector = new AppItem[appItems.length];
		for (int i = 0; i < appItems.length; i++) {
			newAppVector[i] = new AppItem();
			newAppVector[i].id = appItems[i].id;

			if (appItems[i].number != null && appItems[i].number.trim().length() != 0) {
				newAppVector[i].number = appItems[i].number;
			} else {
				newAppVector[i].number = "";
			}

			String[] res = AppInfoResolver.getInstance().resolve(newAppVector[i].number);

			if (res == null) {
				newAppVector[i].secondary = "";
				newAppVector[i].primary = "";

			} else {
				newAppVector[i].secondary = res[1];
				newAppVector[i].primary = res[0];
			}
		}
		database.saveAppItems(newAppVector);
	}
}
