/*
 * Receives the single AccountManager result of the same-name search for its screen. On success the
 * result becomes the screen's sameNameGroups and is displayed.
 */
package com.netease.ca.activity;

import com.netease.ca.data.model.AppEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class SameNameSearchListener extends SyncListener {
	private SearchSameNameContactActivity activity;

	SameNameSearchListener(SearchSameNameContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(Object result) {
		// A one-shot listener: both outcomes unregister it and close waitDialog.
		AccountManager.getInstance().removeListener(this);
		activity.waitDialog.dismiss();
		// The cast expects the search to report an AppEntry[]; any other type throws
		// ClassCastException here, after the dialog has closed.
		activity.sameNameGroups = (AppEntry[]) result;
		SearchSameNameContactActivity.showSearchResult(activity);
	}

	@Override
	public final void onError() {
		AccountManager.getInstance().removeListener(this);
		// On error the screen keeps its previous sameNameGroups and shows no result.
		activity.waitDialog.dismiss();
	}
}
