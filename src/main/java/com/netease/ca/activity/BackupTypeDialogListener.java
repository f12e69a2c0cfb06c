/*
 * Starts BackupActivity in a new task, passing a "type" extra in a Bundle that is chosen from the
 * clicked dialog item.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class BackupTypeDialogListener implements DialogInterface.OnClickListener {
	private ManagerContactActivity activity;

	BackupTypeDialogListener(ManagerContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		// Item index 0 sends type 0. Every other index, such as 1 or 2, sends type 1, and the
		// start options are otherwise the same.
		if (item == 0) {
			Bundle data = new Bundle();
			data.putInt("type", 0);
			ActivityStack.getInstance().startActivityWithOptions(
					BackupActivity.class,
					new ActivityIntentParams(false,
							Intent.FLAG_ACTIVITY_NEW_TASK, data));
		} else {

			Bundle data = new Bundle();
			data.putInt("type", 1);
			ActivityStack.getInstance().startActivityWithOptions(
					BackupActivity.class,
					new ActivityIntentParams(false,
							Intent.FLAG_ACTIVITY_NEW_TASK, data));

		}
	}
}
