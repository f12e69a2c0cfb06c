/*
 * Receives the login result for LogInActivitiy. Both outcomes unregister the activity's
 * loginCallback and dismiss its progress dialog. Failure shows an alert whose message depends on
 * the error code. Success saves the account and password to the "config" preferences, reloads the
 * account, marks the app ready, returns a null result and opens the next screen based on where the
 * login started.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.netease.ca.R;
import com.netease.ca.app.CaApp;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class LogInResultListener extends SyncListener
{
	final LogInActivitiy activity;

	LogInResultListener(LogInActivitiy activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onLoginFailed(int error)
	{
		activity.progressDialog.dismiss();
		AccountManager.getInstance().removeListener(activity.loginCallback);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.login_fail);
		String msg;

		// Code 202 selects login_password_err and 204 selects login_user_notexist; every other
		// code falls back to login_network_err.
		if (error == 202)
			msg = activity.getResources().getString(R.string.login_password_err);
		else if (error == 204)
			msg = activity.getResources().getString(R.string.login_user_notexist);
		else
			msg = activity.getResources().getString(R.string.login_network_err);

		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.sure, new BackNavigationListener(this));

		builder.create().show();
	}

	@Override
	public final void onLoginSucceeded()
	{
		AccountManager.getInstance().removeListener(activity.loginCallback);
		String account = activity.account;
		CaApp.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("username", account).commit();
		String password = activity.password;
		CaApp.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("password", password).commit();
		AccountManager.getInstance().reloadAccount();
		CaApp.getInstance().markReady();

		ActivityStack.getInstance().returnResult(null);
		// A preActivity of "mainactivity" opens SyncActivity with the sync type and
		// "loginactivity" as its caller, "setactivity" opens SetActivity, and any other value
		// opens MainChooseActivity.
		if (activity.preActivity.equals("mainactivity"))
		{
			Bundle bundle = new Bundle();
			bundle.putInt("synctype", activity.syncType);
			bundle.putString("preactivity", "loginactivity");

			ActivityIntentParams params = new ActivityIntentParams(true, -1, bundle);

			ActivityStack.getInstance().startActivityWithOptions(SyncActivity.class, params);
		}
		else if (activity.preActivity.equals("setactivity"))
		{
			ActivityStack.getInstance().startActivityWithOptions(SetActivity.class, new ActivityIntentParams());
		}
		else
		{
			ActivityStack.getInstance().startActivityWithOptions(MainChooseActivity.class, new ActivityIntentParams());
		}
		// On success the dialog is dismissed only after the next screen has been requested.
		activity.progressDialog.dismiss();
	}
}
