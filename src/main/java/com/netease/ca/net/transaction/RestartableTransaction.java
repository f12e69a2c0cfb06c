/*
 * Gives a transaction one hook to run itself again from the start.
 */
package com.netease.ca.net.transaction;

/**
 * A transaction that ContactService runs again once the silent login it started has answered.
 */
public interface RestartableTransaction {
	void restart();
}
