package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.search.AccountManager;

final class GroupUpdateStartListener implements DialogInterface.OnClickListener {
	private GroupContactsManagerActivity activity;

	GroupUpdateStartListener(GroupContactsManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		// Registers operationListener before sending the request, so no progress report is missed.
		// pendingTaskId is kept so that cancelling can hand it back.
		activity.createProgressDialog().show();
		AccountManager.getInstance().addListener(activity.operationListener);
		activity.pendingTaskId = AccountManager.getInstance().requestRemoveFromGroup(
					activity.groupContactView.getSelectedIds(), activity.groupId); 
	}
}
