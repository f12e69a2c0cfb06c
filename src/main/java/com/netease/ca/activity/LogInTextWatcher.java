/*
 * Updates the login form after every edit. The password clear button is visible only while the
 * password field has text and focus, and the login button is enabled only when both the account
 * and password fields are non-empty.
 */
package com.netease.ca.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class LogInTextWatcher implements TextWatcher
{
	private LogInActivitiy activity;

	LogInTextWatcher(LogInActivitiy loginActivity)
	{
		this.activity = loginActivity;
	}

	@Override
	public final void afterTextChanged(Editable paramEditable)
	{
		// Either an empty field or lost focus hides the clear button, and INVISIBLE keeps its
		// layout space.
		if ((activity.passwordInput.getText().length() == 0) || (!activity.passwordInput.hasFocus()))
			activity.passwordClearButton.setVisibility(View.INVISIBLE);
		else
			activity.passwordClearButton.setVisibility(View.VISIBLE);

		if ((activity.accountInput.getText().length() == 0) || (activity.passwordInput.getText().length() == 0))
			activity.loginButton.setEnabled(false);
		else
			activity.loginButton.setEnabled(true);
	}

	@Override
	public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}

	@Override
	public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
}
