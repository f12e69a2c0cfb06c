/*
 * Each test seeds contacts on the phone and on the shared server, then drives the sync screen the
 * way a user would: open it with a saved login, press Continue, and wait for the success or
 * failure panel. Afterwards it compares both sides as sorted strings and checks the newest history
 * entry and its snapshot file. A Recorder registered on AccountManager before the sync captures
 * the progress reports in the order they arrive. Each test relies on useAccount having run first,
 * so that added contacts land in the account the sync works on.
 */
package com.netease.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.ca.activity.SyncActivity;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.contact.SyncProgress;
import com.netease.ca.data.local.db.ContactDao;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.stubs.server.ReplacementServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Issue 5: merge, download and upload from the sync screen against the replacement server, each
 * leaving its history entry and snapshot; and the rules they rest on.
 */
public class SyncJobsTest extends AppTestCase {
	/**
	 * The login that open() saves, and the server user whose cards every server helper reads.
	 */
	static final String USER = "test@163.com";

	/**
	 * add() puts contacts in this account; contacts added through addContacts without it must stay
	 * out of every sync.
	 */
	static final String ACCOUNT_NAME = "me@example.com";
	static final String ACCOUNT_TYPE = "com.example.contacts";

	/** Settings name a contacts account: syncs and restores work on its contacts only. */
	@Before
	public void useAccount() {
		useContactsAccount();
	}

	static void useContactsAccount() {
		AccountPrefs.setAccountName(ACCOUNT_NAME);
		AccountPrefs.setAccountType(ACCOUNT_TYPE);
	}

	/** Adds phone contacts ("name,mobile" each) to that account. */
	static long[] add(String... namesAndPhones) {
		return addContactsTo(ACCOUNT_NAME, ACCOUNT_TYPE, namesAndPhones);
	}

	/** Opens the sync screen as the main screen does with a saved login and waits for both counts. */
	static SyncActivity open(int type) {
		// The login is saved before the activity starts, and the "preactivity" extra makes the
		// launch look like one from the main screen.
		saveLogin(USER, "secret");
		Bundle extras = new Bundle();
		extras.putInt(SyncActivity.FLAG_SYNC_TYPE, type);
		extras.putString("preactivity", "mainactivity");
		SyncActivity activity = start(SyncActivity.class, extras);
		// Continue is enabled only once both counts have loaded, so tests never press it early.
		waitFor(() -> activity.findViewById(R.id.sync_continue).isEnabled());
		return activity;
	}

	/** Presses Continue and waits for the success or failure panel. */
	static SyncActivity run(SyncActivity activity) {
		activity.findViewById(R.id.sync_continue).performClick();
		waitFor(() -> ended(activity));
		return activity;
	}

	/**
	 * Serves as the wait condition for both outcomes, so a failed sync ends the wait instead of
	 * hanging it.
	 */
	static boolean ended(SyncActivity activity) {
		return activity.findViewById(R.id.sync_success).getVisibility() == View.VISIBLE
				|| activity.findViewById(R.id.sync_fail).getVisibility() == View.VISIBLE;
	}

	static SyncActivity sync(int type) {
		SyncActivity activity = run(open(type));
		// Failing here stops the test at the sync itself, before the data checks that would only
		// report a knock-on mismatch.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_success).getVisibility());
		return activity;
	}

	/** The phone's contacts as "name:number" lines, sorted. */
	static String phone() {
		TreeSet<String> out = new TreeSet<>();
		Contact[] contacts = new ContactDao().getContacts("", "");
		// Only the first phone counts, and a contact with no phones gives "name:". The TreeSet
		// sorts and also collapses identical lines: adding Bob and then Alice yields
		// "Alice:…\nBob:…".
		for (int i = 0; contacts != null && i < contacts.length; i++) {
			out.add(contacts[i].displayName + ":" + (contacts[i].phones == null ? "" : contacts[i].phones[0].number));
		}
		return String.join("\n", out);
	}

	/** The mobile numbers of the server's contacts, sorted. */
	static String serverNumbers(ReplacementServer server) {
		TreeSet<String> numbers = new TreeSet<>();
		for (String card : server.contacts(USER).values()) {
			// (?s) lets .* cross line breaks, so the whole card collapses to the digits after
			// TEL;CELL;VOICE:. For example, a card holding "TEL;CELL;VOICE:13900000000" gives
			// "13900000000". A card without that line does not match, so it stays whole.
			numbers.add(card.replaceAll("(?s).*TEL;CELL;VOICE:(\\d+).*", "$1"));
		}
		return numbers.toString();
	}

	/** The server id of the server's contact holding this number. */
	String serverId(String number) {
		for (Map.Entry<String, String> e : server.contacts(USER).entrySet()) {
			// This is a substring test, so the first card containing the number anywhere wins.
			if (e.getValue().contains(number)) {
				return e.getKey();
			}
		}
		throw new AssertionError("no server contact with " + number);
	}

	static ContactEntry lastHistory() {
		// The tests take entry 0 to be the sync that just ran.
		return AccountManager.getInstance().getSyncHistory()[0];
	}

	static long idOf(String number) {
		Contact[] contacts = new ContactDao().getContacts("", "");
		for (Contact c : contacts) {
			// Only the first phone is compared, matching how phone() prints contacts.
			if (c.phones != null && c.phones[0].number.equals(number)) {
				return c.id;
			}
		}
		throw new AssertionError("no phone contact with " + number);
	}

	static void changePhone(String number, String newNumber) {
		ContactDao dao = new ContactDao();
		Contact c = dao.getContactById(idOf(number));
		// This edits the existing phone number in place and writes the contact back, which the
		// merge tests use as the phone-side change.
		c.phones[0].number = newNumber;
		dao.updateContact(c);
	}

	/** Records the progress reports of a sync, as "phase/subPhase/count/delta". */
	static final class Recorder extends SyncListener {
		final List<String> reports = new ArrayList<>();

		private void add(Object o) {
			// Every callback is expected to hand over a SyncProgress; any other object would throw
			// ClassCastException here.
			SyncProgress p = (SyncProgress) o;
			reports.add(p.phase + "/" + p.subPhase + "/" + p.count + "/" + p.delta);
		}

		@Override
		public void onMergeProgress(Object o) {
			add(o);
		}

		@Override
		public void onUploadProgress(Object o) {
			add(o);
		}

		@Override
		public void onDownloadProgress(Object o) {
			add(o);
		}
	}

	@Test
	public void upload() throws Exception {
		add("Alice,13800000001", "Bob,13800000002");
		// The server starts with a contact the phone lacks, so the test can see that an upload
		// replaces the server's set rather than adding to it.
		server.addContact(USER, "FN:;Old;;;", "TEL;CELL;VOICE:13900000000");
		Recorder recorder = new Recorder();
		// The listener is added before the screen opens, so even the first report is captured.
		AccountManager.getInstance().addListener(recorder);
		SyncActivity activity = sync(SyncActivity.SYNC_TYPE_UPLOAD);
		// The server now mirrors the phone: Alice and Bob are there and Old is gone, while the
		// phone itself is untouched.
		assertEquals(2, server.contactCount(USER));
		String cards = server.contacts(USER).values().toString();
		assertTrue(cards, cards.contains("13800000001") && cards.contains("13800000002"));
		assertFalse(cards, cards.contains("13900000000"));
		assertEquals("Alice:13800000001\nBob:13800000002", phone());
		ContactEntry entry = lastHistory();
		assertEquals("Upload", entry.operation);
		// Server-side additions are counted in the email fields: 2 here, one for each uploaded
		// contact.
		assertEquals(2, entry.emailAdd);
		// The snapshot is named after the entry's serverTime and lies in the recover path.
		String snapshot = new String(Files.readAllBytes(new File(CaApp.getInstance().getRecoverPath()
				+ entry.serverTime + ".vcf").toPath()), StandardCharsets.UTF_8);
		assertTrue(snapshot, snapshot.contains("13800000001") && snapshot.contains("13800000002"));
		assertEquals("同步完成，共 2 个联系人", ((TextView) activity.findViewById(R.id.sync_success_desc)).getText().toString());
		// Progress: read 0..2 from the phone, saved to the snapshot one by one (delta 1), processed
		// 0..2 on the server, done.
		assertEquals("[3/0/0/0, 3/0/1/0, 3/0/2/0, 4/4/1/1, 4/4/2/1, 6/0/0/0, 6/0/1/0, 6/0/2/0, 14/0/0/0]",
				recorder.reports.toString());
	}

	@Test
	public void download() throws Exception {
		// Alice is on the phone only, so a download must remove her.
		add("Alice,13800000001");
		server.addContact(USER, "FN:;Li;;;", "TEL;CELL;VOICE:13900000001");
		server.addContact(USER, "FN:;Han;;;", "TEL;CELL;VOICE:13900000002");
		sync(SyncActivity.SYNC_TYPE_DOWNLOAD);
		assertEquals("Han:13900000002\nLi:13900000001", phone());
		// Counting raw contacts in the account shows that Alice's row is gone and that nothing was
		// merged into it.
		assertEquals(2, new ContactDao().countRawContacts(ACCOUNT_NAME, ACCOUNT_TYPE));
		for (String number : new String[] { "13900000001", "13900000002" }) {
			// Each downloaded contact must be linked to the server id of the card it came from.
			assertEquals(serverId(number), AccountManager.getInstance().findServerRecord(idOf(number)).serverId);
		}
		ContactEntry entry = lastHistory();
		assertEquals("Download", entry.operation);
		assertEquals(2, entry.phoneAdd);
		assertTrue(new File(CaApp.getInstance().getRecoverPath() + entry.serverTime + ".vcf").isFile());
	}

	/**
	 * Changes on each side reach the other; a contact changed on both keeps the server copy
	 * (retain mode 1); a contact of another phone account stays out of it.
	 */
	@Test
	public void merge() throws Exception {
		add("Alice,13800000001", "Bob,13800000002", "Carol,13800000003", "Dave,13800000004",
				"Gina,13800000005");
		addContacts("Other,13600000000");
		// The first merge uploads the five account contacts; a count of 5 rather than 6 proves
		// that Other stayed out.
		sync(SyncActivity.SYNC_TYPE_MERGE);
		assertEquals(5, server.contactCount(USER));

		// Server side: Eve added, Bob changed, Carol deleted, Gina changed.
		server.addContact(USER, "FN:;Eve;;;", "TEL;CELL;VOICE:13900000006");
		server.changeContact(USER, serverId("13800000002"), "FN:;Bob;;;", "TEL;CELL;VOICE:13900000002");
		server.deleteContact(USER, serverId("13800000003"));
		server.changeContact(USER, serverId("13800000005"), "FN:;Gina;;;", "TEL;CELL;VOICE:13900000005");
		// Phone side: Frank added, Alice deleted, Dave changed, and Gina changed too, so Gina
		// conflicts.
		add("Frank,13800000007");
		new ContactDao().batchDeleteContacts(new long[] { idOf("13800000001") });
		changePhone("13800000004", "13700000004");
		changePhone("13800000005", "13700000005");
		// Retain mode 1 lets the server copy win the conflict, so Gina ends as 13900000005 on both
		// sides.
		AccountPrefs.setRetainMode(1);
		Recorder recorder = new Recorder();
		AccountManager.getInstance().addListener(recorder);
		sync(SyncActivity.SYNC_TYPE_MERGE);

		String expected = "Bob:13900000002\nDave:13700000004\nEve:13900000006\nFrank:13800000007\nGina:13900000005\nOther:13600000000";
		assertEquals(expected, phone());
		assertEquals("[13700000004, 13800000007, 13900000002, 13900000005, 13900000006]", serverNumbers(server));
		ContactEntry entry = lastHistory();
		assertEquals("Merge", entry.operation);
		// The phone gains Eve, updates Bob and Gina, and loses Carol. The server gains Frank,
		// updates Dave and loses Alice.
		assertEquals("phone +1 ~2 -1, mail +1 ~1 -1", "phone +" + entry.phoneAdd + " ~" + entry.phoneUpdate + " -"
				+ entry.phoneDelete + ", mail +" + entry.emailAdd + " ~" + entry.emailUpdate + " -" + entry.emailDelete);
		// Progress of the merge steps, as subPhase/running count/delta: server delete, add, two
		// changes (7 is each download round), then the phone's delete, add and change uploaded.
		StringBuilder steps = new StringBuilder();
		for (String report : recorder.reports) {
			// Only phase-6 reports are kept, with the leading "6/" cut off.
			if (report.startsWith("6/")) {
				steps.append(report.substring(2)).append(' ');
			}
		}
		assertEquals("7/0/0 8/1/1 9/2/1 10/3/1 10/4/1 7/4/0 11/5/1 12/6/1 13/7/1 ", steps.toString());
		// Phase 14 is the final report, as in upload.
		assertEquals("14/0/0/0", recorder.reports.get(recorder.reports.size() - 1));
	}

	/**
	 * An error reply (the server refuses a sync for another account than the signed-in one) and the server gone
	 * mid-sync (no reply, the request times out): the failure panel, and Back works again.
	 */
	@Test
	public void failure() throws Exception {
		add("Alice,13800000001");
		// The screen opens with USER signed in; the account is swapped only after its counts have
		// loaded.
		SyncActivity refused = open(SyncActivity.SYNC_TYPE_UPLOAD);
		// The sync then runs for another account (holding a policy key) than the one signed in.
		saveLogin("demo@126.com", "demo123");
		AccountManager.getInstance().loadCurrentAccount();
		AccountManager.getInstance().setPolicyKey("key");
		run(refused);
		assertEquals(View.VISIBLE, refused.findViewById(R.id.sync_fail).getVisibility());
		// After a failure, Back finishes the screen.
		refused.onBackPressed();
		assertTrue(refused.isFinishing());

		SyncActivity activity = open(SyncActivity.SYNC_TYPE_UPLOAD);
		// With the server stopped, no reply ever comes, so the request ends only through its
		// scheduled timeout alarm.
		server.stop();
		activity.findViewById(R.id.sync_continue).performClick();
		AlarmManager alarms = CaApp.getInstance().getSystemService(AlarmManager.class);
		// Waiting for that alarm proves the request is in flight.
		waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		activity.onBackPressed();
		// While a sync is running, Back does not close the screen.
		assertFalse(activity.isFinishing());
		// The test fires the alarm itself instead of waiting out the timeout, which turns the
		// pending request into a failure.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		waitFor(() -> ended(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sync_fail).getVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** Download pages until the server repeats the key; a policy key the server no longer knows (2000) is renewed first. */
	@Test
	public void pagingAndPolicyKeyRenewal() throws Exception {
		for (int i = 0; i < 201; i++) {
			// The numbers run from 13900000000 to 13900000200, one per i.
			server.addContact(USER, "FN:;N" + i + ";;;", "TEL;CELL;VOICE:" + (13900000000L + i));
		}
		saveLogin(USER, "secret");
		// Loading the account before setting the key puts "expired" on the account the sync will
		// use.
		AccountManager.getInstance().loadCurrentAccount();
		AccountManager.getInstance().setPolicyKey("expired");
		sync(SyncActivity.SYNC_TYPE_DOWNLOAD);
		assertEquals(201, new ContactDao().countRawContacts(ACCOUNT_NAME, ACCOUNT_TYPE));
		assertEquals(201, lastHistory().phoneAdd);
		// A renewal has replaced the stored key.
		assertFalse("expired".equals(AccountManager.getInstance().loadCurrentAccount().policyKey));
		// The last contact created is linked too, so the download did not stop before the final
		// page.
		assertEquals(serverId("13900000200"), AccountManager.getInstance().findServerRecord(idOf("13900000200")).serverId);
	}

	/** Retain mode 0: a contact changed on both sides keeps the phone's copy, on both sides. */
	@Test
	public void conflictKeepsPhoneCopyInRetainModeZero() throws Exception {
		add("Gina,13800000005");
		sync(SyncActivity.SYNC_TYPE_UPLOAD);
		// The server and the phone both change Gina's number.
		server.changeContact(USER, serverId("13800000005"), "FN:;Gina;;;", "TEL;CELL;VOICE:13900000005");
		changePhone("13800000005", "13700000005");
		AccountPrefs.setRetainMode(0);
		sync(SyncActivity.SYNC_TYPE_MERGE);
		assertEquals("Gina:13700000005", phone());
		String cards = server.contacts(USER).values().toString();
		assertTrue(cards, cards.contains("13700000005") && !cards.contains("13900000005"));
		ContactEntry entry = lastHistory();
		// With the phone copy winning, nothing is updated on the phone, and one server card is
		// rewritten to 13700000005.
		assertEquals(0, entry.phoneUpdate);
		assertEquals(1, entry.emailUpdate);
	}
}
