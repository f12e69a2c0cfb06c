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
		// A failed update returns -1, whereas success returns the real group id. The result is set
		// before this screen is popped.
		bundle.putLong("contactGroupId", -1);
		ActivityStack.getInstance().returnResult(bundle);
		ActivityStack.getInstance().popActivity();
	}
}
