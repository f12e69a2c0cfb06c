/*
 * Dialog click handler that takes no action for any button or item index.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

final class HistoryDetailClickListener implements DialogInterface.OnClickListener {
	private HistoryDetailActivity activity;

	HistoryDetailClickListener(HistoryDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
	}
}
