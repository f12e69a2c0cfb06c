/*
 * Routes the back key from the batch-delete screen's search field to that screen, keeping a
 * reference to the screen it was built for.
 */
package com.netease.ca.activity;

import com.netease.ca.view.BackKeyListener;

final class BatchDeleteSearchKeyListener implements BackKeyListener {
	private BatchDeleteContactActivity activity;

	BatchDeleteSearchKeyListener(BatchDeleteContactActivity activity) {
		this.activity = activity;
	}

	/**
	 * Back in the search box closes the search instead of leaving the screen.
	 */
	@Override
	public final void onBackPressed() {
		activity.hideSearch();
	}
}
