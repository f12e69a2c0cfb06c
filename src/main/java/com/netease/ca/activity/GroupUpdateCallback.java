/*
 * Listener for a group add or remove request. A Long result counts one more processed contact and
 * updates the progress dialog. Any other result means success: the group id is returned to the
 * previous screen and this one is closed. On error it shows a non-cancellable alert, and its
 * button is handled by GroupResetListener.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class GroupUpdateCallback extends SyncListener {
	private GroupContactsManagerActivity activity;

	GroupUpdateCallback(GroupContactsManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(Object result) {
		// A null result, or any non-Long result, ends the operation as a success.
		if (result == null || !(result instanceof Long)) {
			AccountManager.getInstance().removeListener(this);
			this.activity.progressDialog.dismiss();
			this.activity.progressDialog = null;

			Bundle bundle = new Bundle();
			// On success the real groupId is returned under "contactGroupId".
			bundle.putLong("contactGroupId", this.activity.groupId);
			ActivityStack.getInstance().returnResult(bundle);
			// The result is set before the pop so that the returning screen receives it.
			ActivityStack.getInstance().popActivity();
		} else {
			// progress counts reports received, not the value carried by the Long.
			this.activity.progress++;

			String msg;
			// MODE_DELETE uses the removing text. Every other mode uses the adding text.
			if (this.activity.mode == GroupContactsManagerActivity.MODE_DELETE) {
				msg = this.activity.getString(R.string.removeing_contact_from_group);

			} else {
				msg = this.activity.getString(R.string.adding_contact_to_group);
			}

			String multi = new StringBuilder(String.valueOf(this.activity.progress))
					.append("/").append(this.activity.totalCount).toString();
			// For example, progress 2 and totalCount 5 give "2/5", which replaces "x%" in the
			// chosen text.
			msg = msg.replace("x%", multi);

			this.activity.progressDialog.setMessage(msg);
		}
	}

	@Override
	public final void onError() {
		AccountManager.getInstance().removeListener(this);
		this.activity.progressDialog.dismiss();
		this.activity.progressDialog = null;

		String msg = null;
		// Modes other than MODE_ADD and MODE_DELETE leave msg null, so the alert shows no message.
		if (this.activity.mode == GroupContactsManagerActivity.MODE_ADD) {
			msg = this.activity.getString(R.string.add_contact_to_group_fail);
		} else if (this.activity.mode == GroupContactsManagerActivity.MODE_DELETE) {
			msg = this.activity.getString(R.string.remove_contact_from_group_fail);
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
		alert.setTitle(R.string.prompt);
		alert.setMessage(msg);
		// The alert cannot be dismissed by the back key; it closes only through its button.
		alert.setCancelable(false);
		alert.setPositiveButton(this.activity.getString(R.string.sure),
				new GroupResetListener(this.activity));
		alert.create().show();
	}
}
