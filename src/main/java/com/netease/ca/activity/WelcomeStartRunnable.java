/*
 * Starts the welcome screen's loading animation when run, so the caller can defer the start until
 * the screen is shown.
 */
package com.netease.ca.activity;

final class WelcomeStartRunnable implements Runnable {
	private WelcomeActivity activity;

	WelcomeStartRunnable(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// An AnimationDrawable cannot start in onCreate, so it starts once the window is shown.
		activity.loadingAnimation.start();
	}
}
