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
		// A Long result is one progress report. Anything else, including null, means the whole
		// operation has finished, so the listener unregisters and the screen closes.
		if (result == null || !(result instanceof Long)) {
			AccountManager.getInstance().removeListener(this);
			this.activity.progressDialog.dismiss();
			this.activity.progressDialog = null;

			Bundle bundle = new Bundle();
			bundle.putLong("contactGroupId", this.activity.groupId);
			ActivityStack.getInstance().returnResult(bundle);
			ActivityStack.getInstance().popActivity();
		} else {
			GroupContactsManagerActivity part = this.activity;

			// progress counts reports received, not the value carried by the Long.
			part.progress++;

			String msg;
			if (part.mode == 1002) {
				msg = part.getString(R.string.removeing_contact_from_group);

			} else {
				msg = part.getString(R.string.adding_contact_to_group);
			}

			// For example, after the 3rd report of 10, "x%" in the message becomes "3/10".
			String multi = new StringBuilder(String.valueOf(part.progress))
					.append("/").append(part.totalCount).toString();
			msg = msg.replace("x%", multi);

			this.activity.progressDialog.setMessage(msg);
		}
	}

	@Override
	public final void onError() {
		AccountManager.getInstance().removeListener(this);
		this.activity.progressDialog.dismiss();
		this.activity.progressDialog = null;

		GroupContactsManagerActivity part = this.activity;

		String msg = null;
		// Operations other than 1003 and 1002 leave msg null, so the alert shows no message.
		if (part.mode == 1003) {
			msg = part.getString(R.string.add_contact_to_group_fail);
		} else if (part.mode == 1002) {
			msg = part.getString(R.string.remove_contact_from_group_fail);
		}
		
		GroupContactsManagerActivity part1 = this.activity;

		// The alert cannot be cancelled. Its only button returns -1 and closes the screen.
		AlertDialog.Builder alert = new AlertDialog.Builder(part1);
		alert.setTitle(R.string.prompt);
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setPositiveButton(part1.getString(R.string.sure),
				new GroupResetListener(part1));
		alert.create().show();
	}
}
