/*
 * Runnable form of hiding the popup, so it can be posted or delayed; it calls
 * ContactListView.hideLetterPopup with the stored list.
 */
package com.netease.ca.view;

/**
 * Hides the letter popup of a ContactListView.
 */
final class HidePopupTask implements Runnable {
	private ContactListView listView;

	HidePopupTask(ContactListView listView) {
		this.listView = listView;
	}

	@Override
	public final void run() {
		ContactListView.hideLetterPopup(listView);
	}
}
