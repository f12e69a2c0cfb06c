/*
 * Dialog click handler that acts on the login activity's preActivity value. Coming from
 * "mainactivity" it only cancels the dialog, and coming from "setactivity" it starts SetActivity.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

final class BackNavigationListener implements DialogInterface.OnClickListener {
	private LogInResultListener owner;

	BackNavigationListener(LogInResultListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		// equals is called on preActivity, so it must be non-null. Any value other than the two
		// checked here makes the click do nothing.
		if (owner.activity.preActivity.equals("mainactivity")) {
			dialog.cancel();
		}else if(owner.activity.preActivity.equals("setactivity")){
			ActivityStack.getInstance().startActivityWithOptions(
					SetActivity.class, new ActivityIntentParams());
		}
	}
}
