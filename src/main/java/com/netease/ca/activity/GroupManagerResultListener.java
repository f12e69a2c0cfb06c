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
	public final void onDeleteGroupSucceeded(Object tag)
	{
		// On success, mode returns to 1001, the edit bars hide and the groups reload. Both
		// outcomes unregister this listener and null progressDialog.
		AccountManager.getInstance().removeListener(this);
		this.activity.mode = 1001;
		this.activity.normalBar.setVisibility(View.GONE);
		this.activity.listView.setVisibility(View.VISIBLE);
		this.activity.footBar.setVisibility(View.GONE);
		this.activity.refreshGroups();
		this.activity.progressDialog.dismiss();
		this.activity.progressDialog = null;
	}

	@Override
	public final void onDeleteGroupFailed()
	{
		AccountManager.getInstance().removeListener(this);
		this.activity.progressDialog.dismiss();
		this.activity.progressDialog = null;
		// Duration 0 is Toast.LENGTH_SHORT.
		Toast.makeText(this.activity, R.string.delete_contact_group_fail, 0).show();
	}
}
