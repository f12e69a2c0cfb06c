/*
 * Asks the input method manager to show the keyboard for one stored view, fetching the service
 * through the stored context.
 */
package com.netease.ca.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the keyboard for an edit, posted once the edit has been made visible and given focus.
 * The other screens' keyboard tasks are this one with their own edit.
 */
class ShowKeyboardRunnable implements Runnable {
	private Context context;
	private View edit;

	/**
	 * The default target is the group contacts screen's search edit.
	 */
	ShowKeyboardRunnable(GroupContactsManagerActivity activity) {
		this(activity, activity.searchEditText);
	}

	ShowKeyboardRunnable(Context context, View edit) {
		this.context = context;
		this.edit = edit;
	}

	@Override
	public final void run() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 ask for no special behaviour; the keyboard appears only if edit already holds
		// focus.
		imm.showSoftInput(edit, 0);
	}
}
