package com.netease.ca.activity;

import android.content.DialogInterface;
import android.os.Bundle;

final class GroupResetListener2 implements DialogInterface.OnClickListener {
	private GroupContactsManagerActivity activity;

	GroupResetListener2(GroupContactsManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		dialog.dismiss();

		Bundle bundle = new Bundle();
		// Returns -1 as contactGroupId to the previous screen, then closes this one. The result is
		// set before the pop.
		bundle.putLong("contactGroupId", -1);
		ActivityStack.getInstance().returnResult(bundle);
		ActivityStack.getInstance().popActivity();
	}
}
