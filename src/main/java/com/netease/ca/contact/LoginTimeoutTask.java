/*
 * Turns a timer alarm into a failure status for one pending login transaction, keyed by its
 * sequence id boxed as a Short.
 */
package com.netease.ca.contact;

import com.netease.ca.core.TimerCallback;

/**
 * Fails the login transaction when its reply has not come before the alarm, as a status (408,
 * request timeout) delivered through its engine.
 */
final class LoginTimeoutTask implements TimerCallback {
	private LoginTransaction transaction;

	LoginTimeoutTask(LoginTransaction transaction) {
		this.transaction = transaction;
	}

	@Override
	public final void onAlarm() {
		transaction.getEngine().deliverStatus(new Short(transaction.getSequenceId()), 408);
	}
}
