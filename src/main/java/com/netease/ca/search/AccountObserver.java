/*
 * Keeps one flag that any content notification sets and that the reader checks, then clears once
 * it has rebuilt.
 */
package com.netease.ca.search;

import android.database.ContentObserver;

/**
 * 联系人变化监听: marks that the phone's contacts changed since the name index was last rebuilt
 */
public final class AccountObserver extends ContentObserver {

	/**
	 * Volatile because, with no handler, onChange runs on a binder thread rather than the reader's
	 * thread.
	 */
	private volatile boolean changed = false;

	public AccountObserver() {
		super(null);
	}

	@Override
	public void onChange(boolean selfChange) {
		this.changed = true;
	}

	public final boolean isChanged() {
		return this.changed;
	}

	public final void resetChanged() {
		this.changed = false;
	}
}
