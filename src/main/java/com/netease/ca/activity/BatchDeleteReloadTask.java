/*
 * Shows a non-cancellable wait dialog, registers the activity's loadListener, and then asks
 * AccountManager to refresh the pinyin data. The listener closes the dialog when the result
 * arrives.
 */
package com.netease.ca.activity;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

final class BatchDeleteReloadTask implements Runnable {
	private BatchDeleteContactActivity activity;

	BatchDeleteReloadTask(BatchDeleteContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.waitDialog = new LoadingDialog(activity);
		activity.waitDialog.setTitle(R.string.please_wait);
		activity.waitDialog.setMessage(activity
				.getString(R.string.read_contact_data_again));
		// The dialog cannot be dismissed by the user; only the load listener closes it.
		activity.waitDialog.setCancelable(false);
		activity.waitDialog.show();

		// The listener is added before the request is sent, so the refresh result reaches it.
		AccountManager.getInstance().addListener(activity.loadListener);
		AccountManager.getInstance().requestRefreshPinyin();
	}
}
