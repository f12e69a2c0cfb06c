/*
 * Readies the feedback screen for typing when run, using the screen whose contentEdit it focuses.
 */
package com.netease.ca.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class FeedBackStartupTask implements Runnable {
	private FeedBackActivity activity;

	FeedBackStartupTask(FeedBackActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Focuses the feedback text and opens the soft keyboard on it.
		activity.contentEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first because the input method shows the keyboard for the focused
		// view; flags 0 ask for no special behaviour.
		imm.showSoftInput(activity.contentEdit, 0);
	}
}
