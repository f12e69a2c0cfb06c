/*
 * Waits for one AccountManager result on behalf of the group manager screen. It closes the
 * screen's progress dialog on either outcome and reloads the group list only on success.
 */
package com.netease.ca.activity;

import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class GroupReloadListener extends SyncListener
{
	private GroupManagerActivity activity;

	GroupReloadListener(GroupManagerActivity managerActivity)
	{
		this.activity = managerActivity;
	}

	@Override
	public final void onSuccess(Object result)
	{
		// A one-shot listener: both outcomes unregister it and close progressDialog.
		AccountManager.getInstance().removeListener(this);
		this.activity.progressDialog.dismiss();
		// The field is cleared after dismiss, so later code reading progressDialog sees null
		// rather than the closed dialog.
		this.activity.progressDialog = null;
		// The list reloads only after the dialog is closed; onError leaves the list as it was.
		this.activity.refreshGroupList();
	}

	@Override
	public final void onError()
	{
		AccountManager.getInstance().removeListener(this);
		this.activity.progressDialog.dismiss();
		this.activity.progressDialog = null;
	}
}
