/*
 * Drives the contact-management screens under Robolectric against contacts inserted into the
 * phone's contacts store, then checks both the rows shown and the stored contacts. Small helpers
 * find views by type or by text, read a list as "letter|name" rows, tap rows or labelled views and
 * confirm the topmost dialog, so each test acts the way a person would. Tests either seed contacts
 * and build the name index directly, or start observing before inserting so the screen opened next
 * rebuilds the index itself. Each merge, same-name, batch-delete, pinyin-search and group test
 * ends by reading the result back through AccountManager.
 */
package com.netease.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.ca.activity.BatchDeleteContactActivity;
import com.netease.ca.app.CaApp;
import com.netease.ca.activity.CustomMergeContactActivity;
import com.netease.ca.activity.ManagerContactActivity;
import com.netease.ca.activity.MergeContactActivity;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.EmailEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.ContactListView;
import com.netease.ca.view.LetterIndexView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 8: the contact-management tools — merge chosen contacts, same-name search, the merge
 * screen, batch delete and groups — on contacts inserted on the phone.
 */
public class ContactManagementTest extends AppTestCase {

	/** Inserts contacts on the phone and builds the name index the lists read, as the app's reload does. */
	private static long[] seed(String... namesAndPhones) {
		// Each argument is a name, optionally followed by comma-separated numbers (for example
		// "张三,13800000001,13800000009"); tests index the returned ids in argument order.
		long[] ids = addContacts(namesAndPhones);
		// Runs after the inserts so the index covers every new name; without it the lists would
		// read an index that lacks them.
		AccountManager.getInstance().refreshPinyin();
		return ids;
	}

	/**
	 * Inserts contacts on the phone while the app watches the contacts (as it does from its start
	 * on), so the screen opened next rebuilds the name index through its own reload path.
	 */
	private static long[] observe(String... namesAndPhones) {
		// Observation begins before the inserts so that they count as changes the next screen's
		// reload picks up; reversing the two calls would leave those inserts unseen.
		AccountManager.getInstance().startObserving();
		return addContacts(namesAndPhones);
	}

	/** Opens a tool from the contact-management tab, as a person does. */
	private static Activity open(int tool) throws Exception {
		// `tool` is the id of a button on the management tab; the activity that button starts is
		// then brought up and returned.
		click(start(ManagerContactActivity.class, null), tool);
		return show(nextStarted());
	}

	/**
	 * Depth-first search for the first visible view of the type, or null. A view that is not
	 * VISIBLE prunes its whole subtree, which is how list() reaches the search results rather than
	 * the hidden full list while searching.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The contact list a screen shows (the full list, or the search result while searching). */
	private static ListView list(Activity activity) {
		return find(activity.getWindow().getDecorView(), ListView.class);
	}

	/** The rows of a contact list as "letter|name"; the letter is empty on rows without a section header. */
	private static String rows(ListView list) {
		// Each row comes from a fresh adapter view (convertView null), so rows that are not laid
		// out on screen are included too; a header row gives "A|Alice" and a row without a header
		// gives "|李四".
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View head = row.findViewById(R.id.itemHead);
			rows.add((head.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.firstLetter)).getText() : "") + "|"
					+ ((TextView) row.findViewById(R.id.contactName)).getText());
		}
		return rows.toString();
	}

	/**
	 * Clicks the first row whose name matches exactly, at its adapter position; a missing name
	 * throws, so a misspelt row fails the test instead of passing silently.
	 */
	private static void tapRow(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.contactName)).getText().toString().equals(name)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps the clickable view that shows the text (merge rows, same-name groups, group rows). */
	private static void tapText(Activity activity, String text) {
		// The label is often not the clickable view itself, so the walk climbs parents up to the
		// nearest one with a click listener.
		View view = findText(activity.getWindow().getDecorView(), text);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/**
	 * Unlike find(), this matches the whole text and also visits hidden views; it returns the
	 * first match in tree order, or null.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the search box first; the tests then read the result list straight after setting the
	 * text.
	 */
	private static void search(Activity activity, String query) {
		click(activity, R.id.btnSearchContact);
		((EditText) activity.findViewById(R.id.searchEdit)).setText(query);
	}

	/** Confirms the dialog on top (the positive button). */
	private static void confirm() {
		// Idling the main looper runs the work posted by the button's handler before the test goes
		// on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String phones(Contact contact) {
		List<String> numbers = new ArrayList<String>();
		// A contact with null phones gives "[]"; the numbers are sorted so the stored order does
		// not matter.
		for (int i = 0; contact.phones != null && i < contact.phones.length; i++) {
			numbers.add(contact.phones[i].number);
		}
		numbers.sort(null);
		return numbers.toString();
	}

	private static Bundle ids(long... ids) {
		Bundle extras = new Bundle();
		// Stored under "ids", the same extra the management screen puts on the Intent it starts
		// for MergeContactActivity.
		extras.putLongArray("ids", ids);
		return extras;
	}

	@Test
	public void mergeChosenListsWithLettersAndSearchAndOpensMergeScreen() throws Exception {
		// Ten contacts, some with numbers; the list puts the Latin names first and then the
		// Chinese ones by pinyin initial.
		long[] ids = observe("张三,13800000001", "李四,13800000002", "Alice", "Bob", "Carol", "Dave", "Eve", "Frank", "Grace",
				"王五");
		Activity screen = open(R.id.manage_contact);
		waitFor(() -> list(screen) != null);
		ListView list = list(screen);
		assertEquals("[A|Alice, B|Bob, C|Carol, D|Dave, E|Eve, F|Frank, G|Grace, L|李四, W|王五, Z|张三]", rows(list));

		// the letter index jumps to the letter's first contact
		LetterIndexView index = find(screen.getWindow().getDecorView(), LetterIndexView.class);
		// A touch at 3.5/27 of the height falls in the middle of the fourth of 27 equal slots; the
		// list then starts at row 2, C|Carol.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, index.getHeight() * 3.5f / 27, 0));
		waitFor(() -> list.getFirstVisiblePosition() == 2);

		Button next = (Button) screen.findViewById(R.id.btnNextStep);
		// A single chosen contact keeps Next disabled; at least two are needed.
		tapRow(list, "张三");
		assertFalse(next.isEnabled());
		// "ls" matches 李四 by its initials; rows in search results carry no section header.
		search(screen, "ls");
		ListView found = list(screen);
		assertEquals("[|李四]", rows(found));
		// Choices persist across the full list and the search result, so one contact from each
		// enables Next.
		tapRow(found, "李四");
		assertTrue(next.isEnabled());

		next.performClick();
		Intent started = nextStarted();
		assertEquals(MergeContactActivity.class.getName(), started.getComponent().getClassName());
		long[] chosen = started.getLongArrayExtra("ids");
		// Sorted because the test does not rely on the order in which the choices are passed on.
		Arrays.sort(chosen);
		assertEquals(Arrays.toString(new long[] { ids[0], ids[1] }), Arrays.toString(chosen));

		// after the merge the list is read again and nothing is chosen
		Activity merge = show(started);
		click(merge, R.id.merge_btn);
		confirm();
		waitFor(merge::isFinishing);
		// Nine rows remain, the ten contacts less the one merged away.
		assertEquals(9, list(screen).getAdapter().getCount());
		assertFalse(next.isEnabled());
	}

	@Test
	public void sameNameSearchGroupsOpensMergeAndSearchesAgainAfter() throws Exception {
		// Two contacts share the name 张三; 李四 stands alone, so it must not be listed as a same-name
		// group.
		long[] ids = observe("张三,13800000001", "李四,13800000002", "张三,13800000003");
		Activity screen = open(R.id.manage_search_contact);
		waitFor(() -> texts(screen).contains("张三\n2人"));
		assertFalse(texts(screen).contains("李四"));

		tapText(screen, "张三");
		Intent started = nextStarted();
		// Only the two 张三 ids are passed on, in insertion order.
		assertEquals(Arrays.toString(new long[] { ids[0], ids[2] }), Arrays.toString(started.getLongArrayExtra("ids")));
		Activity merge = show(started);
		click(merge, R.id.merge_btn);
		confirm();
		waitFor(merge::isFinishing);
		// After the merge the screen searches again, finds no shared names and shows its empty
		// message.
		waitFor(() -> texts(screen).contains(screen.getString(R.string.no_same_name_contact)));
		assertFalse(texts(screen).contains("2人"));
	}

	@Test
	public void mergeKeepsPickedNameContactAndChosenValues() throws Exception {
		// two contacts share a name, so the picked name's row is not at its contact's position
		long[] ids = addContacts("张三,13800000001,13800000009", "张三,13800000002,13800000009", "李四,13800000003");
		// E-mails and notes are added to the two 张三 contacts, then the index is built so the merge
		// screen can list every name.
		Contact[] details = new Contact[] { AccountManager.getInstance().getContactById(ids[0]), AccountManager.getInstance().getContactById(ids[1]) };
		details[0].emails = new EmailEntry[] { new EmailEntry() };
		details[0].emails[0].address = "zs@163.com";
		details[0].emails[0].type = 1;
		details[0].notes = new String[] { "老同学" };
		details[1].emails = new EmailEntry[] { new EmailEntry() };
		details[1].emails[0].address = "zhangsan@126.com";
		details[1].emails[0].type = 1;
		details[1].notes = new String[] { "同事" };
		AccountManager.getInstance().batchUpdateContacts(new long[] { ids[0], ids[1] }, details);
		AccountManager.getInstance().refreshPinyin();

		// All three ids are passed, so the name 李四 from the third contact can be picked.
		MergeContactActivity screen = start(MergeContactActivity.class, ids(ids));
		String shown = texts(screen);
		for (String value : new String[] { "姓名", "张三", "李四", "手机", "13800000001", "13800000002", "13800000003", "13800000009" }) {
			// The trailing newline makes each value match a whole entry of the texts() dump rather
			// than the start of a longer one.
			assertTrue(value + " in " + shown, shown.contains(value + "\n"));
		}
		tapText(screen, "李四"); // the name is a single choice
		tapText(screen, "13800000001"); // a ticked number is left out
		tapText(screen, "同事"); // notes: a single choice, the first is preset
		tapText(screen, "zs@163.com"); // e-mails: a ticked address is left out
		click(screen, R.id.merge_btn);
		confirm();
		waitFor(screen::isFinishing);

		// The contact whose name was picked (ids[2]) survives, and both 张三 contacts are deleted.
		assertNull(AccountManager.getInstance().getContactById(ids[0]));
		assertNull(AccountManager.getInstance().getContactById(ids[1]));
		Contact kept = AccountManager.getInstance().getContactById(ids[2]);
		assertEquals("李四", kept.displayName);
		// 13800000001 was unticked, and 13800000009, held by both contacts, appears only once.
		assertEquals("[13800000002, 13800000003, 13800000009]", phones(kept));
		assertEquals(1, kept.emails.length);
		assertEquals("zhangsan@126.com", kept.emails[0].address);
		assertEquals("[同事]", Arrays.toString(kept.notes));
		// After the merge the index lists only the surviving name.
		assertEquals("[L|李四]", rows(list(start(CustomMergeContactActivity.class, null))));
	}

	@Test
	public void mergeOfContactsWithoutNamesKeepsTheFirst() throws Exception {
		// contacts saved with a number only (as the dialer does) have no name to pick
		long[] ids = new long[2];
		// Raw contacts with a null account and a mobile number only are inserted through the
		// ContentResolver, bypassing addContacts; the numbers are 13800000000 and 13800000001.
		for (int i = 0; i < ids.length; i++) {
			ContentResolver resolver = CaApp.getInstance().getContentResolver();
			ContentValues raw = new ContentValues();
			raw.putNull(RawContacts.ACCOUNT_NAME);
			ids[i] = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
			ContentValues phone = new ContentValues();
			phone.put(Data.RAW_CONTACT_ID, ids[i]);
			phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			phone.put(Phone.NUMBER, "1380000000" + i);
			phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(Data.CONTENT_URI, phone);
		}
		MergeContactActivity screen = start(MergeContactActivity.class, ids(ids));
		click(screen, R.id.merge_btn);
		confirm();
		waitFor(screen::isFinishing);

		assertNull(AccountManager.getInstance().getContactById(ids[1]));
		// With no name to pick, the first id is kept and takes both numbers.
		assertEquals("[13800000000, 13800000001]", phones(AccountManager.getInstance().getContactById(ids[0])));
	}

	@Test
	public void mergeScreenWithFewerThanTwoContactsCloses() throws Exception {
		long[] ids = seed("张三,13800000001");
		CustomMergeContactActivity below = start(CustomMergeContactActivity.class, null);
		// ids[0] + 100 matches no contact, so only one contact loads and the merge_wrong alert is
		// shown.
		MergeContactActivity screen = start(MergeContactActivity.class, ids(ids[0], ids[0] + 100));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.merge_wrong), shadowOf(alert).getMessage().toString());
		confirm();
		// Confirming the alert finishes both the merge screen and the activity started beneath it.
		assertTrue(screen.isFinishing());
		assertTrue(below.isFinishing());
		// No contact is deleted when the merge cannot run.
		assertNotNull(AccountManager.getInstance().getContactById(ids[0]));
	}

	@Test
	public void batchDeleteSelectsSearchesAndDeletes() throws Exception {
		long[] ids = observe("张三,13800000001", "李四,13800000002", "王五,13800000003");
		Activity screen = open(R.id.manage_delete_contact);
		waitFor(() -> list(screen) != null);
		// Delete with nothing chosen only shows a toast.
		click(screen, R.id.btnDelete);
		assertEquals(screen.getString(R.string.please_select_delete_contact), ShadowToast.getTextOfLatestToast());

		ListView list = list(screen);
		tapRow(list, "张三");
		// The delete button's label counts the chosen rows, and the select-all label flips once
		// every row is chosen.
		assertEquals("删除(1)", text(screen, R.id.btnDelete));
		click(screen, R.id.btnSelectAll);
		assertEquals("删除(3)", text(screen, R.id.btnDelete));
		assertEquals("全不选", text(screen, R.id.btnSelectAll));
		tapRow(list, "张三"); // one unticked: the button selects all again
		assertEquals("全选", text(screen, R.id.btnSelectAll));
		tapRow(list, "张三");
		click(screen, R.id.btnSelectAll);
		// With nothing chosen the label has no count.
		assertEquals("删除", text(screen, R.id.btnDelete));

		tapRow(list, "张三");
		// The choice of 张三 survives the search, so choosing 王五 by pinyin makes two.
		search(screen, "wang");
		tapRow(list(screen), "王五");
		assertEquals("删除(2)", text(screen, R.id.btnDelete));
		click(screen, R.id.btnDelete);
		assertEquals("确定删除2个联系人吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		// Waits until the bottom buttons are hidden before the list is read.
		waitFor(() -> screen.findViewById(R.id.contactBottomBtns).getVisibility() == View.GONE);

		assertEquals("[L|李四]", rows(list(screen)));
		assertNull(AccountManager.getInstance().getContactById(ids[0]));
		assertNull(AccountManager.getInstance().getContactById(ids[2]));
		assertNotNull(AccountManager.getInstance().getContactById(ids[1]));
	}

	@Test
	public void leavingMultiSelectClearsTheSelection() {
		seed("张三", "李四");
		// The list view is built straight from the index cursor, without any activity.
		ContactListView view = new ContactListView(CaApp.getInstance(), AccountManager.getInstance().queryAllPinyin());
		view.setMultiSelectMode(true);
		view.selectAll();
		view.setMultiSelectMode(false);
		assertEquals(0, view.getSelectedCount());
		assertEquals(0, view.getSelectedIds().length);
	}

	/** The pinyin rules: the index letters of Chinese, Latin and other names, and the search by name, initials and pinyin. */
	@Test
	public void pinyinIndexAndSearch() {
		// Names cover Chinese, Latin, mixed, leading digits, digits only and an empty name.
		seed("张三", "张小三", "李四", "Alice Wang", "欧阳娜娜", "王Li", "123", "007 Agent", "");
		Map<String, String> index = new TreeMap<String, String>();
		Cursor c = AccountManager.getInstance().queryAllPinyin();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			index.put(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("first_letter")));
		}
		c.close();
		// The TreeMap sorts by name, so the expected string does not depend on the index order;
		// names starting with a digit, and the empty name, begin with "#", while Latin words give
		// their initials.
		assertEquals("{=#, 007 Agent=#A, 123=#, Alice Wang=AW, 张三=ZS, 张小三=ZXS, 李四=LS, 欧阳娜娜=OYNN, 王Li=WL}", index.toString());

		BatchDeleteContactActivity screen = start(BatchDeleteContactActivity.class, null);
		search(screen, "张");
		// A single hanzi matches every name that begins with it.
		assertEquals("[|张三, |张小三]", rows(list(screen)));
		((EditText) screen.findViewById(R.id.searchEdit)).setText("zx");
		assertEquals("[|张小三]", rows(list(screen)));
		((EditText) screen.findViewById(R.id.searchEdit)).setText("wang");
		// "wang" matches both the Latin word Wang and the pinyin of 王.
		assertEquals("[|Alice Wang, |王Li]", rows(list(screen)));
		((EditText) screen.findViewById(R.id.searchEdit)).setText("lisi");
		assertEquals("[|李四]", rows(list(screen)));
		((EditText) screen.findViewById(R.id.searchEdit)).setText("");
		// Clearing the query brings back all nine rows.
		assertEquals(9, list(screen).getAdapter().getCount());
	}

	@Test
	public void groupsCreateRenameAndDelete() throws Exception {
		Activity screen = open(R.id.manage_group_contact);
		// With no groups the screen shows its prompt.
		assertEquals(screen.getString(R.string.no_group), text(screen, R.id.contactGroupPrompt));

		click(screen, R.id.btnAddGroup);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty name shows a toast and leaves the dialog open.
		dialog.findViewById(R.id.btnSure).performClick();
		assertEquals(screen.getString(R.string.please_input_group_name), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.groupNewName)).setText("同事");
		dialog.findViewById(R.id.btnSure).performClick();
		// Creating a group lists it with a count of 0 and also starts that group's screen.
		assertTrue(texts(screen).contains("同事\n(0)\n"));
		Activity group = show(nextStarted());
		assertEquals("同事", text(group, R.id.groupContactManagerTitle));

		// Renaming finishes the group screen, and the list shows the new name.
		shadowOf(group).clickMenuItem(R.id.MENU_RENAME_GROUP);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.groupNewName)).setText("朋友");
		dialog.findViewById(R.id.btnSure).performClick();
		assertTrue(group.isFinishing());
		assertTrue(texts(screen).contains("朋友\n(0)\n"));

		// Deletion runs as delete mode, then tapping the group, then the batch button, then
		// confirming.
		click(screen, R.id.btnDeleteGroup);
		tapText(screen, "朋友");
		click(screen, R.id.btnBatchDeleteGroup);
		confirm();
		waitFor(() -> texts(screen).contains(screen.getString(R.string.no_group)));
		assertFalse(texts(screen).contains("朋友"));
		assertEquals(0, AccountManager.getInstance().getGroups("", "").length);
	}

	@Test
	public void groupMembersAddAndRemoveAndCountsFollow() throws Exception {
		// Groups are created before observation starts.
		long groupId = AccountManager.getInstance().createGroup("家人", "", "");
		AccountManager.getInstance().createGroup("同学", "", "");
		observe("张三", "李四", "王五");
		Activity screen = open(R.id.manage_group_contact);
		waitFor(() -> texts(screen).contains("家人\n(0)\n"));

		tapText(screen, "家人");
		Activity group = show(nextStarted());
		click(group, R.id.btnAddContactToGroup);
		ListView candidates = list(group);
		// Candidates are sorted by index letter.
		assertEquals("[L|李四, W|王五, Z|张三]", rows(candidates));
		tapRow(candidates, "李四");
		tapRow(candidates, "张三");
		tapRow(candidates, "王五"); // all ticked, then one unticked: the button selects all again
		tapRow(candidates, "王五");
		assertEquals(group.getString(R.string.select_all), text(group, R.id.btnSelectAll));
		// Adds the two ticked contacts and closes the screen; both the list label and the stored
		// count become 2.
		click(group, R.id.btnAddOrDelete);
		waitFor(group::isFinishing);
		assertTrue(texts(screen).contains("家人\n(2)\n同学\n(0)\n"));
		assertEquals(2, AccountManager.getInstance().countContactsInGroup(groupId));

		tapText(screen, "家人");
		Activity members = show(nextStarted());
		assertEquals("[L|李四, Z|张三]", rows(list(members)));
		// The menu item switches the member list into delete mode.
		shadowOf(members).clickMenuItem(R.id.MENU_DELETE_CONTACT);
		tapRow(list(members), "张三");
		click(members, R.id.btnAddOrDelete);
		confirm();
		waitFor(members::isFinishing);
		assertTrue(texts(screen).contains("家人\n(1)\n"));
		assertEquals(1, AccountManager.getInstance().countContactsInGroup(groupId));
	}
}
