package com.netease.ca.activity;

import android.content.DialogInterface;
import android.os.Bundle;

final class GroupResetListener implements DialogInterface.OnClickListener {
	private GroupContactsManagerActivity activity;

	GroupResetListener(GroupContactsManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		dialog.dismiss();

		Bundle bundle = new Bundle();
		// Returns -1 as contactGroupId to the previous screen, then closes this one. The result is
		// set before the pop. A failed update returns -1, whereas success returns the real group id.
		bundle.putLong("contactGroupId", -1);
		ActivityStack.getInstance().returnResult(bundle);
		ActivityStack.getInstance().popActivity();
	}
}
