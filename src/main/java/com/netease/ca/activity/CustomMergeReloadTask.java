/*
 * Shows a non-cancellable wait dialog, registers the activity's dataListener, and then requests a
 * pinyin refresh. The listener closes the dialog when the result arrives.
 */
package com.netease.ca.activity;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

final class CustomMergeReloadTask implements Runnable {
	private CustomMergeContactActivity activity;

	CustomMergeReloadTask(CustomMergeContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.waitDialog = new LoadingDialog(activity);
		activity.waitDialog.setTitle(R.string.please_wait);
		activity.waitDialog.setMessage(activity
				.getString(R.string.read_contact_data_again));
		// The user cannot close this dialog; dataListener dismisses it on success or error.
		activity.waitDialog.setCancelable(false);
		activity.waitDialog.show();

		// The listener is registered before the request so that it receives the refresh result.
		AccountManager.getInstance().addListener(activity.dataListener);
		AccountManager.getInstance().requestRefreshPinyin();
	}
}
