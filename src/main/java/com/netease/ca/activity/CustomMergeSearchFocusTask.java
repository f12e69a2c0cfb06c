/*
 * Opens the soft keyboard on the custom-merge screen's search edit, through ShowKeyboardRunnable.
 */
package com.netease.ca.activity;

final class CustomMergeSearchFocusTask extends ShowKeyboardRunnable {
	CustomMergeSearchFocusTask(CustomMergeContactActivity activity) {
		super(activity, activity.searchEdit);
	}
}
