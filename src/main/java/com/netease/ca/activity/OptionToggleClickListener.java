/*
 * Click handler for one field group on the contact merge screen. Each listener is built with a
 * field key, and the clicked view's id gives the index of the chosen value in that field's holder
 * Vector. Name, organization, remark, address, nickname and web fields behave as single choice.
 * Email, phone, fax and pager fields toggle the clicked entry on its own.
 */
package com.netease.ca.activity;

import android.view.View;

final class OptionToggleClickListener implements View.OnClickListener {
	private MergeContactActivity activity;
	/**
	 * The key is matched with ==, which compares references. The caller must therefore pass the
	 * same string literal used in these checks, since literals are interned. Spellings such as
	 * "orgnization" and "otheremial" must match exactly.
	 */
	private String optionKey;

	public OptionToggleClickListener(MergeContactActivity activity, String key) {
		this.activity = activity;
		this.optionKey = key;
	}

	@Override
	public final void onClick(View v) {
		// The view id must equal the item's index in the matching holder Vector.
		int targetIndex = v.getId();

		// Single choice: the clicked index is checked and every other holder is unchecked. For
		// example, with three names and id 1, holders 0 and 2 are unchecked and holder 1 is
		// checked.
		if (optionKey == "displayname") {
			// The loop runs to the size of the data list but indexes the holder Vector. Both must
			// have the same length, or elementAt throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < activity.displayNames.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.displayNameItems.elementAt(i);
				if (i == targetIndex) {
					holder.setChecked(true);
				} else {
					holder.setChecked(false);
				}
			}
		}
		if (optionKey == "orgnization") {
			for (int i = 0; i < activity.organizations.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.organizationItems
						.elementAt(i);
				if (i == targetIndex) {
					holder.setChecked(true);
				} else {
					holder.setChecked(false);
				}
			}
		}
		if (optionKey == "remark") {
			for (int i = 0; i < activity.remarks.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.remarkItems.elementAt(i);
				if (i == targetIndex) {
					holder.setChecked(true);
				} else {
					holder.setChecked(false);
				}
			}
		}
		if (optionKey == "homeaddress") {
			for (int i = 0; i < activity.homeAddresses.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.homeAddressItems
						.elementAt(i);
				if (i == targetIndex) {
					holder.setChecked(true);
				} else {
					holder.setChecked(false);
				}
			}
		}
		if (optionKey == "workaddress") {
			for (int i = 0; i < activity.workAddresses.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.workAddressItems
						.elementAt(i);
				if (i == targetIndex) {
					holder.setChecked(true);
				} else {
					holder.setChecked(false);
				}
			}
		}
		if (optionKey == "otheraddress") {
			for (int i = 0; i < activity.otherAddresses.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.otherAddressItems.elementAt(i);
				if (i == targetIndex) {
					holder.setChecked(true);
				} else {
					holder.setChecked(false);
				}
			}
		}
		if (optionKey == "nickname") {
			for (int i = 0; i < activity.nicknames.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.nicknameItems.elementAt(i);
				if (i == targetIndex) {
					holder.setChecked(true);
				} else {
					holder.setChecked(false);
				}
			}
		}
		if (optionKey == "workweb") {
			for (int i = 0; i < activity.workWebs.size(); i++) {
				MergeItemHolder holder = (MergeItemHolder) activity.workWebItems.elementAt(i);
				if (i == targetIndex) {
					holder.setChecked(true);
				} else {
					holder.setChecked(false);
				}
			}
		}
		// Multi choice: only the clicked holder flips its state and the others keep theirs. An id
		// outside the Vector throws ArrayIndexOutOfBoundsException.
		if (optionKey == "emailworkaddress") {
			MergeItemHolder holder = (MergeItemHolder) activity.workEmailItems
					.elementAt(targetIndex);
			// Reads the holder's current checked flag and sets the opposite.
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "homeemail") {
			MergeItemHolder holder = (MergeItemHolder) activity.homeEmailItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}

		if (optionKey == "otheremial") {
			MergeItemHolder holder = (MergeItemHolder) activity.otherEmailItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "phonehomefax") {
			MergeItemHolder holder = (MergeItemHolder) activity.homeFaxItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "phoneothernumber") {
			MergeItemHolder holder = (MergeItemHolder) activity.otherPhoneItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "phonecarnumber") {
			MergeItemHolder holder = (MergeItemHolder) activity.carPhoneItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "pagernumber") {
			MergeItemHolder holder = (MergeItemHolder) activity.pagerItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "homephonenumber") {
			MergeItemHolder holder = (MergeItemHolder) activity.homePhoneItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "phonemoblienumber") {
			MergeItemHolder holder = (MergeItemHolder) activity.mobilePhoneItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "phoneworkfax") {
			MergeItemHolder holder = (MergeItemHolder) activity.workFaxItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
		if (optionKey == "workphonenumber") {
			MergeItemHolder holder = (MergeItemHolder) activity.workPhoneItems
					.elementAt(targetIndex);
			if (holder.checked) {
				holder.setChecked(false);
			} else {
				holder.setChecked(true);
			}
		}
	}
}
