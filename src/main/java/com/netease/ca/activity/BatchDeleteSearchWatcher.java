/*
 * Passes the search text to the contact adapter's search after each edit. The other two
 * TextWatcher hooks do nothing.
 */
package com.netease.ca.activity;

import android.text.Editable;
import android.text.TextWatcher;

final class BatchDeleteSearchWatcher implements TextWatcher {
	private BatchDeleteContactActivity activity; 

	BatchDeleteSearchWatcher(BatchDeleteContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable s) {
				// The whole current text is passed, which is an empty string once the field is
				// cleared.
				activity.contactAdapter.search(s.toString());
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
