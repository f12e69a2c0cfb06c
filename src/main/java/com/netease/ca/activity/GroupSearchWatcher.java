package com.netease.ca.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 群联系人搜索监听对象
 */
final class GroupSearchWatcher implements TextWatcher {
	private GroupContactsManagerActivity activity;

	GroupSearchWatcher(GroupContactsManagerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		// MODE_ADD (adding) searches the candidate list; any other mode searches the
		// member list. A list that is still null is skipped.
		if (activity.mode == GroupContactsManagerActivity.MODE_ADD) {
			if (activity.addContactView != null) {
				activity.addContactView.search(s.toString());
			}
		} else {
			if (activity.groupContactView != null) {
				activity.groupContactView.search(s.toString());
			}
		}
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
