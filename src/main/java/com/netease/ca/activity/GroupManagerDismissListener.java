/*
 * Dialog click handler that cancels the dialog for any button. Cancelling also triggers the
 * dialog's OnCancelListener, if one is set.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

/**
 * 群组操作对话框监听器
 */
final class GroupManagerDismissListener implements DialogInterface.OnClickListener {
	private GroupContactsManagerActivity activity;

	GroupManagerDismissListener(GroupContactsManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		dialog.cancel();
	}
}
