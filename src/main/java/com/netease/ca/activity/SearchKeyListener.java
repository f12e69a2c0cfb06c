/*
 * Routes the back key from the group contacts screen's search field to that screen, which then
 * hides its search box.
 */
package com.netease.ca.activity;

import com.netease.ca.view.BackKeyListener;

final class SearchKeyListener implements BackKeyListener {
	private GroupContactsManagerActivity activity;

	SearchKeyListener(GroupContactsManagerActivity activity) {
		this.activity = activity;
	}

	/**
	 * Back in the search box closes the search instead of leaving the screen.
	 */
	@Override
	public final void onBackPressed() {
		activity.hideSearchBox();
	}
}
