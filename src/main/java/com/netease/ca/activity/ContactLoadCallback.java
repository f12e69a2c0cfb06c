/*
 * One-shot listener for a pinyin refresh on the custom merge screen. On either result it
 * unregisters itself and closes and clears the wait dialog. On success it also counts the pinyin
 * rows, tints the background when there is at least one, and reloads the contacts.
 */
package com.netease.ca.activity;

import android.database.Cursor;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class ContactLoadCallback extends SyncListener {
	private CustomMergeContactActivity activity;

	ContactLoadCallback(CustomMergeContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(Object result) {
		AccountManager.getInstance().removeListener(this);
		activity.waitDialog.dismiss();
		activity.waitDialog = null;

		Cursor cursor = AccountManager.getInstance().queryAllPinyin();
		activity.contactCount = cursor.getCount();
		// Only the row count is read, so the cursor is closed at once.
		cursor.close();
		if (activity.contactCount > 0) {
			activity.backgroundLayout
					.setBackgroundColor(activity
							.getResources()
							.getColor(
									R.color.custom_merge_backgroud));

		}
		// On success the contacts are reloaded, but only after the count and background are set.
		activity.loadContacts();
	}

	@Override
	public final void onError() {
		AccountManager.getInstance().removeListener(this);
		activity.waitDialog.dismiss();
		activity.waitDialog = null;
	}
}
