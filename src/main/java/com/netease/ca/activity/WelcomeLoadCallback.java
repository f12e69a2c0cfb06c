/*
 * Listener for the welcome screen's initial load. On success it unregisters, starts AccountManager
 * observing, stops the loading animation, and after a delay posts a launch task chosen by login
 * state. On error it only unregisters.
 */
package com.netease.ca.activity;

import android.os.Handler;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class WelcomeLoadCallback extends SyncListener {
	private WelcomeActivity activity;

	WelcomeLoadCallback(WelcomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(Object result) {
		AccountManager.getInstance().removeListener(this);
		AccountManager.getInstance().startObserving();
		
		// The animation is stopped only if it is still running.
		if (activity.loadingAnimation.isRunning()) {
			activity.loadingAnimation.stop();
		}
		
		if (AccountPrefs.isLoggedIn()) {
			// The 2000 ms delay runs on a Handler bound to the calling thread's Looper. A
			// logged-in user gets LoggedInLaunchTask and anyone else gets LoggedOutLaunchTask.
			new Handler().postDelayed(new LoggedInLaunchTask(this), 2000);
		} else {
			new Handler().postDelayed(new LoggedOutLaunchTask(this), 2000);
		}
	}

	@Override
	public final void onError() {
		AccountManager.getInstance().removeListener(this);
	}
}
