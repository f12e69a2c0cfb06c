/*
 * Sends the app on to the guidelines page when run, with no intent flags and no extras; its
 * sibling task opens the main chooser page instead.
 */
package com.netease.ca.activity;

final class LoggedOutLaunchTask implements Runnable {
	private WelcomeLoadCallback callback;

	LoggedOutLaunchTask(WelcomeLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		// The splash is the top of the stack, so finishCurrent closes it.
		ActivityStack.getInstance().startActivityWithOptions(NewGuidelinesActivity.class,
				new ActivityIntentParams(true, 0, null));
	}
}
