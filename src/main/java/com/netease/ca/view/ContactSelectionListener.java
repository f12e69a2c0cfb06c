/*
 * Carries no arguments; the host must read the current selection itself.
 */
package com.netease.ca.view;

/**
 * Told after a row tap in a contact list, so the host can refresh its selection labels.
 */
public interface ContactSelectionListener {
	void onSelectionChanged();
}
