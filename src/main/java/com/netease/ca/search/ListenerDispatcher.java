/*
 * Fans transaction callbacks out to every registered SyncListener by posting a message to that
 * listener's handler: status callbacks use what 1 with errCode and errSubcode as arguments and an
 * object array of null and msgKey, result callbacks use what 2 with cmdId, msgKey and the content.
 * Each dispatch copies the registered list into a working list, walks it and clears it, all under
 * the dispatcher's lock.
 */
package com.netease.ca.search;

import com.netease.ca.net.Logger;
import com.netease.ca.transaction.TransactionListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ListenerDispatcher implements TransactionListener {

	/**
	 * Registered listeners, created on first add and free of duplicates; activeListeners is only
	 * the per-dispatch copy.
	 */
	private List pendingListeners;
	private List activeListeners;

	private synchronized void snapshotListeners() {
		if (this.activeListeners == null) {
			this.activeListeners = new LinkedList();
		}
		this.activeListeners.clear();
		if ((this.pendingListeners == null) || (this.pendingListeners.size() == 0)) {
			return;
		}
		
		Iterator localIterator = this.pendingListeners.iterator();
		
		while (localIterator.hasNext()) {
			this.activeListeners.add(localIterator.next());
		}
	}

	private void clearActiveListeners() {
		if (this.activeListeners != null) {
			this.activeListeners.clear();
		}
	}

	@Override
	public final synchronized void dispatchStatus(int msgKey, int errCode, int errSubcode) {
		snapshotListeners();
		
		Iterator localIterator = this.activeListeners.iterator();
		
		while (localIterator.hasNext()) {
			SyncListener tempListener = (SyncListener) localIterator.next();
			Object tempObj[] = new Object[2];
			tempObj[0] = null;
			tempObj[1] = Integer.valueOf(msgKey);
			
			// sendToTarget queues the message, so the listener's code runs later on its handler's
			// thread, not inside this lock.
			tempListener.handler.obtainMessage(1, errCode, errSubcode, tempObj).sendToTarget();
		}
		clearActiveListeners();
	}

	@Override
	public final synchronized void dispatchResult(int cmdId, int msgKey, Object content) {
		Logger.trace("onTransactionMessage", "callSuccess" + System.currentTimeMillis());
		snapshotListeners();
		
		Iterator localIterator = this.activeListeners.iterator();
		
		while (localIterator.hasNext()) {
			SyncListener localListener = (SyncListener) localIterator.next();
			localListener.handler.obtainMessage(2, cmdId, msgKey, content).sendToTarget();
		}
		clearActiveListeners();
	}

	public final synchronized void addListener(SyncListener listener) {
		if (this.pendingListeners == null) {
			this.pendingListeners = new LinkedList();
		}
		if (!this.pendingListeners.contains(listener)) {
			this.pendingListeners.add(listener);
		}
	}

	public final synchronized void removeListener(SyncListener listener) {
		if (this.pendingListeners != null) {
			this.pendingListeners.remove(listener);
		}
	}
}
