/*
 * Receives the result of a group delete request. Both outcomes unregister this listener, then
 * dismiss and clear the progress dialog. On success the screen returns to mode 1001: the prompt
 * and bottom buttons are hidden, the top menus are shown and the group list is refreshed. On error
 * only a toast is shown and the screen stays as it was.
 */
package com.netease.ca.activity;

import android.view.View;
import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class GroupManagerResultListener extends SyncListener
{
	private GroupManagerActivity activity;

	GroupManagerResultListener(GroupManagerActivity managerActivity)
	{
		this.activity = managerActivity;
	}

	@Override
	public final void onSuccess(Object tag)
	{
		AccountManager.getInstance().removeListener(this);
		this.activity.mode = 1001;
		this.activity.promptText.setVisibility(View.GONE);
		this.activity.topbarMenus.setVisibility(View.VISIBLE);
		this.activity.bottomButtons.setVisibility(View.GONE);
		this.activity.refreshGroupList();
		this.activity.progressDialog.dismiss();
		this.activity.progressDialog = null;
	}

	@Override
	public final void onError()
	{
		AccountManager.getInstance().removeListener(this);
		this.activity.progressDialog.dismiss();
		this.activity.progressDialog = null;
		Toast.makeText(this.activity, R.string.delete_contact_group_fail, Toast.LENGTH_SHORT).show();
	}
}
