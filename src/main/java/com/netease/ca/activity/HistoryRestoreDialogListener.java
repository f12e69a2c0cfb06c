package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

final class HistoryRestoreDialogListener implements
		DialogInterface.OnClickListener {
	private HistoryDetailActivity activity;

	HistoryRestoreDialogListener(HistoryDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		// The progress dialog cannot be cancelled and stays up until syncCallback closes it.
		activity.recoverDialog = new LoadingDialog(activity);
		activity.recoverDialog.setTitle("请稍候...");
		activity.recoverDialog.setMessage("正在还原...");
		activity.recoverDialog.setCancelable(false);
		activity.recoverDialog.show();

		// Policies 0 and 2 log in with the mail user and password first; the restore follows
		// once the login succeeds. Any other policy restores at once, passing the policy value
		// as the kind. The listener is always registered before
		// the request.
		if (activity.recoverPolicy == 0
				|| activity.recoverPolicy == 2) {
			AccountManager.getInstance().addListener(activity.syncCallback);
			AccountManager.getInstance().requestLogin(
					AccountPrefs.getUserName(),
					AccountPrefs.getPassword());
		} else {
			AccountManager.getInstance().addListener(activity.syncCallback);
			AccountManager.getInstance().requestRecover(
					AccountPrefs.getUserName(), activity.item.serverTime,
					activity.recoverPolicy);

		}
	}
}
