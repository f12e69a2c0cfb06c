/*
 * Updates the merge screen's next-step button when the selection changes. The button is enabled
 * and uses the active text color only when more than one contact is selected.
 */
package com.netease.ca.activity;

import com.netease.ca.R;
import com.netease.ca.view.ContactSelectionListener;

final class MergeButtonStateUpdater implements ContactSelectionListener {
	private CustomMergeContactActivity activity;

	MergeButtonStateUpdater(CustomMergeContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSelectionChanged() {
		int count = activity.contactAdapter.getSelectedCount();
		// Two or more selections enable the button. With 0 or 1 selected it is disabled and shown
		// in the unable color.
		if (count > 1) {
			activity.nextStepButton
					.setEnabled(true);
			activity.nextStepButton.setTextColor(activity
					.getResources().getColor(
							R.color.custom_merge_contact_btn_word_color));
		} else {
			activity.nextStepButton
					.setEnabled(false);
			activity.nextStepButton.setTextColor(activity
					.getResources().getColor(
							R.color.custom_merge_unable_word_color));
		}
	}
}
