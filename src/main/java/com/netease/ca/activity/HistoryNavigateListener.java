/*
 * Dialog click handler that opens HistoryActivity with default intent options, whichever button
 * was pressed.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

final class HistoryNavigateListener implements DialogInterface.OnClickListener {
	private HistoryRestoreListener owner;

	HistoryNavigateListener(HistoryRestoreListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		ActivityStack.getInstance().startActivityWithOptions(
				HistoryActivity.class, new ActivityIntentParams());
	}
}
