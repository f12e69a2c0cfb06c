/*
 * Shared Robolectric setup and helpers for the app's screen tests. setUpHost clears the listed
 * singletons, starts a ReplacementServer and points the HTTP proxy properties at it, registers
 * ContactsProviderStub and fakes a connected Wi-Fi network. tearDownHost stops what those
 * singletons and the server started. Subclasses open screens with start or show and drive them.
 * They use waitFor to pump the main looper until background work has posted its result, and read
 * the outcome through texts or nextStarted.
 */
package com.netease.ca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.ca.activity.ActivityStack;
import com.netease.ca.app.CaApp;
import com.netease.ca.contact.ContactService;
import com.netease.ca.contact.RequestManager;
import com.netease.ca.data.local.db.ContactDao;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactDetail;
import com.netease.ca.net.TimerManager;
import com.netease.ca.search.AccountManager;
import com.netease.ca.stubs.ContactsProviderStub;
import com.netease.ca.stubs.server.ReplacementServer;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: each test gets the stand-in contacts provider, a fresh replacement
 * server on 127.0.0.1 that the app is pointed at, and fresh app singletons (they are static and
 * would otherwise outlive the test's application), on a connected network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Created anew in every setUpHost and stopped in tearDownHost, so no state carries from one
	 * test to the next.
	 */
	protected ReplacementServer server;

	@Before
	public void setUpHost() throws Exception {
		for (Class<?> type : new Class<?>[] { AccountManager.class, ContactService.class, RequestManager.class,
				ActivityStack.class, TimerManager.class }) {
			// Each listed class must declare a static field named exactly instance, or
			// getDeclaredField throws NoSuchFieldException and every test fails in setup.
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		// TimerManager's static registered flag is reset along with its instance.
		ReflectionHelpers.setStaticField(TimerManager.class, "registered", false);
		server = ReplacementServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
		// com.android.contacts is the authority ContactsContract uses, so the app's contact
		// queries reach ContactsProviderStub.
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		// The main screen's embedded tabs make the framework ask whether an activity is an
		// SDK-sandbox one, which Robolectric's package manager can't answer: that flag is off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// The fake replaces the static flag source that the framework code reads.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// As a phone has it: the screen in touch mode (else Back goes to the first focused button),
		// and a connected Wi-Fi network (Robolectric's default one has no type name).
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ConnectivityManager cm = (ConnectivityManager) CaApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is marked disconnected, so Wi-Fi is the only connected network.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		// getTypeName then returns WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Both the per-type entry and the active network are set, so code asking either way sees
		// the same Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	@After
	public void tearDownHost() {
		// The server stops last, after the screens and the app's services that could still call
		// it.
		ActivityStack.getInstance().finishAll();
		ContactService.getInstance().stop();
		AccountManager.resumeAllTasks();
		RequestManager.getInstance().stop();
		server.stop();
	}

	/** Stores a mail login as the login screen does. */
	protected static void saveLogin(String user, String password) {
		CaApp.getInstance().getSharedPreferences("config", 0).edit().putString("username", user)
				.putString("password", password).commit();
	}

	/** Adds phone contacts (a name and its mobile numbers each) through the app's own store. */
	protected static long[] addContacts(String... namesAndPhones) {
		// Empty account name and type, the account that phone-account tests leave out.
		return addContactsTo("", "", namesAndPhones);
	}

	/** Adds phone contacts as addContacts does, to the given contacts account. */
	protected static long[] addContactsTo(String accountName, String accountType, String... namesAndPhones) {
		Contact[] contacts = new Contact[namesAndPhones.length];
		for (int i = 0; i < contacts.length; i++) {
			// Each argument is a name followed by numbers, comma separated: "Ann,111,222" sets
			// displayName and givenName to Ann and adds two phones. A name with a comma in it
			// would be split.
			String[] parts = namesAndPhones[i].split(",");
			contacts[i] = new Contact();
			contacts[i].displayName = parts[0];
			contacts[i].givenName = parts[0];
			contacts[i].phones = new ContactDetail[parts.length - 1];
			for (int j = 1; j < parts.length; j++) {
				contacts[i].phones[j - 1] = new ContactDetail();
				contacts[i].phones[j - 1].number = parts[j];
				// Type 2 for every number.
				contacts[i].phones[j - 1].type = 2;
			}
		}
		return new ContactDao().batchAddContacts(contacts, accountName, accountType);
	}

	/** Runs the main looper (and so timers and posted results) until the condition holds, 30 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time, while each round moves the looper's simulated clock by
		// 100 ms, so timers fire much faster than real time.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// The real sleep lets other threads, such as the server's, run between looper
				// steps.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checks once more, so a condition met in the last round still passes; otherwise the test
		// fails with "timed out".
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static <T extends Activity> T start(Class<T> type, Bundle extras) {
		Intent intent = new Intent();
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup runs create, start, resume and makes the window visible, so the screen is laid out
		// before the test touches it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent of the next screen the app started, or null. */
	protected static Intent nextStarted() {
		// Idling first runs posted work that may be what starts the activity.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(CaApp.getInstance()).getNextStartedActivity();
	}

	/** Shows the screen a started intent asks for, as the system would. */
	protected static Activity show(Intent intent) throws Exception {
		// The class comes from the intent's component, so an intent without an explicit component
		// throws NullPointerException.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The visible texts of a screen, one a line. */
	protected static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that isn't VISIBLE is skipped with all its children, so text in hidden panels is
		// not collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Depth-first in child order, so the lines follow the view tree; buttons count, being
		// TextViews, and empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
