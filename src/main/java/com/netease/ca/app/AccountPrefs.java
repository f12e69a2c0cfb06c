/*
 * Reads and writes the settings the app keeps between runs. Every call opens the same private
 * preferences file through the application instance. Nothing is cached, so each getter returns the
 * last committed value.
 */
package com.netease.ca.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, in the SharedPreferences file "config": the mail login
 * (username, password, written there by the login), the phone contacts account the app works
 * on, the first-run flag (isfirst) and the retain mode of a merge conflict
 * (1 keeps the mail copy, 0 the phone copy). String getters return "" when nothing is stored.
 */
public final class AccountPrefs {

	private AccountPrefs() {
	}

	private static SharedPreferences prefs() {
		return CaApp.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	private static String get(String key) {
		return prefs().getString(key, "");
	}

	private static void put(String key, String value) {
		// commit writes synchronously before it returns, so a read straight afterwards sees the
		// new value; its boolean result is ignored.
		prefs().edit().putString(key, value).commit();
	}

	/** The mail account logged in with. */
	public static String getUserName() {
		return get("username");
	}

	/** The mail account's password. */
	public static String getPassword() {
		return get("password");
	}

	/** True once a mail account and its password are stored. */
	public static boolean isLoggedIn() {
		// Both values must be non-empty; a stored name with no password counts as not logged in.
		return getUserName().length() > 0 && getPassword().length() > 0;
	}

	/** The name of the phone contacts account the app works on. */
	public static String getAccountName() {
		return get("accountname");
	}

	public static void setAccountName(String name) {
		put("accountname", name);
	}

	/** The type of the phone contacts account the app works on. */
	public static String getAccountType() {
		return get("accounttype");
	}

	public static void setAccountType(String type) {
		put("accounttype", type);
	}

	public static boolean isFirstRun() {
		// Defaults to true when the flag was never written, so a fresh install counts as a first
		// run.
		return prefs().getBoolean("isfirst", true);
	}

	public static int getRetainMode() {
		// Defaults to 0 when nothing is stored, so an unset retain mode behaves as keeping the
		// phone copy.
		return prefs().getInt("retainmode", 0);
	}

	public static void setRetainMode(int mode) {
		// Committed at once, like the string setters, so the next getRetainMode sees it.
		prefs().edit().putInt("retainmode", mode).commit();
	}
}
