/*
 * One-method callback, so a lambda can implement it.
 */
package com.netease.ca.view;

/**
 * Told when the Back key is released in a CustomEditText.
 */
public interface BackKeyListener {
	void onBackPressed();
}
