/*
 * Opens the soft keyboard on the group contacts screen's group name edit.
 */
package com.netease.ca.activity;

final class ShowRenameKeyboardRunnable extends ShowKeyboardRunnable {
	ShowRenameKeyboardRunnable(GroupContactsManagerActivity activity) {
		super(activity, activity.groupNameEdit);
	}
}
