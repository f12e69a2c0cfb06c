/*
 * Covers the splash, the guide pager, the tab host, the options-menu screens, quit and the
 * developer screen, each started through AppTestCase and followed through the next started intent.
 * The main looper is advanced by hand with idle and idleFor, so timed steps such as the splash
 * delay and the guide's scroll happen at known points. saveLogin changes both which screen the
 * splash opens and the account the main tab shows. The helpers wrap repeated checks: tab finds the
 * visible tab activity, menu picks an options item, quitDialog fetches the exit dialog.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.ca.activity.HelpActivity;
import com.netease.ca.activity.LogInActivitiy;
import com.netease.ca.activity.MainActivity;
import com.netease.ca.activity.MainChooseActivity;
import com.netease.ca.activity.ManagerContactActivity;
import com.netease.ca.activity.NewGuidelinesActivity;
import com.netease.ca.activity.SetActivity;
import com.netease.ca.activity.WelcomeActivity;
import com.netease.ca.activity.WubinTestActivity;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.local.db.ContactDao;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The splash, guide and main tabs (issue 2) and the options menu's screens, quit and the developer screen (issue 9). */
public class MainScreensTest extends AppTestCase {

	@Test
	public void splashStartsAnimationAndOpensGuideOrMainScreen() throws Exception {
		// With no saved login the splash leads to the guide; once a login is saved it leads to the
		// tab host.
		assertEquals(NewGuidelinesActivity.class.getName(), splashNext());
		saveLogin("test@163.com", "secret");
		assertEquals(MainChooseActivity.class.getName(), splashNext());
	}

	/** Runs the splash: its animation runs, and 2 s after the status loaded it opens a screen and closes. */
	private static String splashNext() throws Exception {
		WelcomeActivity splash = start(WelcomeActivity.class, null);
		AnimationDrawable loading = (AnimationDrawable) ((ImageView) splash.findViewById(R.id.loadingImage)).getDrawable();
		// Lets the status result arrive first, so the check below sees the animation before any later stop.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		// 60 ms, then 1800 ms more: at 1860 ms nothing has started; another 200 ms passes the 2 s
		// mark and the next screen starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertTrue(loading.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = nextStarted();
		// The splash finishes itself once it has started the next screen.
		assertTrue(splash.isFinishing());
		return next.getComponent().getClassName();
	}

	@Test
	public void guideSwipesPagesAndOpensMainScreen() {
		NewGuidelinesActivity guide = start(NewGuidelinesActivity.class, null);
		View pages = guide.findViewById(R.id.ScrollLayoutTest);
		ImageView indicator = (ImageView) guide.findViewById(R.id.guide_no);
		// Each swipe moves one page, and the indicator's drawable follows: page 2, then page 3.
		swipeLeft(pages);
		assertEquals(R.drawable.guide_no2, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		swipeLeft(pages);
		assertEquals(R.drawable.guide_no3, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		assertNull(nextStarted());
		// A swipe past the last page opens the tab host, and only once.
		swipeLeft(pages);
		assertEquals(MainChooseActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
		// Skip opens the tab host from any page.
		guide.findViewById(R.id.skip).performClick();
		assertEquals(MainChooseActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	private static void swipeLeft(View view) {
		long time = SystemClock.uptimeMillis();
		// Integer division runs before the widening to float.
		float y = view.getHeight() / 2;
		// From 90% to 10% of the width, a leftward drag, with event times 20 ms apart.
		float[] xs = { view.getWidth() * 0.9F, view.getWidth() * 0.7F, view.getWidth() * 0.4F, view.getWidth() * 0.1F };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < xs.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, actions[i], xs[i], y, 0));
		}
		// Lets the scroll settle so the page change and the indicator update take effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void mainTabsSwitchAndShowAccount() {
		MainChooseActivity main = start(MainChooseActivity.class, null);
		// With no login the account line shows the tip followed by the not-set text.
		assertEquals(main.getString(R.string.main_account_tip) + main.getString(R.string.not_set), account(main));
		main.findViewById(R.id.contactManagerView).performClick();
		assertTrue(tab(main) instanceof ManagerContactActivity);
		assertNotNull(tab(main).findViewById(R.id.manage_contact));
		main.findViewById(R.id.synView).performClick();
		assertTrue(tab(main) instanceof MainActivity);

		saveLogin("test@163.com", "secret");
		// Started again after saving the login, because the account text is read when the tab is
		// built.
		main = start(MainChooseActivity.class, null);
		assertEquals(main.getString(R.string.main_account_tip) + "test@163.com", account(main));
	}

	/** The tab the main screen shows: its window is the one in the container. */
	private static Activity tab(MainChooseActivity main) {
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		// Proves the returned activity is the one actually shown, since its decor view sits in the
		// container.
		assertEquals(main.findViewById(R.id.container), tab.getWindow().getDecorView().getParent());
		return tab;
	}

	private static String account(MainChooseActivity main) {
		return ((TextView) tab(main).findViewById(R.id.present_account)).getText().toString();
	}

	/**
	 * Flags -1 mean none, and the default options finish nothing: a screen started from a tab leaves the tab, and so
	 * the main screen, open (a finishing tab finishes the main screen with it).
	 */
	@Test
	public void screensStartedFromTabKeepMainScreen() {
		MainChooseActivity main = start(MainChooseActivity.class, null);
		tab(main).findViewById(R.id.present_account).performClick();
		Intent login = nextStarted();
		assertEquals(LogInActivitiy.class.getName(), login.getComponent().getClassName());
		// The login intent from a tab carries no flags.
		assertEquals(0, login.getFlags());
		assertEquals(HelpActivity.class.getName(), menu(main, R.id.MENU_HELP).getComponent().getClassName());
		assertFalse(tab(main).isFinishing());
		assertFalse(main.isFinishing());
	}

	/** Picks an item of the main screen's options menu; returns the screen it started. */
	private static Intent menu(MainChooseActivity main, int id) {
		// A fresh menu is inflated by the activity's own onCreateOptionsMenu, and the item is then
		// passed in as if the user had picked it.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(id));
		// Null when the item started nothing, as with quit.
		return nextStarted();
	}

	@Test
	public void settingsRetainModeLoginAccountAndVersion() throws Exception {
		SetActivity set = (SetActivity) show(menu(start(MainChooseActivity.class, null), R.id.MENU_SETTINGS));
		// The settings screen shows the current version label followed by its value.
		assertTrue(texts(set).contains(set.getString(R.string.current_version) + ":v1.9.0"));
		set.findViewById(R.id.save_email).performClick();
		// save_email sets retain mode 1 and moves the radio images; save_phone sets mode 0.
		assertEquals(1, AccountPrefs.getRetainMode());
		assertEquals(R.drawable.radio_selected, imageOf(set, R.id.retainEmail));
		assertEquals(R.drawable.radio_unselected, imageOf(set, R.id.retainPhone));
		set.findViewById(R.id.save_phone).performClick();
		assertEquals(0, AccountPrefs.getRetainMode());
		assertEquals(R.drawable.radio_selected, imageOf(set, R.id.retainPhone));

		TextView account = (TextView) set.findViewById(R.id.accountName);
		TextView button = (TextView) set.findViewById(R.id.btnSwitchAccount);
		assertEquals(set.getString(R.string.have_not_set_account), account.getText().toString());
		assertEquals(set.getString(R.string.set_account), button.getText().toString());
		// With no account set, the button opens the login screen.
		button.performClick();
		Activity login = show(nextStarted());
		((TextView) login.findViewById(R.id.login_account)).setText("test@163.com");
		((TextView) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_btn_login).performClick();
		// The login is asynchronous; the settings screen's own account field must update once it
		// succeeds, and the button then reads switch_account.
		waitFor(() -> "test@163.com".equals(account.getText().toString()));
		assertEquals(set.getString(R.string.switch_account), button.getText().toString());
	}

	private static int imageOf(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void helpShowsItsText() throws Exception {
		Activity help = show(menu(start(MainChooseActivity.class, null), R.id.MENU_HELP));
		String text = ((TextView) help.findViewById(R.id.help_content)).getText().toString();
		// The help text is shown as rendered text, with no raw paragraph tags.
		assertTrue(text, text.contains("通讯录助手能做什么") && !text.contains("<p>"));
	}

	@Test
	public void recommendOpensShareChooser() {
		MainChooseActivity main = start(MainChooseActivity.class, null);
		Intent chooser = menu(main, R.id.MENU_RECOMMEND_TO_FRIENDS);
		// The chooser wraps a plain-text send intent and carries the recommend title, the app name
		// as subject and the recommend text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.recommend_to_friends), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(main.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.recommend_content), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void quitAsksThenEndsOrStays() {
		MainChooseActivity main = start(MainChooseActivity.class, null);
		// Quit starts no screen; it raises the exit dialog instead.
		assertNull(menu(main, R.id.MENU_QUIT));
		AlertDialog dialog = quitDialog(main);
		// The negative button closes the dialog and leaves the tab running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(tab(main).isFinishing());

		// The back key raises the same exit dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Activity tab = tab(main);
		quitDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stacked screens are finished (on a phone the tab takes the main screen with it; Robolectric's
		// finish doesn't reach the parent) and the process is killed (Robolectric records it and lives on).
		assertTrue(tab.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static AlertDialog quitDialog(Activity main) {
		// Runs posted work so that a dialog shown from a callback is visible before the check.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.sure_exit), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void developerScreenAddsAndReadsTestContacts() {
		Activity test = start(WubinTestActivity.class, null);
		test.findViewById(R.id.getAccount).performClick();
		test.findViewById(R.id.addContact).performClick();
		test.findViewById(R.id.getContact).performClick();
		String out = ((TextView) test.findViewById(R.id.time)).getText().toString();
		// Five add-time lines and one read-time line are written to the output.
		assertEquals(out, 5, out.split("添加时间: ", -1).length - 1);
		assertTrue(out, out.contains("读取时间: "));
		// The stored data for the developer screen's own account name and domain: 500 contacts,
		// the first with three phones.
		Contact[] stored = new ContactDao().getContacts("demo_user@mail.example", "163.com");
		assertEquals(500, stored.length);
		assertEquals(3, stored[0].phones.length);
	}
}
