/*
 * Carries the contact id and the new checked state, keyed by id rather than row position.
 */
package com.netease.ca.view;

/**
 * Told when a search result row is checked or cleared, so the full list keeps the selection.
 */
public interface ContactCheckListener {
	void setContactSelected(long contactId, boolean selected);
}
