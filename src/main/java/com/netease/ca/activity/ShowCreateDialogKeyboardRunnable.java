package com.netease.ca.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class ShowCreateDialogKeyboardRunnable implements Runnable {
	private GroupManagerActivity activity;

	ShowCreateDialogKeyboardRunnable(GroupManagerActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the keyboard for the edit, which has been made visible and given focus by then.
	 */
	@Override
	public final void run() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(activity.groupNameEdit, 0);
	}
}
