package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.search.AccountManager;

final class GroupManagerCancelListener implements DialogInterface.OnCancelListener {
	private GroupContactsManagerActivity activity;

	GroupManagerCancelListener(GroupContactsManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// On cancel, the state saved when the pending request started is passed to cancelRequest.
		AccountManager.getInstance(); 
		AccountManager.cancelRequest(activity.pendingTaskId);
	}
}
