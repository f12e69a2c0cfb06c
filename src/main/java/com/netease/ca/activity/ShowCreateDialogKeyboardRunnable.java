/*
 * Opens the soft keyboard on the group manager screen's group name edit.
 */
package com.netease.ca.activity;

final class ShowCreateDialogKeyboardRunnable extends ShowKeyboardRunnable {
	ShowCreateDialogKeyboardRunnable(GroupManagerActivity activity) {
		super(activity, activity.groupNameEdit);
	}
}
