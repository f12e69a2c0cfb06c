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
		// Operation 1003 (adding) searches the candidate list; any other operation searches the
		// member list. A list that is still null is skipped.
		if (activity.operation == 1003) {
			if (activity.candidateList != null) {
				activity.candidateList.search(s.toString());
			}
		} else {
			if (activity.memberList != null) {
				activity.memberList.search(s.toString());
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
