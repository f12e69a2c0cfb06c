/*
 * Routes the back key from the custom-merge screen's search field to that screen, keeping a
 * reference to the screen it was built for.
 */
package com.netease.ca.activity;

import com.netease.ca.view.BackKeyListener;

final class CustomMergeSearchKeyListener implements BackKeyListener {
	private CustomMergeContactActivity activity;

	CustomMergeSearchKeyListener(CustomMergeContactActivity activity) {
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
