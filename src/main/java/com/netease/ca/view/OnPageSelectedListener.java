/*
 * Called only when the page really changes, not when a swipe snaps back to the same page.
 */
package com.netease.ca.view;

/**
 * Told by ScrollLayout which page it settles on after a swipe.
 */
public interface OnPageSelectedListener {
	void onPageSelected(int index);
}
