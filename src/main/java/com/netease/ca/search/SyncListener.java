/*
 * Routes transaction outcomes posted to its handler onto named callbacks on the main thread. The
 * handler unpacks each message and passes the transaction type to dispatchResult or dispatchError,
 * whose switches pick one callback. Every callback defaults to doing nothing, so a subclass
 * overrides only the ones it needs. Types not listed in a switch are dropped silently.
 */
package com.netease.ca.search;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the results and errors that ListenerDispatcher posts to its handler and turns each
 * one, by transaction type and error code, into one named callback on the UI thread.
 * what 1 = error (arg1 type, arg2 sequence id, obj {null, code}); what 2 = result (obj = content).
 */
public abstract class SyncListener {
	/**
	 * Bound to the main looper, so every callback runs on the UI thread whatever thread sent the
	 * message.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Only element 1 of the error array is read and arg2 is ignored here, so callbacks
				// get the outcome and the code but never the sequence id.
				dispatchError(msg.arg1, ((Integer) ((Object[]) msg.obj)[1]).intValue());
			} else if (msg.what == 2) {
				dispatchResult(msg.arg1, msg.obj);
			}
		}
	};

	/**
	 * Progress and count types pass their content through unchanged; 1015 and 1020 both end in the
	 * generic onSuccess, so a listener can't tell them apart.
	 */
	private void dispatchResult(int type, Object content) {
		switch (type) {
		case 1001: onLoginSucceeded(); break;
		case 1010: onMergeProgress(content); break;
		case 1011: onDownloadProgress(content); break;
		case 1012: onUploadProgress(content); break;
		case 1013: onRestoreHistoryComplete(); break;
		case 1014: onContactsLoaded(content); break;
		case 1016: onRestoreSucceeded(); break;
		case 1017: onBackupSaved(content); break;
		case 1019: onFeedBackSucceeded(); break;
		case 1015:
		case 1020: onSuccess(content); break;
		default: break;
		}
	}

	private void dispatchError(int type, int code) {
		switch (type) {
		// Login failure is the only error callback that receives the code.
		case 1001: onLoginFailed(code); break;
		// The three progress types share one error path, where the code rather than the type picks
		// the callback: type 1011 with code -1007 calls onDownloadFailed, and any code other than
		// the four listed calls nothing.
		case 1010:
		case 1011:
		case 1012:
			if (code == -1005) {
				onInitFailed();
			} else if (code == -1006) {
				onMergeFailed();
			} else if (code == -1007) {
				onDownloadFailed();
			} else if (code == -1008) {
				onUploadFailed();
			}
			break;
		case 1013: onRestoreHistoryFailed(); break;
		case 1014: onSyncAborted(); break;
		case 1016: onRestoreFailed(); break;
		case 1017: onBackupFailed(); break;
		case 1019: onFeedBackFailed(); break;
		// As on the result side, 1015 and 1020 share the generic callback.
		case 1015:
		case 1020: onError(); break;
		default: break;
		}
	}

	public void onSuccess(Object result) {
	}

	public void onError() {
	}

	public void onLoginSucceeded() {
	}

	public void onLoginFailed(int code) {
	}

	public void onContactsLoaded(Object count) {
	}

	public void onSyncAborted() {
	}

	public void onMergeProgress(Object progress) {
	}

	public void onDownloadProgress(Object progress) {
	}

	public void onUploadProgress(Object progress) {
	}

	public void onInitSucceeded() {
	}

	public void onInitFailed() {
	}

	public void onMergeFailed() {
	}

	public void onDownloadFailed() {
	}

	public void onUploadFailed() {
	}

	public void onRestoreHistoryComplete() {
	}

	public void onRestoreHistoryFailed() {
	}

	public void onRestoreSucceeded() {
	}

	public void onRestoreFailed() {
	}

	public void onBackupSaved(Object count) {
	}

	public void onBackupFailed() {
	}

	public void onFeedBackSucceeded() {
	}

	public void onFeedBackFailed() {
	}
}
