/*
 * One-shot listener for a pinyin refresh. On either result it unregisters itself and closes and
 * clears the activity's wait dialog. On success it also counts the pinyin rows, tints the
 * background when there is at least one, and refreshes the contact list.
 */
package com.netease.ca.activity;

import android.database.Cursor;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class BatchDeleteLoadCallback extends SyncListener {
	private BatchDeleteContactActivity activity;

	BatchDeleteLoadCallback(BatchDeleteContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(Object result) {
		AccountManager.getInstance().removeListener(this);
		this.activity.waitDialog.dismiss();
		// Cleared after dismissing, so the next reload builds a new dialog.
		this.activity.waitDialog = null;

		Cursor cursor = AccountManager.getInstance().queryAllPinyin();
		this.activity.totalCount = cursor.getCount();
		// Only the row count is needed, so the cursor is closed at once.
		cursor.close();
		if (activity.totalCount > 0) {
			activity.backgroundLayout
					.setBackgroundColor(activity
							.getResources()
							.getColor(
									R.color.custom_merge_backgroud));

		}
		this.activity.refreshContactList();
	}

	@Override
	public final void onError() {
		AccountManager.getInstance().removeListener(this);
		this.activity.waitDialog.dismiss();
		this.activity.waitDialog = null;
	}
}
