/*
 * Forwards a timer alarm to the sync transaction's own onTimeout, so the transaction decides how
 * to fail, unlike the count and login timeouts.
 */
package com.netease.ca.contact;

import com.netease.ca.core.TimerCallback;

/**
 * Fails the sync transaction when its reply has not come before the alarm.
 */
final class ContactSyncTimeoutTask implements TimerCallback {
	private ContactSyncTransaction transaction;

	ContactSyncTimeoutTask(ContactSyncTransaction transaction) {
		this.transaction = transaction;
	}

	@Override
	public final void onAlarm() {
		transaction.onTimeout();
	}
}
