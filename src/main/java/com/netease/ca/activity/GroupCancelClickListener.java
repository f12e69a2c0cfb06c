/*
 * Dialog button handler for the group manager that just cancels the dialog it belongs to, closing
 * it with no further action.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

final class GroupCancelClickListener implements DialogInterface.OnClickListener
{
	private GroupManagerActivity activity;

	GroupCancelClickListener(GroupManagerActivity managerActivity)
	{
		this.activity = managerActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		dialog.cancel();
	}
}
