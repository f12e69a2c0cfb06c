/*
 * Drives the sync-history screens under Robolectric. Each test first builds history with
 * SyncJobsTest's helpers, which add phone and server contacts and run syncs. It then opens
 * HistoryActivity, taps rows into HistoryDetailActivity and checks texts, batch delete and the
 * three restore ways. The static helpers build on each other: list populates rows, tap clicks one,
 * detail opens a fresh list and follows the tap, and restore walks the choose dialog through to
 * the result dialog. Each entry's snapshot file is named from its serverTime, so the tests check
 * that files appear and vanish along with their entries.
 */
package com.netease.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.ca.activity.HistoryActivity;
import com.netease.ca.activity.HistoryDetailActivity;
import com.netease.ca.activity.MainActivity;
import com.netease.ca.activity.SyncActivity;
import com.netease.ca.app.CaApp;
import com.netease.ca.data.local.db.ContactDao;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.stubs.server.ReplacementServer;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 6: the sync history list, its detail, delete, and restore to a history point. */
public class HistoryJobsTest extends AppTestCase {
	/**
	 * Shared with SyncJobsTest so server contacts added here land in the same account the syncs
	 * use.
	 */
	static final String USER = SyncJobsTest.USER;

	@Before
	public void useAccount() {
		// Runs before every test, so each sync, delete and restore below has the account
		// SyncJobsTest sets up.
		SyncJobsTest.useContactsAccount();
	}

	static ListView list(HistoryActivity activity) {
		ListView list = activity.findViewById(R.id.listview);
		// Lays out the adapter's rows as child views so getChildAt can find them; tap and rowText
		// depend on this having run on the current data.
		shadowOf(list).populateItems();
		return list;
	}

	static void tap(ListView list, int position) {
		// The row view itself is passed as the clicked view, and its position is also used as the
		// id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static String rowText(ListView list, int position) {
		// The row's history_name text, which the tests compare with ContactEntry.title.
		return ((TextView) list.getChildAt(position).findViewById(R.id.history_name)).getText().toString();
	}

	static File snapshot(ContactEntry entry) {
		// The recover path and serverTime are joined with no separator added here, e.g. serverTime
		// 1700 gives the recover path followed by "1700.vcf".
		return new File(CaApp.getInstance().getRecoverPath() + entry.serverTime + ".vcf");
	}

	/** Opens the detail of the history entry in this row of the list (0 is the newest), as a tap does. */
	static HistoryDetailActivity detail(int row) throws Exception {
		// Starts a new HistoryActivity on each call, so the row index counts against the history
		// as it stands now; the tap's intent is then shown as the detail screen.
		tap(list(start(HistoryActivity.class, null)), row);
		return (HistoryDetailActivity) show(nextStarted());
	}

	/** Restores with the given way (0 server and phone, 1 phone only, 2 server only) and waits for the result dialog. */
	static String restore(HistoryDetailActivity detail, int way) {
		detail.findViewById(R.id.history_recover).performClick();
		// The recover button raises a choose dialog; clickOnItem picks the way by index before the
		// positive button confirms it.
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(way);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The restore finishes asynchronously, so this polls. Only a dialog whose message starts
		// with the restore prefix counts, and the null checks skip dialogs that carry items but no
		// message, such as the choose dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("历史还原"));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(result).getMessage().toString();
		// Clicks whichever of the two buttons the result dialog shows; success and failure are
		// both expected to lead back to the list.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			if (result.getButton(button) != null && result.getButton(button).getVisibility() == View.VISIBLE) {
				result.getButton(button).performClick();
			}
		}
		Intent intent = nextStarted();
		// Both outcomes must reopen HistoryActivity; restoreServerOnly relies on this for the
		// failure case too.
		assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
		return message;
	}

	/** Presses the confirm dialog's positive button. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work the confirm posted before the test reads the history back.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listAndDetail() throws Exception {
		// Enters through the main screen's history button, so the path into the list is covered as
		// well as the list itself.
		start(MainActivity.class, null).findViewById(R.id.topbar_history).performClick();
		HistoryActivity empty = (HistoryActivity) show(nextStarted());
		// With no history, the list shows the empty marker and the delete button is hidden.
		assertTrue(texts(empty), texts(empty).contains("(空)"));
		assertEquals(View.GONE, empty.findViewById(R.id.topbar_delete).getVisibility());

		// Two phone contacts and one server contact, then three syncs (merge, upload, download),
		// give three history entries.
		SyncJobsTest.add("Alice,13800000001", "Bob,13800000002");
		server.addContact(USER, "FN:;Li;;;", "TEL;CELL;VOICE:13900000001");
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_MERGE);
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_UPLOAD);
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_DOWNLOAD);

		HistoryActivity history = start(HistoryActivity.class, null);
		assertEquals(View.VISIBLE, history.findViewById(R.id.topbar_delete).getVisibility());
		ListView list = list(history);
		assertEquals(3, list.getCount());
		// getSyncHistory is newest first, so index 0 is the last sync (download), in the same
		// order as the list rows.
		ContactEntry[] entries = AccountManager.getInstance().getSyncHistory();
		String[] types = { "Download", "Upload", "Merge" };
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i], entries[i].operation);
			assertEquals(entries[i].title, rowText(list, i));
			Spanned title = (Spanned) ((TextView) list.getChildAt(i).findViewById(R.id.history_name)).getText();
			// Each title carries a grey span; the first one must start at character 11.
			ForegroundColorSpan[] grey = title.getSpans(0, title.length(), ForegroundColorSpan.class);
			assertEquals(0xFF999999, grey[0].getForegroundColor());
			assertEquals(11, title.getSpanStart(grey[0]));
		}
		assertTrue(entries[0].serverTime > entries[1].serverTime && entries[1].serverTime > entries[2].serverTime);

		// Detail: download shows only the phone's additions, upload only the mail's, merge all six counts.
		tap(list, 0);
		String download = texts(show(nextStarted()));
		assertTrue(download, download.contains("从邮箱下载，共3个联系人") && download.contains("新增3个"));
		assertFalse(download, download.contains("修改") || download.contains("删除") || download.contains("邮箱联系人"));
		tap(list, 1);
		String upload = texts(show(nextStarted()));
		assertTrue(upload, upload.contains("上传到邮箱，共3个联系人") && upload.contains("新增3个"));
		assertFalse(upload, upload.contains("修改") || upload.contains("删除") || upload.contains("手机联系人"));
		tap(list, 2);
		String merge = texts(show(nextStarted()));
		assertTrue(merge, merge.contains("合并同步，共处理3个联系人"));
		// The one server contact and the two phone contacts each show up as a new count on one
		// side.
		assertTrue(merge, merge.contains("新增1个") && merge.contains("新增2个"));
		// A limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
		// occurrences, e.g. two occurrences give three pieces; each side shows its zero counts
		// once.
		assertEquals(merge, 2, merge.split("修改0个", -1).length - 1);
		assertEquals(merge, 2, merge.split("删除0个", -1).length - 1);
	}

	@Test
	public void delete() throws Exception {
		SyncJobsTest.add("Alice,13800000001");
		// Two uploads give two entries, each with its own snapshot file.
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_UPLOAD);
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_UPLOAD);
		ContactEntry[] entries = AccountManager.getInstance().getSyncHistory();
		assertTrue(snapshot(entries[0]).isFile() && snapshot(entries[1]).isFile());
		HistoryActivity history = start(HistoryActivity.class, null);
		ListView list = list(history);
		// The delete button switches the list into select mode and shows the footer buttons.
		history.findViewById(R.id.topbar_delete).performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.footbtns).getVisibility());
		TextView deleteButton = history.findViewById(R.id.btnBatchDelete);
		TextView selectAll = history.findViewById(R.id.btnSelectAll);
		// The delete label counts the selected rows; select all toggles its own label and clears
		// the selection on a second press.
		assertEquals("删除(0)", deleteButton.getText().toString());
		selectAll.performClick();
		assertEquals("删除(2)", deleteButton.getText().toString());
		assertEquals("全不选", selectAll.getText().toString());
		selectAll.performClick();
		assertEquals("删除(0)", deleteButton.getText().toString());
		// In select mode a tap selects instead of opening the detail. Inverting then leaves only
		// row 1 selected, so the older entries[1] is deleted and entries[0] is kept.
		tap(list, 0);
		assertEquals("删除(1)", deleteButton.getText().toString());
		history.findViewById(R.id.btnSelectInverse).performClick();
		deleteButton.performClick();
		confirm();
		ContactEntry[] left = AccountManager.getInstance().getSyncHistory();
		assertEquals(1, left.length);
		assertEquals(entries[0].id, left[0].id);
		assertTrue(snapshot(entries[0]).exists());
		assertFalse(snapshot(entries[1]).exists());
		// Populated again because the adapter's data has changed.
		list = list(history);
		assertEquals(1, list.getCount());
		assertEquals(entries[0].title, rowText(list, 0));

		// Select mode lasts after a delete, so this tap selects the last entry rather than opening
		// it.
		tap(list, 0);
		deleteButton.performClick();
		confirm();
		assertEquals(0, AccountManager.getInstance().getSyncHistory().length);
		assertFalse(snapshot(entries[0]).exists());
		assertEquals(0, list(history).getCount());
		// With the history empty, both the delete button and the footer are hidden again.
		assertEquals(View.GONE, history.findViewById(R.id.topbar_delete).getVisibility());
		assertEquals(View.GONE, history.findViewById(R.id.footbtns).getVisibility());
	}

	/**
	 * Phone only: the phone is rebuilt from the snapshot. A contact changed since is put back, one
	 * deleted since comes back, one added since goes, one unchanged stays as it is.
	 */
	@Test
	public void restorePhoneOnly() throws Exception {
		long[] ids = SyncJobsTest.add("Alice,13800000001", "Bob,13800000002", "Carol,13800000003");
		// Upload, then merge: detail(0) is the merge, the newest entry, whose snapshot holds all
		// three contacts.
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_UPLOAD);
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_MERGE);
		// After the snapshot, Bob's number changes, Carol is deleted and Dave is added.
		SyncJobsTest.changePhone("13800000002", "13700000002");
		new ContactDao().batchDeleteContacts(new long[] { ids[2] });
		SyncJobsTest.add("Dave,13800000004");

		assertEquals("历史还原成功！", restore(detail(0), 1));
		assertEquals("Alice:13800000001\nBob:13800000002\nCarol:13800000003", SyncJobsTest.phone());
		// Alice and Bob keep their original row ids, so they are restored in place and not deleted
		// and added again.
		assertEquals(ids[0], SyncJobsTest.idOf("13800000001"));
		assertEquals(ids[1], SyncJobsTest.idOf("13800000002"));
		// Way 1 leaves the server alone, so it still holds the three uploaded contacts.
		assertEquals(3, server.contactCount(USER));
	}

	/**
	 * Server and phone, to the first of two merges: both sides go back to before that sync (cid 4),
	 * and the next merge keeps all they hold: no server contact is deleted, none gets a new id.
	 */
	@Test
	public void restoreServerAndPhone() throws Exception {
		SyncJobsTest.add("Alice,13800000001");
		server.addContact(USER, "FN:;Li;;;", "TEL;CELL;VOICE:13900000001");
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_MERGE);
		SyncJobsTest.add("Dave,13800000004");
		server.addContact(USER, "FN:;Han;;;", "TEL;CELL;VOICE:13900000002");
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_MERGE);

		// Row 1 is the first merge, because row 0 is the newer second merge; way 0 restores both
		// sides.
		assertEquals("历史还原成功！", restore(detail(1), 0));
		assertEquals("[13900000001]", SyncJobsTest.serverNumbers(server));
		assertEquals("Alice:13800000001", SyncJobsTest.phone());
		// The server ids present after the restore, checked against the next merge.
		Set<String> restored = server.contacts(USER).keySet();
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_MERGE);
		assertTrue(server.contacts(USER).keySet().containsAll(restored));
		assertEquals("Alice:13800000001", SyncJobsTest.phone());
	}

	/** Server only: the server goes back to before the sync; the phone stays as it is. Then a failed restore. */
	@Test
	public void restoreServerOnly() throws Exception {
		SyncJobsTest.add("Alice,13800000001");
		server.addContact(USER, "FN:;Li;;;", "TEL;CELL;VOICE:13900000001");
		// Dave is added after the upload, so he appears only on the phone.
		SyncJobsTest.sync(SyncActivity.SYNC_TYPE_UPLOAD);
		SyncJobsTest.add("Dave,13800000004");

		// detail(0) is the upload; way 2 rolls back only the server, leaving its one original
		// contact, while the phone keeps Dave.
		assertEquals("历史还原成功！", restore(detail(0), 2));
		assertEquals("[13900000001]", SyncJobsTest.serverNumbers(server));
		assertEquals("Alice:13800000001\nDave:13800000004", SyncJobsTest.phone());

		// The server gone (a new one listens on other ports): the failure dialog, then the list.
		server.stop();
		server = ReplacementServer.start();
		System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
		// Same entry and way as above, but with no server at the old ports; restore still expects
		// the return to the list.
		assertEquals("历史还原失败！", restore(detail(0), 2));
	}
}
