/*
 * Holds the launch options for opening one page. The no-argument constructor gives no flags and no
 * extras, and keeps the current page open.
 */
package com.netease.ca.activity;

import android.os.Bundle;

/**
 * Options for ActivityStack.startActivityWithOptions: intent flags, extras, and whether the page
 * that starts the next one finishes. Flags -1 mean none.
 */
public final class ActivityIntentParams {
	public int flags;
	public Bundle extras;
	public boolean finishCurrent;

	public ActivityIntentParams() {
		this(false, 0, null);
	}

	public ActivityIntentParams(boolean finishCurrent, int flags, Bundle extras) {
		this.finishCurrent = finishCurrent;
		// -1 is stored as 0, so both values end up meaning no flags.
		this.flags = flags == -1 ? 0 : flags;
		this.extras = extras;
	}
}
