/*
 * Exercises how AccountManager tracks the phone's contacts accounts: which account is current
 * (kept in AccountPrefs), how the first-run chooser and the settings list switch it, and how the
 * name index follows that account. Contacts are added to an account through batchAddContacts, and
 * the index is read back through queryAllPinyin. The later tests call the store methods one at a
 * time — raw contacts, groups, the name index, sync keys, server records, history and backups —
 * and check each one against a following read.
 */
package com.netease.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.ca.activity.BatchDeleteContactActivity;
import com.netease.ca.activity.MainChooseActivity;
import com.netease.ca.activity.SetActivity;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.data.local.db.ContactDao;
import com.netease.ca.data.model.AccountInfo;
import com.netease.ca.data.model.AccountRecord;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.search.AccountManager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone's contacts accounts and the name index (issue 3). */
public class ContactsAccountTest extends AppTestCase {

	/** Adds named phone contacts to a contacts account through the app's store. */
	private static long[] addTo(String accountName, String accountType, String... names) {
		// Each contact gets the same display name and given name; tests pass empty strings as the
		// account name and type for contacts with no account.
		Contact[] contacts = new Contact[names.length];
		for (int i = 0; i < names.length; i++) {
			contacts[i] = new Contact();
			contacts[i].displayName = names[i];
			contacts[i].givenName = names[i];
		}
		// Returns the new raw contact ids in argument order.
		return AccountManager.getInstance().batchAddContacts(contacts, accountName, accountType);
	}

	private static void useAccount(String name, String type) {
		// Writes the prefs directly without switching, so a test can store an account that does
		// not exist.
		AccountPrefs.setAccountName(name);
		AccountPrefs.setAccountType(type);
	}

	/** The name index: name → first letters, in the index's order. */
	private static Map<String, String> index() {
		// The LinkedHashMap keeps the cursor's order, so assertions also check the order of the
		// index; a repeated name keeps only one key.
		Map<String, String> rows = new LinkedHashMap<String, String>();
		Cursor c = AccountManager.getInstance().queryAllPinyin();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			rows.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("first_letter")));
		}
		c.close();
		return rows;
	}

	private static int radio(LinearLayout list, int row) {
		// Rows are looked up by a view id equal to their position; the result is the resource id
		// the radio image's drawable was created from.
		return shadowOf(((ImageView) list.findViewById(row).findViewById(R.id.synAccountRadioImage)).getDrawable())
				.getCreatedFromResId();
	}

	@Test
	public void changedContactsRebuildTheIndexOfTheNextList() {
		// Bob is indexed before observing starts; observation is then stopped and restarted before
		// three more contacts arrive.
		addTo("", "", "Bob");
		AccountManager.getInstance().refreshPinyin();
		AccountManager.getInstance().startObserving();
		AccountManager.getInstance().stopObservingContacts();
		AccountManager.getInstance().startObserving();
		addTo("", "", "张三", "李四", "alice");

		BatchDeleteContactActivity screen = start(BatchDeleteContactActivity.class, null);
		waitFor(() -> texts(screen).contains("张三"));

		// The screen lists all four contacts under their letters, with lowercase "alice" under A.
		assertTrue(texts(screen), texts(screen).contains("A\nalice\nB\nBob\nL\n李四\nZ\n张三\n"));
		// The index is in letter order; a one-word Latin name gives one letter, while a Chinese
		// name gives both initials.
		assertEquals("{alice=A, Bob=B, 李四=LS, 张三=ZS}", index().toString());
	}

	@Test
	public void firstRunChooserSwitchesToTheChosenAccount() {
		addTo("a@x.com", "com.x", "Amy", "Ann");
		addTo("b@y.com", "com.y", "Ben");
		useAccount("a@x.com", "com.x");

		start(MainChooseActivity.class, null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = chooser.getListView();
		// Items read "account(count)", and the current account comes pre-checked.
		assertEquals("a@x.com(2)", items.getAdapter().getItem(0));
		assertEquals("b@y.com(1)", items.getAdapter().getItem(1));
		assertEquals(0, items.getCheckedItemPosition());

		// Picks the second account and confirms; the toast marks that the switch has finished.
		items.performItemClick(null, 1, 1);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(CaApp.getInstance().getString(R.string.switch_success), ShadowToast.getTextOfLatestToast());
		assertEquals("b@y.com", AccountPrefs.getAccountName());
		assertEquals("com.y", AccountPrefs.getAccountType());
		// The index now holds only the chosen account's contacts, and the first-run flag is
		// cleared.
		assertEquals("[Ben]", index().keySet().toString());
		assertFalse(AccountPrefs.isFirstRun());
	}

	@Test
	public void firstRunChooserCancelKeepsTheAccount() {
		addTo("a@x.com", "com.x", "Amy");
		addTo("b@y.com", "com.y", "Ben");
		useAccount("a@x.com", "com.x");

		start(MainChooseActivity.class, null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		chooser.getListView().performItemClick(null, 1, 1);
		// Cancelling closes the chooser with no toast and leaves both prefs as they were.
		chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(chooser.isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("a@x.com", AccountPrefs.getAccountName());
		assertEquals("com.x", AccountPrefs.getAccountType());
	}

	@Test
	public void settingsListAccountsAndSwitchOnTap() {
		addTo("a@x.com", "com.x", "Amy", "Ann");
		addTo("b@y.com", "com.y", "Ben");
		useAccount("a@x.com", "com.x");

		SetActivity screen = start(SetActivity.class, null);
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.synAccountList);
		String number = screen.getString(R.string.what_number_contact);
		assertEquals("a@x.com", ((TextView) list.findViewById(0).findViewById(R.id.synAccountName)).getText().toString());
		// The count label is "(" + count + the unit string + ")".
		assertEquals("(2" + number + ")", ((TextView) list.findViewById(0).findViewById(R.id.contactNumber)).getText().toString());
		assertEquals("b@y.com", ((TextView) list.findViewById(1).findViewById(R.id.synAccountName)).getText().toString());
		assertEquals("(1" + number + ")", ((TextView) list.findViewById(1).findViewById(R.id.contactNumber)).getText().toString());
		assertEquals(R.drawable.radio_selected, radio(list, 0));
		assertEquals(R.drawable.radio_unselected, radio(list, 1));

		// Tapping a row switches the account; the radio images follow once the switch completes.
		list.findViewById(1).performClick();
		waitFor(() -> radio(list, 1) == R.drawable.radio_selected);

		assertEquals(R.drawable.radio_unselected, radio(list, 0));
		assertEquals("b@y.com", AccountPrefs.getAccountName());
		assertEquals("com.y", AccountPrefs.getAccountType());
		assertEquals("[Ben]", index().keySet().toString());
	}

	@Test
	public void startupKeepsTheStoredAccountOrFallsBackToTheFirst() {
		AccountManager manager = AccountManager.getInstance();
		useAccount("gone@z.com", "com.z");
		// With the stored account missing and no accounts on the phone, both prefs fall back to
		// "".
		manager.initAccountInfo();
		assertEquals("", AccountPrefs.getAccountName());
		assertEquals("", AccountPrefs.getAccountType());

		addTo("a@x.com", "com.x", "Amy");
		addTo("b@y.com", "com.y", "Ben");
		// With empty prefs the first account is chosen and the index is built for it alone.
		manager.initAccountInfo();
		assertEquals("a@x.com", AccountPrefs.getAccountName());
		assertEquals("com.x", AccountPrefs.getAccountType());
		assertEquals("[Amy]", index().keySet().toString());

		useAccount("b@y.com", "com.y");
		manager.initAccountInfo();
		assertEquals("b@y.com", AccountPrefs.getAccountName());
		assertEquals("[Ben]", index().keySet().toString());

		// The name of one account paired with the type of another matches no account, so startup
		// falls back to the first account.
		useAccount("b@y.com", "com.x");
		manager.initAccountInfo();
		assertEquals("a@x.com", AccountPrefs.getAccountName());
		assertEquals("com.x", AccountPrefs.getAccountType());
	}

	@Test
	public void storeJoinsForPhoneContacts() {
		AccountManager manager = AccountManager.getInstance();
		long[] ids = addTo("a@x.com", "com.x", "Amy", "Ann");
		addTo("b@y.com", "com.y", "Ben");
		assertEquals("a@x.com", manager.getAccounts()[0].accountName);
		assertEquals("com.y", manager.getAccounts()[1].accountType);
		assertEquals(2, manager.countRawContacts("a@x.com", "com.x"));
		// Ids come back in insertion order.
		assertEquals("[" + ids[0] + ", " + ids[1] + "]", manager.getRawContactIds("a@x.com", "com.x").toString());
		long version = manager.getRawContactVersion(ids[0]);
		// The version map holds Integer values, hence the cast.
		assertEquals(Integer.valueOf((int) version), manager.getRawContactVersions("a@x.com", "com.x").get(ids[0]));
		// For a single id the version sits at index 1 of the returned array; an empty id array
		// gives an empty result.
		assertEquals(version, manager.getRawContactVersionsByIds(new long[] { ids[0] })[1]);
		assertEquals(0, manager.getRawContactVersionsByIds(new long[0]).length);
		assertEquals("Amy", manager.getContactById(ids[0]).displayName);
		assertEquals("Ann", manager.getContacts("a@x.com", "com.x")[1].displayName);
		assertEquals("Ann", manager.getContactsByIds(new long[] { ids[1] })[0].displayName);
		assertEquals("Amy", ((Contact) manager.getContactsWithEntities(new long[] { ids[0] }).get(0)).displayName);

		Contact amy = manager.getContactById(ids[0]);
		amy.displayName = amy.givenName = "Amelia";
		assertTrue(manager.updateContact(amy));
		assertEquals("Amelia", manager.getContactById(ids[0]).displayName);
		Contact ann = manager.getContactById(ids[1]);
		ann.displayName = ann.givenName = "Anna";
		assertTrue(manager.batchUpdateContacts(new long[] { ids[1] }, new Contact[] { ann }));
		assertEquals("Anna", manager.getContactById(ids[1]).displayName);
		assertTrue(manager.batchDeleteContacts(new long[] { ids[0] }));
		assertNull(manager.getContactById(ids[0]));
		assertEquals(1, manager.countRawContacts("a@x.com", "com.x"));
	}

	@Test
	public void storeJoinsForGroups() {
		AccountManager manager = AccountManager.getInstance();
		long[] ids = addTo("a@x.com", "com.x", "Amy", "Ann");
		long group = manager.createGroup("Friends", "a@x.com", "com.x");
		assertEquals("Friends", manager.getGroupTitle(group));
		assertTrue(manager.renameGroup(group, "Family"));
		assertEquals("Family", manager.getGroups("a@x.com", "com.x")[0].title);
		assertEquals(0, manager.getGroups("b@y.com", "com.y").length);

		assertTrue(manager.addContactsToGroup(ids, group));
		// Updating members keeps their membership, so the count is still 2.
		assertTrue(manager.updateContact(manager.getContactById(ids[0])));
		assertTrue(manager.batchUpdateContacts(new long[] { ids[1] }, new Contact[] { manager.getContactById(ids[1]) }));
		assertEquals(2, manager.countContactsInGroup(group));
		assertTrue(manager.removeContactsFromGroup(new long[] { ids[0] }, group));
		assertEquals("[" + ids[1] + "]", Arrays.toString(manager.getContactIdsByGroup(group)));

		assertTrue(manager.groupExists(group));
		assertTrue(manager.deleteGroups(new long[] { group }));
		assertFalse(manager.groupExists(group));
	}

	@Test
	public void storeJoinsForTheNameIndex() {
		AccountManager manager = AccountManager.getInstance();
		long[] ids = addTo("", "", "Li Lei", "Han Meimei", "Li Lei");
		manager.refreshPinyin();
		// Matching is limited to the given ids, and "han" matches only Han Meimei.
		Cursor match = manager.queryPinyinMatches(new long[] { ids[0], ids[1] }, "han");
		assertEquals(1, match.getCount());
		assertEquals(ids[1], match.getLong(match.getColumnIndex("raw_contact_id")));
		match.close();
		Cursor others = manager.queryPinyinExcluding(new long[] { ids[0], ids[2] });
		assertEquals(1, others.getCount());
		assertEquals("Han Meimei", others.getString(others.getColumnIndex("name")));
		others.close();
		// Both "Li Lei" ids form one duplicate entry; once one index row is deleted, no duplicates
		// remain.
		assertEquals("Li Lei", manager.findDuplicateNames()[0].name);
		assertEquals(2, manager.findDuplicateNames()[0].rawContactIds.length);

		assertTrue(manager.deletePinyinEntries(new long[] { ids[2] }));
		assertEquals(0, manager.findDuplicateNames().length);
		assertEquals("[Han Meimei, Li Lei]", index().keySet().toString());
	}

	@Test
	public void storeJoinsForSyncStateHistoryAndBackups() {
		AccountManager manager = AccountManager.getInstance();
		saveLogin("test@163.com", "secret");
		useAccount("a@x.com", "com.x");
		// The policy key is set before the current account is loaded.
		assertTrue(manager.setPolicyKey("policy"));
		AccountInfo account = manager.loadCurrentAccount();
		assertTrue(manager.setSyncKey("42"));
		// The sync account is looked up by account name, type and login; it is the same row that
		// loadCurrentAccount returned.
		AccountInfo stored = new ContactDao().findSyncAccount("a@x.com", "com.x", "test@163.com");
		assertEquals(account.id, stored.id);
		assertEquals("42", stored.syncKey);
		assertEquals("policy", stored.policyKey);

		// Three server records for raw ids 7, 8 and 9 under the loaded account.
		AccountRecord[] records = { record(7, "s7", 1, account.id), record(8, "s8", 1, account.id), record(9, "s9", 1, account.id) };
		assertTrue(manager.insertServerRecords(records));
		assertEquals("s7", manager.findServerRecord(7).serverId);
		assertEquals(8, manager.findServerRecordByServerId("s8").rawContactId);
		records[0].version = 5;
		assertTrue(manager.updateServerVersions(new AccountRecord[] { records[0] }));
		assertEquals(5, manager.findServerRecord(7).version);
		assertEquals("[9]", Arrays.toString(manager.getRawContactIdsByServerId(new String[] { "s9" })));
		assertTrue(manager.deleteServerRecords(new long[] { 7 }));
		assertTrue(manager.deleteServerRecordsByServerId(new String[] { "s8" }));
		assertEquals("[s9]", manager.getServerIds().toString());
		// Clears the remaining record, leaving no server ids.
		assertTrue(manager.deleteServerRecordsByAccount());
		assertEquals(0, manager.getServerIds().size());

		ContactEntry sync = new ContactEntry();
		sync.title = "2024-01-02 03:04:05";
		sync.operation = "Merge";
		sync.syncAccountId = account.id;
		assertTrue(manager.insertHistory(sync));
		ContactEntry[] history = manager.getSyncHistory();
		assertEquals("Merge", history[0].operation);
		assertTrue(manager.deleteHistory(new long[] { history[0].id }));
		assertEquals(0, manager.getSyncHistory().length);

		BackupEntry backup = new BackupEntry();
		backup.title = "2024-01-02";
		backup.count = 3;
		backup.position = "/backup/1.vcf";
		backup.accountName = "a@x.com";
		backup.accountType = "com.x";
		long backupId = manager.insertBackup(backup);
		// An empty id array still returns true and deletes nothing.
		assertTrue(manager.deleteBackups(new long[0]));
		assertEquals("/backup/1.vcf", manager.getBackups("a@x.com", "com.x")[0].position);
		assertTrue(manager.deleteBackups(new long[] { backupId }));
		assertEquals(0, manager.getBackups("a@x.com", "com.x").length);
	}

	@Test
	public void syncKeyIsStoredBeforeTheAccountIsLoaded() {
		// A sync key set before any account has been loaded is still stored, and the next load
		// returns it.
		assertTrue(AccountManager.getInstance().setSyncKey("42"));
		assertEquals("42", AccountManager.getInstance().loadCurrentAccount().syncKey);
	}

	private static AccountRecord record(long rawContactId, String serverId, int version, long syncAccountId) {
		AccountRecord record = new AccountRecord();
		record.rawContactId = rawContactId;
		record.serverId = serverId;
		record.version = version;
		record.syncAccountId = syncAccountId;
		return record;
	}
}
