/*
 * Package-visible record for one alarm: its callback, PendingIntent and repeat flag.
 */
package com.netease.ca.net;

import android.app.PendingIntent;

import com.netease.ca.core.TimerCallback;

/**
 * 定时条目：回调、闹铃 PendingIntent 与是否重复。
 */
final class TimerEntry {
	TimerCallback callback;
	PendingIntent pendingIntent;
	boolean repeating;
}
