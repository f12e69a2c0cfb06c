/*
 * Handles taps on group rows in GroupManagerActivity. In mode 1001 a tap opens
 * GroupContactsManagerActivity in a new task with the group's id and name. In any other mode it
 * toggles the row's check, moves selectedCount by one and refreshes the selection text.
 */
package com.netease.ca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class GroupItemClickListener implements View.OnClickListener
{
	private GroupManagerActivity activity;

	GroupItemClickListener(GroupManagerActivity managerActivity)
	{
		this.activity = managerActivity;
	}

	@Override
	public final void onClick(View view)
	{
		if (activity.mode == 1001)
		{
			// The view id holds the row's index in groupList.
			int intValue = view.getId();
			GroupItemHolder holder = (GroupItemHolder) activity.groupList.elementAt(intValue);

			Bundle bundle = new Bundle();
			bundle.putLong("contactGroupId", holder.group.id);
			bundle.putString("contactGroupName", holder.group.title);
			ActivityIntentParams params = new ActivityIntentParams(false, Intent.FLAG_ACTIVITY_NEW_TASK, bundle);
			ActivityStack.getInstance().startActivityWithOptions(GroupContactsManagerActivity.class, params);
		}
		else
		{
			// Here too the view id is the row index. Toggling a checked row decrements the count,
			// and toggling an unchecked one increments it.
			int j = view.getId();
			GroupItemHolder holder = (GroupItemHolder) activity.groupList.elementAt(j);
			if (holder.checked)
			{
				holder.setChecked(false);
				activity.selectedCount--;
			}
			else
			{
				holder.setChecked(true);
				activity.selectedCount++;
			}
			activity.updateSelectText(activity.selectedCount);
		}
	}
}
