/*
 * Listener for a batch delete. Each Long result counts one more deleted contact and rewrites the
 * loading dialog's "current/total" message. Any other result ends the run: the listener
 * unregisters, closes the dialog, hides the bottom buttons and refreshes the list.
 */
package com.netease.ca.activity;

import android.view.View;
import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class BatchDeleteProgressCallback extends SyncListener {
	private BatchDeleteContactActivity activity;

	BatchDeleteProgressCallback(BatchDeleteContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(Object result) {
		// A null result, or any non-Long result, is treated as completion rather than progress.
		if (result == null || !(result instanceof Long)) {
			AccountManager.getInstance().removeListener(this);
			this.activity.loadingDialog.dismiss();
			this.activity.loadingDialog = null;
			activity.bottomButtons.setVisibility(View.GONE);
			// If the title is hidden, hideSearch runs before the list is refreshed.
			if(this.activity.titleView.getVisibility() == View.GONE){
				this.activity.hideSearch();
			}
			this.activity.refreshContactList();
		} else {
			this.activity.contactCount++;
			String msg = activity.getString(R.string.deleting_contact);

			String multi = new StringBuilder(String.valueOf(this.activity.contactCount))
					.append("/").append(this.activity.selectedCount).toString();
			// For example, contactCount 3 and selectedCount 10 give "3/10", which replaces "x%" in
			// the message.
			msg = msg.replace("x%", multi);

			this.activity.loadingDialog.setMessage(msg);
		}
	}

	@Override
	public final void onError() {
		// On failure the dialog is closed and a toast is shown. The list is not refreshed.
		AccountManager.getInstance().removeListener(this);
		this.activity.loadingDialog.dismiss();
		this.activity.loadingDialog = null;
		Toast.makeText(this.activity, R.string.remove_contact_from_group_fail, Toast.LENGTH_SHORT).show();
	}
}
