/*
 * Starts the same-name search on its screen when run, so a caller can defer the search to a later
 * moment.
 */
package com.netease.ca.activity;

final class DelayedSearchRunnable implements Runnable {
	private SearchSameNameContactActivity activity;

	DelayedSearchRunnable(SearchSameNameContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.startSearch();
	}
}
