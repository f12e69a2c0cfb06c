/*
 * Hosts the contact picker. If the cursor has rows it shows a ContactListView. Otherwise it closes
 * the cursor, shows a prompt text and leaves contactList null, so the query methods return 0 or
 * null and the action methods do nothing. A non-blank search query replaces the list with a
 * ContactSelectView over pinyin matches among the list's ids, and a blank query puts the list
 * back. The callback and multi-select flag are stored here so each new search view receives them.
 */
package com.netease.ca.view;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.util.CommonUtils;

public final class ContactListLayout extends LinearLayout {
	/** 进行搜索时的联系人视图 */
	private ContactSelectView searchView;
	private ContactListView contactList;
	private boolean multiSelectMode;
	private ContactSelectionListener callback;

	public ContactListLayout(Context context, Cursor cursor) {
		super(context);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);

		// No view takes over an empty cursor, so it is closed here.
		if (cursor.getCount() == 0) {
			cursor.close();
			LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView promptView = (TextView) inflater.inflate(
					R.layout.prompt_textview, null);
			layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(CommonUtils.dipToPx(getContext(), 11.0F), CommonUtils.dipToPx(getContext(), 11.0F),
					0, 0);
			promptView.setLayoutParams(layoutParams);
			addView(promptView);
		} else {
			contactList = new ContactListView(context, cursor);
			addView(contactList);
		}
	}

	public final int getContactCount() {
		return contactList == null ? 0 : contactList.getContactCount();
	}

	public final void setCallback(ContactSelectionListener callback) {
		this.callback = callback;
		if (contactList != null)
			contactList.setCallback(this.callback);
		if (searchView != null)
			searchView.selectionListener = this.callback;
	}

	public final void search(String query) {
		if (contactList != null) {
			if (query != null && query.trim().length() > 0) {
				// Only ids held by the main list are searched, and the list's current selection is
				// handed to the new view.
				Cursor cursor = AccountManager.getInstance().queryPinyinMatches(
						contactList.getContactIds(), query);
				// Each query builds a new search view, so the previous one's cursor is closed
				// first.
				if (searchView != null)
					searchView.closeCursor();
				searchView = new ContactSelectView(getContext(), cursor, contactList.getSelectedIds());

				if (multiSelectMode)
					searchView.setMultiSelectMode(true);
				if (callback != null)
					searchView.selectionListener = callback;
				// The main list becomes the check listener; its setContactSelected updates the
				// list's item flags and selected count.
				searchView.checkListener = contactList;

				removeAllViews();
				addView(searchView);
			} else {
				removeAllViews();
				addView(contactList);
			}
		}
	}

	public final void setMultiSelectMode(boolean multiSelectMode) {
		this.multiSelectMode = multiSelectMode;
		if (this.multiSelectMode) {
			if (contactList != null)
				contactList.setMultiSelectMode(true);
			if (searchView != null)
				searchView.setMultiSelectMode(true);
		} else {
			if (contactList != null)
				contactList.setMultiSelectMode(false);
			if (searchView != null)
				searchView.setMultiSelectMode(false);
		}
	}

	public final int getSelectedCount() {
		return contactList == null ? 0 : contactList.getSelectedCount();
	}

	public final long[] getSelectedIds() {
		return contactList == null ? null : contactList.getSelectedIds();
	}

	/**
	 * indexOfChild tells which view is attached: the main list if it is a child, otherwise the
	 * search view from the last non-blank query.
	 */
	public final void selectAll() {
		if (contactList != null)
			if (indexOfChild(contactList) >= 0)
				contactList.selectAll();
			else
				searchView.selectAll();
	}

	public final void deselectAll() {
		if (contactList != null)
			if (indexOfChild(contactList) >= 0)
				contactList.deselectAll();
			else
				searchView.deselectAll();
	}

	public final void invertSelection() {
		if (contactList != null)
			if (indexOfChild(contactList) >= 0)
				contactList.invertSelection();
			else
				searchView.invertSelection();
	}

	/**
	 * Closes the list's cursor and letter popup as well as the search view's cursor.
	 */
	public final void release() {
		if (contactList != null)
			contactList.release();
		if (searchView != null)
			searchView.closeCursor();
	}

	public final void hidePopup() {
		if (contactList != null)
			contactList.hidePopup();
	}
}
