/*
 * Drives the backup and restore screen end to end. Contacts go in through ContactDao, backups are
 * made through BackupActivity and read back with ContactCodec and VCardCodec, and rows stored
 * directly with insertBackup feed the list and restore tests. Every test runs under the phone
 * account that phoneAccount sets. The dialog helpers act on whatever AlertDialog was shown last,
 * so each step waits for its dialog before the next click. The round-trip tests compare contacts
 * as summary strings, so the order of phones and addresses doesn't matter.
 */
package com.netease.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.ca.activity.BackupActivity;
import com.netease.ca.activity.ManagerContactActivity;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.contact.ContactCodec;
import com.netease.ca.contact.VCardCodec;
import com.netease.ca.data.local.db.ContactDao;
import com.netease.ca.data.model.AddressInfo;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactDetail;
import com.netease.ca.data.model.ImEntry;
import com.netease.ca.search.AccountManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue 7: local backup to .csv / .vcf, the backup list and its deletes, restore from a backup. */
public class BackupJobsTest extends AppTestCase {

	@Before
	public void phoneAccount() {
		// Mounted storage lets backups be written. The account prefs decide which account is
		// backed up and whose rows the lists show.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AccountPrefs.setAccountName("phone");
		AccountPrefs.setAccountType("local.phone");
	}

	/** A contact with a name and phones given as "type:number". */
	private static Contact contact(String name, String... phones) {
		Contact contact = new Contact();
		contact.displayName = name;
		contact.givenName = name;
		contact.phones = new ContactDetail[phones.length];
		for (int i = 0; i < phones.length; i++) {
			contact.phones[i] = new ContactDetail();
			// "2:13800000001" gives type 2 and number 13800000001; a phone without a colon throws
			// ArrayIndexOutOfBoundsException.
			contact.phones[i].type = Integer.parseInt(phones[i].split(":")[0]);
			contact.phones[i].number = phones[i].split(":")[1];
		}
		return contact;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog and lets its posted click run. */
	private static void click(int which) {
		// Throws NullPointerException when no dialog has appeared yet or it has no such button.
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		// Null while no dialog has appeared, so waitFor can poll it before the result dialog
		// exists.
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** The rows of a backup list as "title(count)x", x = 1 when its check/radio image is the selected one. */
	private static List<String> rows(BackupActivity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Selection is read from the drawable resource the row image was made from:
			// checkbox_selected or radio_selected gives 1, anything else 0. A row reads as title,
			// count text, flag, for example "b3(3个联系人)0".
			int image = shadowOf(((ImageView) row.findViewById(R.id.backup_checkbox)).getDrawable()).getCreatedFromResId();
			rows.add(((TextView) row.findViewById(R.id.backup_title)).getText() + "" + ((TextView) row.findViewById(R.id.backup_count)).getText()
					+ (image == R.drawable.checkbox_selected || image == R.drawable.radio_selected ? "1" : "0"));
		}
		return rows;
	}

	private static String label(BackupActivity screen, int buttonId) {
		return ((Button) screen.findViewById(buttonId)).getText().toString();
	}

	/** A backup row as BackupResultListener stores it, over the given file. */
	private static BackupEntry entry(String title, int count, String path) {
		BackupEntry entry = new BackupEntry();
		entry.title = title;
		entry.count = count;
		entry.position = path;
		// Account name and type come from the prefs set in phoneAccount, so the row shows in that
		// account's lists.
		entry.accountName = AccountPrefs.getAccountName();
		entry.accountType = AccountPrefs.getAccountType();
		// The id insertBackup returns is kept on the entry, so it matches the stored row.
		entry.id = AccountManager.getInstance().insertBackup(entry);
		return entry;
	}

	@Test
	public void backsUpTheAccountAsCsvAndVcfFromContactManagement() throws Exception {
		// Two contacts with three numbers go into the phone account, and one more into the empty
		// default account through addContacts; only the phone account's two must end up in the
		// backup.
		new ContactDao().batchAddContacts(new Contact[] { contact("张三", "2:13800000001", "1:010-1234"), contact("李四", "2:13800000002") }, "phone", "local.phone");
		addContacts("Other,13900000009");

		ManagerContactActivity manage = start(ManagerContactActivity.class, null);
		manage.findViewById(R.id.manage_backup_contact).performClick();
		// Item 0 of the manage dialog opens the backup screen; nextStarted gives its intent and
		// show opens it.
		shadowOf(dialog()).clickOnItem(0);
		BackupActivity screen = (BackupActivity) show(nextStarted());
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/netease/contactassist/backup/";
		// The tip names the backup folder under external storage, the same folder listed below.
		assertTrue(texts(screen).contains("小提示:备份位置" + dir));

		// Format 0, then 1; the file checks below expect one .csv and one .vcf. Each round waits
		// for the success dialog and closes it with the negative button before the next backup.
		for (int format = 0; format < 2; format++) {
			screen.findViewById(R.id.start_backup).performClick();
			shadowOf(dialog()).clickOnItem(format);
			waitFor(() -> "备份成功！".equals(message()));
			click(DialogInterface.BUTTON_NEGATIVE);
		}
		List<String> rows = rows(screen, R.id.listview_backup);
		assertEquals(2, rows.size());
		for (String row : rows) {
			// Each title is the backup's timestamp, with a count of 2 and the row unchecked.
			assertTrue(row, row.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\(2个联系人\\)0"));
		}

		String[] files = new File(dir).list();
		Arrays.sort(files);
		assertEquals(2, files.length);
		// After sorting, the CSV file is expected first.
		assertTrue(files[0].endsWith(".csv") && files[1].endsWith(".vcf"));
		TreeSet<String> csvNames = new TreeSet<String>();
		for (Contact contact : ContactCodec.readFile(dir + files[0])) {
			// Names go into a TreeSet, so the comparison ignores the order contacts were written
			// in; Other must not be among them.
			csvNames.add(contact.givenName);
		}
		assertEquals("[张三, 李四]", csvNames.toString());
		TreeSet<String> vcfNames = new TreeSet<String>();
		// parseVCard returns a raw Vector, so each element is cast to Contact.
		for (Object contact : VCardCodec.parseVCard(new String(Files.readAllBytes(new File(dir + files[1]).toPath())))) {
			vcfNames.add(((Contact) contact).givenName);
		}
		assertEquals("[张三, 李四]", vcfNames.toString());

		// the rows are stored under the account the list reads: the restore list shows them
		assertEquals(2, rows(start(BackupActivity.class, restoreMode()), R.id.listview_restore).size());
	}

	private static Bundle restoreMode() {
		Bundle extras = new Bundle();
		// Type 1 opens BackupActivity on its restore list, listview_restore, instead of the backup
		// list.
		extras.putInt("type", 1);
		return extras;
	}

	@Test
	public void selectsAllInvertsAndDeletesBackups() throws Exception {
		String dir = CaApp.getInstance().getBackupPath();
		String[] paths = { dir + "1.csv", dir + "2.vcf", dir + "3.csv" };
		for (int i = 0; i < paths.length; i++) {
			// The files are empty; the list takes titles and counts from the stored rows, not from
			// the files.
			new File(paths[i]).createNewFile();
			entry("b" + (i + 1), i + 1, paths[i]);
		}
		BackupActivity screen = start(BackupActivity.class, null);
		ListView list = (ListView) screen.findViewById(R.id.listview_backup);
		View footer = screen.findViewById(R.id.footbtns);
		// Rows appear in reverse insertion order: b3, stored last, is at the top.
		assertEquals("[b3(3个联系人)0, b2(2个联系人)0, b1(1个联系人)0]", rows(screen, R.id.listview_backup).toString());
		// The footer with the select and delete buttons stays hidden until a row is checked.
		assertEquals(View.GONE, footer.getVisibility());

		// Checking one row shows the footer, hides the tip and puts the count into the delete
		// label.
		shadowOf(list).performItemClick(0);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.backup_tip).getVisibility());
		assertEquals("删除(1)", label(screen, R.id.btnBatchDelete));

		screen.findViewById(R.id.btnSelectInverse).performClick();
		// Inverse flips every row: b3 was checked, so now b2 and b1 are.
		assertEquals("[b3(3个联系人)0, b2(2个联系人)1, b1(1个联系人)1]", rows(screen, R.id.listview_backup).toString());
		assertEquals("删除(2)", label(screen, R.id.btnBatchDelete));

		screen.findViewById(R.id.btnSelectAll).performClick();
		assertEquals("删除(3)", label(screen, R.id.btnBatchDelete));
		// With every row checked the select-all label becomes 全不选; a second press clears all rows
		// and hides the footer again.
		assertEquals("全不选", label(screen, R.id.btnSelectAll));
		screen.findViewById(R.id.btnSelectAll).performClick();
		assertEquals("[b3(3个联系人)0, b2(2个联系人)0, b1(1个联系人)0]", rows(screen, R.id.listview_backup).toString());
		assertEquals(View.GONE, footer.getVisibility());

		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		assertEquals("删除(2)", label(screen, R.id.btnBatchDelete));
		// b3 and b1, the first and last rows, are checked; the positive button confirms the delete
		// dialog.
		screen.findViewById(R.id.btnBatchDelete).performClick();
		click(DialogInterface.BUTTON_POSITIVE);

		assertEquals("[b2(2个联系人)0]", rows(screen, R.id.listview_backup).toString());
		assertEquals(View.GONE, footer.getVisibility());
		// Delete removes both the files and the rows, leaving b2's file and its single stored row.
		assertFalse(new File(paths[0]).exists() || new File(paths[2]).exists());
		assertTrue(new File(paths[1]).exists());
		assertEquals(1, AccountManager.getInstance().getBackups("phone", "local.phone").length);
	}

	private static String phones(Contact contact) {
		TreeSet<String> phones = new TreeSet<String>();
		for (ContactDetail phone : contact.phones) {
			// Sorted "number/type" strings, so the order the phones were stored in doesn't matter.
			phones.add(phone.number + "/" + phone.type);
		}
		return phones.toString();
	}

	/** The raw ids of the name index the contact lists read. */
	private static TreeSet<Long> indexed() {
		TreeSet<Long> index = new TreeSet<Long>();
		Cursor cursor = AccountManager.getInstance().queryAllPinyin();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// Column 0 holds the id compared with Contact.id below.
			index.add(cursor.getLong(0));
		}
		cursor.close();
		return index;
	}

	@Test
	public void restoresFromTheChosenCsvOrVcfBackup() throws Exception {
		String dir = CaApp.getInstance().getBackupPath();
		// One CSV contact with two phones and one vCard contact; the third row's 3.csv is never
		// written.
		ContactCodec.writeFile(new Contact[] { contact("王五", "2:13800000005", "3:0571-5555") }, dir + "1.csv");
		FileOutputStream out = new FileOutputStream(dir + "2.vcf");
		out.write(VCardCodec.toVCard(new Contact[] { contact("赵六", "2:13800000006") }).getBytes());
		out.close();
		entry("csv", 1, dir + "1.csv");
		entry("vcf", 1, dir + "2.vcf");
		entry("gone", 1, dir + "3.csv");

		BackupActivity screen = start(BackupActivity.class, restoreMode());
		// When the restore list opens, the newest row, whose file doesn't exist, is preselected
		// with flag 1 and the rest are unchecked.
		assertEquals("[gone(1个联系人)1, vcf(1个联系人)0, csv(1个联系人)0]", rows(screen, R.id.listview_restore).toString());
		ListView list = (ListView) screen.findViewById(R.id.listview_restore);
		String[] restored = { "王五", "赵六" };
		for (int k = 0; k < 2; k++) {
			// k=0 taps row 2 (csv) and k=1 taps row 1 (vcf); the radio moves so exactly one row
			// stays selected.
			shadowOf(list).performItemClick(2 - k);
			assertEquals(k == 0 ? "[gone(1个联系人)0, vcf(1个联系人)0, csv(1个联系人)1]" : "[gone(1个联系人)0, vcf(1个联系人)1, csv(1个联系人)0]",
					rows(screen, R.id.listview_restore).toString());
			screen.findViewById(R.id.btnRestore).performClick();
			click(DialogInterface.BUTTON_POSITIVE);
			// Each restore is confirmed, and the success message must appear before it is closed.
			waitFor(() -> "还原成功！".equals(message()));
			click(DialogInterface.BUTTON_NEGATIVE);

			Contact[] phone = new ContactDao().getContacts("phone", "local.phone");
			// Contacts accumulate in restore order: one after the first restore, two after the
			// second. Each one must also appear in the name index the lists read.
			assertEquals(k + 1, phone.length);
			assertEquals(restored[k], phone[k].givenName);
			assertTrue(indexed().contains(phone[k].id));
		}
		// Both CSV phones come back with their types.
		assertEquals("[0571-5555/3, 13800000005/2]", phones(new ContactDao().getContacts("phone", "local.phone")[0]));

		// Row 0 points at the missing 3.csv, so the restore must fail and add nothing, leaving two
		// contacts.
		shadowOf(list).performItemClick(0);
		screen.findViewById(R.id.btnRestore).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "还原失败！".equals(message()));
		assertEquals(2, new ContactDao().getContacts("phone", "local.phone").length);
	}

	/** Two contacts as the phone gives them to a backup: names, several phones, two addresses, a note of two lines. */
	private static Contact[] phoneContacts() {
		// Covers the awkward cases: two numbers of type 1, an address with quotes and a comma, a
		// two-line note, and an IM with protocol 9 and no data next to one with data.
		Contact zhang = contact("张三", "2:13800000001", "1:0571-1111", "1:0571-2222", "3:010-3333");
		zhang.id = 1;
		zhang.familyName = "张";
		zhang.givenName = "三";
		zhang.addresses = new AddressInfo[] { new AddressInfo(), new AddressInfo() };
		String[][] parts = { { "1", "文一西路1号", "杭州", "浙江", "310000", "中国" }, { "2", "中关村\"南\"大街,27号", "北京", "北京", "100080", "中国" } };
		for (int i = 0; i < 2; i++) {
			zhang.addresses[i].type = Integer.parseInt(parts[i][0]);
			zhang.addresses[i].street = parts[i][1];
			zhang.addresses[i].city = parts[i][2];
			zhang.addresses[i].region = parts[i][3];
			zhang.addresses[i].postcode = parts[i][4];
			zhang.addresses[i].country = parts[i][5];
		}
		zhang.notes = new String[] { "第一行\n第二行" };
		ImEntry unlisted = new ImEntry(), qq = new ImEntry();
		unlisted.protocol = 9;
		qq.protocol = 4;
		qq.data = "12345";
		// The first IM has no data; the later check expects the one with data to come back first.
		zhang.ims = new ImEntry[] { unlisted, qq };
		Contact li = contact("李四", "2:13800000002");
		li.id = 2;
		return new Contact[] { zhang, li };
	}

	/** Names, phones, addresses and notes of a contact read back from a backup. */
	private static String summary(Contact contact) {
		TreeSet<String> addresses = new TreeSet<String>();
		for (int i = 0; contact.addresses != null && i < contact.addresses.length; i++) {
			AddressInfo a = contact.addresses[i];
			addresses.add(a.type + ":" + a.street + "|" + a.city + "|" + a.region + "|" + a.postcode + "|" + a.country);
		}
		// A missing family name shows as empty before the comma; notes print through
		// Arrays.toString, so a contact with no notes shows null.
		return (contact.familyName == null ? "" : contact.familyName) + "," + contact.givenName + " " + phones(contact) + " " + addresses + " " + Arrays.toString(contact.notes);
	}

	/**
	 * Expected summaries in phoneContacts order: 李四 has only a given name, and the quotes and
	 * comma in the street must survive the file format.
	 */
	private static final String[] SUMMARIES = {
			"张,三 [010-3333/3, 0571-1111/1, 0571-2222/1, 13800000001/2] [1:文一西路1号|杭州|浙江|310000|中国, 2:中关村\"南\"大街,27号|北京|北京|100080|中国] [第一行\n第二行]",
			",李四 [13800000002/2] [] null" };

	@Test
	public void csvBackupReadsBackItsOwnContacts() throws Exception {
		String path = CaApp.getInstance().getBackupPath() + "round.csv";
		ContactCodec.writeFile(phoneContacts(), path);
		Contact[] read = ContactCodec.readFile(path);
		assertEquals(2, read.length);
		// CSV keeps the contact order, so the summaries are compared by position.
		assertEquals(SUMMARIES[0], summary(read[0]));
		assertEquals(SUMMARIES[1], summary(read[1]));

		// an imported IM is exported again, and a contact with only a name still gets its row
		ContactCodec.writeFile(new Contact[] { read[0], contact("王五") }, path);
		read = ContactCodec.readFile(path);
		assertEquals("12345", read[0].ims[0].data);
		assertEquals("王五", read[1].givenName);
	}

	@Test
	public void vcfBackupReadsBackItsOwnContacts() {
		// Round trip in memory: no file is written, and toVCard's text goes straight to
		// parseVCard.
		Vector read = VCardCodec.parseVCard(VCardCodec.toVCard(phoneContacts()));
		assertEquals(2, read.size());
		TreeSet<String> summaries = new TreeSet<String>();
		for (Object contact : read) {
			summaries.add(summary((Contact) contact));
		}
		// vCard order is not relied on: both sides are compared as sorted sets of summaries.
		assertEquals(new TreeSet<String>(Arrays.asList(SUMMARIES)).toString(), summaries.toString());
	}
}
