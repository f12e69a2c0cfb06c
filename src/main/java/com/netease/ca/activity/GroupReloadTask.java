/*
 * Runnable that reloads contact data for GroupManagerActivity by asking AccountManager to refresh
 * pinyin while a wait message is on screen.
 */
package com.netease.ca.activity;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

/**
 * Shows a non-cancelable progress dialog. It registers reloadListener before calling requestRefreshPinyin,
 * so the response has a receiver.
 */
final class GroupReloadTask implements Runnable
{
	private GroupManagerActivity activity;

	GroupReloadTask(GroupManagerActivity managerActivity)
	{
		this.activity = managerActivity;
	}

	@Override
	public final void run()
	{
		// The new dialog is kept in the activity's progressDialog field, so whatever handles the
		// refresh result can reach it to dismiss it.
		this.activity.progressDialog = new LoadingDialog(this.activity);
		this.activity.progressDialog.setTitle(R.string.please_wait);
		this.activity.progressDialog.setMessage(this.activity.getString(R.string.read_contact_data_again));
		this.activity.progressDialog.setCancelable(false);
		this.activity.progressDialog.show();
		AccountManager.getInstance().addListener(this.activity.reloadListener);
		AccountManager.getInstance().requestRefreshPinyin();
	}
}
