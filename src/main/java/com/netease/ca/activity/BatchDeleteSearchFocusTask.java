/*
 * Opens the soft keyboard on the batch-delete screen's search edit, through ShowKeyboardRunnable.
 */
package com.netease.ca.activity;

final class BatchDeleteSearchFocusTask extends ShowKeyboardRunnable {
	BatchDeleteSearchFocusTask(BatchDeleteContactActivity activity) {
		super(activity, activity.searchEdit);
	}
}
