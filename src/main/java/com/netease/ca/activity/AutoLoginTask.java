/*
 * Defers the login screen's login() call until this Runnable is executed.
 */
package com.netease.ca.activity;

final class AutoLoginTask implements Runnable {
	private LogInActivitiy activity;

	AutoLoginTask(LogInActivitiy activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.login();
	}
}
