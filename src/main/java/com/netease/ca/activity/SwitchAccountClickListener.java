/*
 * Switches the contact account directly from a tap on a settings row, where the view id is the
 * account index. A tap on a row other than the current one updates selectedIndex and saves the
 * account to AccountPrefs. It then shows a loading dialog that cannot be cancelled and starts an
 * account reload with the activity's syncListener registered.
 */
package com.netease.ca.activity;

import android.view.View;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

/**
 * 点击切换账号监听器
 *
 */
final class SwitchAccountClickListener implements View.OnClickListener {

	private SetActivity activity;//SetActivity对象

	/**
	 * 点击切换账号监听器类构造器
	 * @param activity SetActivity对象
	 */
	SwitchAccountClickListener(SetActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		int index = v.getId();
		if (index != this.activity.selectedIndex) {
			// selectedIndex changes at once, before the reload reports back. The view id must be a
			// valid index into accounts.
			this.activity.selectedIndex = index;
			AccountPrefs.setAccountName(this.activity.accounts[index].accountName);
			AccountPrefs.setAccountType(this.activity.accounts[index].accountType);
			this.activity.progressDialog = new LoadingDialog(this.activity);
			this.activity.progressDialog.setTitle(R.string.please_wait);
			this.activity.progressDialog.setMessage(this.activity.getString(R.string.switching_contact_account));
			this.activity.progressDialog.setCancelable(false);
			this.activity.progressDialog.show();
			// Registered before requestReloadAccount so that a result reported during the request still
			// reaches syncListener.
			AccountManager.getInstance().addListener(this.activity.syncListener);
			AccountManager.getInstance().requestReloadAccount();
		}
	}
}
