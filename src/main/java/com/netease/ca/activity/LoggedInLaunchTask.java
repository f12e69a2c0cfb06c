/*
 * Sends the app on to the main chooser page when run, with no intent flags and no extras; its
 * sibling task opens the guidelines page instead.
 */
package com.netease.ca.activity;

final class LoggedInLaunchTask implements Runnable {
	private WelcomeLoadCallback callback;

	LoggedInLaunchTask(WelcomeLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		// The splash is the top of the stack, so finishCurrent closes it.
		ActivityStack.getInstance().startActivityWithOptions(MainChooseActivity.class,
				new ActivityIntentParams(true, 0, null));
	}
}
