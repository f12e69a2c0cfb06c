/*
 * Checks login, the sync screen's counts, feedback and the recommended apps against
 * ReplacementServer, the server field AppTestCase provides. It also tests ListenerDispatcher,
 * ServerAddrProvider and SocketConnection framing directly. Network work runs off the main thread,
 * so the tests waitFor toasts, dialogs, preferences or finishing. Failures come from stopping the
 * server or pointing http.proxyPort at a closed port; a test that changes the port sets it back
 * before going on.
 */
package com.netease.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.ca.activity.FeedBackActivity;
import com.netease.ca.activity.LogInActivitiy;
import com.netease.ca.activity.MainActivity;
import com.netease.ca.activity.OtherAppActivity;
import com.netease.ca.activity.SetActivity;
import com.netease.ca.activity.SyncActivity;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.contact.ServerAddrProvider;
import com.netease.ca.packet.SocketConnection;
import com.netease.ca.search.ListenerDispatcher;
import com.netease.ca.search.SyncListener;
import com.netease.ca.transaction.TransactionEngine;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4: login, the sync screen's counts, feedback and the recommended apps against the
 * replacement server, and the rules they rest on.
 */
public class ServerJobsTest extends AppTestCase {

	/**
	 * The preactivity and synctype keys that the login and sync screens read from their extras.
	 */
	private static Bundle extras(String preActivity, int syncType) {
		Bundle b = new Bundle();
		b.putString("preactivity", preActivity);
		b.putInt("synctype", syncType);
		return b;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null unless the latest dialog is showing, so waitFor keeps polling until the expected
		// dialog is up.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static void login(LogInActivitiy a, String account, String password) {
		((TextView) a.findViewById(R.id.login_account)).setText(account);
		((TextView) a.findViewById(R.id.login_password)).setText(password);
		a.findViewById(R.id.login_btn_login).performClick();
	}

	/** Login: suggestions, the account checks, 204/202/no server, a good login, the browser links. */
	@Test
	public void logIn() throws Exception {
		LogInActivitiy a = start(LogInActivitiy.class, extras("setactivity", 1011));
		AutoCompleteTextView account = (AutoCompleteTextView) a.findViewById(R.id.login_account);
		// A bare name gets six domain completions; a typed domain prefix narrows them to the one
		// domain that starts with it.
		account.setText("bob");
		assertEquals(6, account.getAdapter().getCount());
		assertEquals("bob@163.com", account.getAdapter().getItem(0));
		account.setText("bob@y");
		assertEquals(1, account.getAdapter().getCount());
		assertEquals("bob@yeah.net", account.getAdapter().getItem(0));

		// An account with no domain, or with a domain outside the accepted list, is refused with a
		// toast before any request is made.
		login(a, "bob", "x");
		assertEquals(a.getString(R.string.use_email_address), ShadowToast.getTextOfLatestToast());
		login(a, "bob@gmail.com", "x");
		assertEquals(a.getString(R.string.netease_email_address), ShadowToast.getTextOfLatestToast());

		// An unknown user and a wrong password each get an error dialog from the server. Each
		// dialog is dismissed so dialogMessage goes back to null before the next check.
		login(a, "nobody@163.com", "x");
		waitFor(() -> a.getString(R.string.login_user_notexist).equals(dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		login(a, "test@163.com", "wrong");
		waitFor(() -> a.getString(R.string.login_password_err).equals(dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		login(a, "test@163.com", "secret");
		waitFor(() -> AccountPrefs.isLoggedIn());
		assertEquals("test@163.com", AccountPrefs.getUserName());
		// The setactivity preactivity passed in the extras sends a good login on to the settings
		// screen.
		assertEquals(SetActivity.class.getName(), nextStarted().getComponent().getClassName());

		server.stop();
		login(a, "test@163.com", "secret");
		// With the server stopped, the same login gets the network error dialog.
		waitFor(() -> a.getString(R.string.login_network_err).equals(dialogMessage()));

		// Forget-password and register both open browser view intents.
		a.findViewById(R.id.login_forget).performClick();
		Intent forget = nextStarted();
		assertEquals(Intent.ACTION_VIEW, forget.getAction());
		assertTrue(forget.getDataString().startsWith("http://"));
		a.findViewById(R.id.login_register).performClick();
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
	}

	/** A saved login from a sync button logs in by itself and the sync screen shows both counts. */
	@Test
	public void savedLoginFromSyncButtonShowsCounts() throws Exception {
		saveLogin("test@163.com", "secret");
		server.addContact("test@163.com", "FN:Li Lei", "TEL;CELL:13800000000");
		// Two phone contacts and one server contact should show as counts 2 and 1.
		addContacts("Han Meimei,13900000000", "Lucy,13700000000");
		MainActivity main = start(MainActivity.class, null);
		main.findViewById(R.id.main_upload).performClick();
		Intent login = nextStarted();
		assertEquals(LogInActivitiy.class.getName(), login.getComponent().getClassName());
		show(login);
		// The login screen logs in by itself with the saved credentials; the sync intent is read
		// only once the app reports ready.
		waitFor(() -> CaApp.getInstance().isReady());
		Intent sync = nextStarted();
		assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
		assertEquals(1012, sync.getIntExtra("synctype", 0));
		Activity s = show(sync);
		// The counts are final once continue is enabled.
		waitFor(() -> s.findViewById(R.id.sync_continue).isEnabled());
		assertEquals("2", text(s, R.id.sync_mobilenum));
		assertEquals("1", text(s, R.id.sync_emailnum));
	}

	/** Once logged in, the three sync buttons open the sync screen of their type. */
	@Test
	public void syncButtonsOpenSyncScreen() throws Exception {
		saveLogin("demo@126.com", "demo123");
		// Marking the app ready lets the buttons skip the login screen.
		CaApp.getInstance().markReady();
		MainActivity main = start(MainActivity.class, null);
		int[] buttons = { R.id.main_merge, R.id.main_upload, R.id.main_download };
		// Paired by index with the buttons above.
		int[] types = { 1010, 1012, 1011 };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent sync = nextStarted();
			assertEquals(SyncActivity.class.getName(), sync.getComponent().getClassName());
			assertEquals(types[i], sync.getIntExtra("synctype", 0));
		}
	}

	/** Feedback: submit only with text; a failure says so; then the log zip and the comment reach the server. */
	@Test
	public void feedBack() throws Exception {
		saveLogin("test@163.com", "secret");
		FeedBackActivity a = start(FeedBackActivity.class, null);
		TextView content = (TextView) a.findViewById(R.id.feedback_content);
		assertFalse(a.findViewById(R.id.feedbacke_submit).isEnabled());
		// Typing and then clearing disables the button again, so the button follows the current
		// text.
		content.setText("x");
		content.setText("");
		assertFalse(a.findViewById(R.id.feedbacke_submit).isEnabled());
		content.setText("sync is slow");
		assertTrue(a.findViewById(R.id.feedbacke_submit).isEnabled());

		String port = System.getProperty("http.proxyPort");
		// Binds a free port and closes it at once, so nothing listens there and the feedback
		// request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		a.findViewById(R.id.feedbacke_submit).performClick();
		waitFor(() -> a.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());

		// Restored to the real server; the successful submit closes the screen.
		System.setProperty("http.proxyPort", port);
		a.findViewById(R.id.feedbacke_submit).performClick();
		waitFor(a::isFinishing);
		List<Map<String, String>> comments = server.feedbackComments();
		assertEquals(1, comments.size());
		assertEquals("sync is slow", comments.get(0).get("content"));
		assertEquals("test@163.com", comments.get(0).get("userName"));
		// The comment's fileId maps to the uploaded log archive's name.
		assertEquals("contactAssist_log.zip", server.feedbackUploads().get(comments.get(0).get("fileId")));
	}

	/** Recommended apps: the newer list and its icons come from the server; taps open the app or its page. */
	@Test
	public void otherApps() throws Exception {
		OtherAppActivity a = start(OtherAppActivity.class, null);
		GridView grid = (GridView) a.findViewById(R.id.otherapp_gridview);
		// The three apps arrive from the server in the background.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		File dir = new File(CaApp.getInstance().getRecommendPath());
		assertTrue(new File(dir, "recommend.xml").isFile());
		assertTrue(new File(dir, "notes.png").isFile());
		assertTrue(new File(dir, "weather.png").isFile());
		// Icons are stored as separate files, and no icon.zip is left in the directory.
		assertFalse(new File(dir, "icon.zip").exists());

		// The list is read from the file when the screen opens again; the server has nothing newer.
		a.finish();
		OtherAppActivity again = start(OtherAppActivity.class, null);
		GridView grid2 = (GridView) again.findViewById(R.id.otherapp_gridview);
		assertEquals(3, grid2.getAdapter().getCount());
		// Waits for the loading dialog to close, then checks the count is unchanged, since the
		// server has nothing newer.
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(3, grid2.getAdapter().getCount());

		// Not installed: its page. Installed: the app itself.
		grid2.performItemClick(null, 0, 0);
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().endsWith("/apps/com.example.notes"));

		// Registering a launcher activity for that package makes item 1 count as installed, so the
		// tap launches that component.
		ComponentName launcher = new ComponentName("com.example.calendar", "com.example.calendar.Main");
		shadowOf(CaApp.getInstance().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(CaApp.getInstance().getPackageManager()).addIntentFilterForActivity(launcher, filter);
		grid2.performItemClick(null, 1, 1);
		assertEquals(launcher, nextStarted().getComponent());
	}

	/** The dispatcher turns each status and result, by transaction type and code, into its callback. */
	@Test
	public void listenerDispatch() {
		List<String> calls = new ArrayList<>();
		SyncListener l = new SyncListener() {
			@Override public void onLoginSucceeded() { calls.add("login"); }
			@Override public void onLoginFailed(int code) { calls.add("loginFailed " + code); }
			@Override public void onContactsLoaded(Object count) { calls.add("count " + count); }
			@Override public void onSyncAborted() { calls.add("countFailed"); }
			@Override public void onDownloadFailed() { calls.add("downloadFailed"); }
			@Override public void onInitFailed() { calls.add("initFailed"); }
			@Override public void onFeedBackSucceeded() { calls.add("feedback"); }
			@Override public void onFeedBackFailed() { calls.add("feedbackFailed"); }
			@Override public void onSuccess(Object result) { calls.add("success " + result); }
			@Override public void onError() { calls.add("error"); }
		};
		ListenerDispatcher d = new ListenerDispatcher();
		d.addListener(l);
		// Each status or result carries a code, a transaction type and a serial; the callbacks are
		// expected in dispatch order, e.g. status 202 on 1001 gives loginFailed 202, and result
		// 1014 with 12 gives count 12.
		d.dispatchStatus(202, 1001, 7);
		d.dispatchResult(1001, 7, null);
		d.dispatchResult(1014, 8, 12);
		d.dispatchStatus(-1010, 1014, 8);
		d.dispatchStatus(-1007, 1011, 9);
		d.dispatchStatus(-1005, 1011, 9);
		d.dispatchResult(1019, 10, null);
		d.dispatchStatus(-1014, 1019, 10);
		d.dispatchResult(1020, 11, 1);
		d.dispatchStatus(-1015, 1020, 11);
		d.removeListener(l);
		// Sent after removeListener, so it must add nothing; that is why the list holds exactly
		// ten calls.
		d.dispatchResult(1001, 12, null);
		// Callbacks can arrive asynchronously, hence the wait.
		waitFor(() -> calls.size() >= 10);
		assertEquals(List.of("loginFailed 202", "login", "count 12", "countFailed", "downloadFailed", "initFailed",
				"feedback", "feedbackFailed", "success 1", "error"), calls);
	}

	/** The balancer's reply names the replacement server's socket port; without a reply the defaults stand. */
	@Test
	public void balancerReply() throws Exception {
		// A successful balancer request sets the server address and the replacement server's
		// socket port.
		assertTrue(ServerAddrProvider.requestServerInfo("test@163.com"));
		assertEquals("127.0.0.1", ServerAddrProvider.getServerIp());
		assertEquals(String.valueOf(server.socketPort()), ServerAddrProvider.getServerPort());

		server.stop();
		assertFalse(ServerAddrProvider.requestServerInfo("test@163.com"));
		// With no reply, the request returns false and the port stays at its default.
		assertEquals("1492", ServerAddrProvider.getServerPort());
	}

	/** The socket reads a frame whose length comes in two pieces, drops a stream with a bad length, and closes mid-frame. */
	@Test
	public void socketFraming() throws Exception {
		List<Object> serials = new ArrayList<>();
		// The engine is overridden only to record the serial of each delivered packet.
		SocketConnection c = new SocketConnection(new TransactionEngine() {
			@Override
			public void deliverResponse(Short serial, Object packet) {
				serials.add(serial);
			}
		});
		try (ServerSocket ss = new ServerSocket(0)) {
			c.setHost("127.0.0.1");
			c.setPort(ss.getLocalPort());
			assertTrue(c.connect());
			Socket peer = ss.accept();
			OutputStream out = peer.getOutputStream();
			byte[] frame = { 18, 0, 0, 0, 30, 0, 2, 0, 7, 0, (byte) 200, 0, 0, 0, 0, 0, 0, 0 };
			// Two bytes, then a 1.5 s pause, so the reader first sees a partial header; the rest
			// follows with four more bytes that form the bad next length.
			out.write(frame, 0, 2);
			out.flush();
			Thread.sleep(1500);
			out.write(frame, 2, 16);
			out.write(new byte[] { -1, -1, -1, 127 });
			out.flush();
			waitFor(() -> serials.contains((short) 7));
			peer.setSoTimeout(5000);
			// The peer reads end of stream, so the client closed the connection after the bad
			// length.
			assertEquals(-1, peer.getInputStream().read());

			assertTrue(c.connect());
			// A new connection gets only the first 8 bytes of a frame, so the reader is blocked
			// mid-frame.
			ss.accept().getOutputStream().write(frame, 0, 8);
			Thread.sleep(1500);
			// close runs on another thread and must return within 5 s while the reader waits.
			Thread closer = new Thread(c::close);
			closer.start();
			closer.join(5000);
			assertFalse(closer.isAlive());
		}
	}
}
