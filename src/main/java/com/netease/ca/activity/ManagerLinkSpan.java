/*
 * Clickable text span that opens ManagerContactActivity with default intent options when it is
 * tapped.
 */
package com.netease.ca.activity;

import android.text.style.ClickableSpan;
import android.view.View;

final class ManagerLinkSpan extends ClickableSpan {
	private SyncCallback owner;

	ManagerLinkSpan(SyncCallback owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View widget) {

		ActivityStack.getInstance().startActivityWithOptions(
				ManagerContactActivity.class, new ActivityIntentParams());

	}
}
