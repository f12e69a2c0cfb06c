/*
 * Lets any task be run by an alarm through one no-argument method.
 */
package com.netease.ca.core;

/**
 * Called by TimerManager when the alarm scheduled for it fires.
 */
public interface TimerCallback {
	void onAlarm();
}
