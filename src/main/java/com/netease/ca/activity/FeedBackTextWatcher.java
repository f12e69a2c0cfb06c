/*
 * Keeps the feedback submit button enabled only while the content field holds at least one
 * character, checked after every edit. The other two TextWatcher callbacks do nothing.
 */
package com.netease.ca.activity;

import android.text.Editable;
import android.text.TextWatcher;

final class FeedBackTextWatcher implements TextWatcher
{
	private FeedBackActivity activity;

	FeedBackTextWatcher(FeedBackActivity feedBackActivity)
	{
		this.activity = feedBackActivity;
	}

	@Override
	public final void afterTextChanged(Editable paramEditable)
	{
		// Reads the field itself rather than the Editable passed in.
		if (activity.contentEdit.getText().length() == 0)
			activity.submitButton.setEnabled(false);
		else
			activity.submitButton.setEnabled(true);
	}

	@Override
	public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}

	@Override
	public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
}
