package com.netease.ca.net;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

final class TaskReceiver extends BroadcastReceiver {
	private TimerManager owner;

	TaskReceiver(TimerManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The timer id is the numeric last path segment of the intent's data URI.
		int id = (int) ContentUris.parseId(intent.getData());
		TimerEntry timer = (TimerEntry) owner.pendingTimers.get(id);
		if (timer != null) {
			timer.callback.onAlarm();
			// The entry is removed only when the timer is not repeating. The callback runs in
			// either case.
			if (!timer.repeating)
				owner.removeEntry(timer);
		}
	}
}
