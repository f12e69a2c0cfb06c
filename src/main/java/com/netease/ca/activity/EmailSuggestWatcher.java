/*
 * Suggests account completions on the login screen as the user types and keeps the clear and login
 * buttons in step with the input fields. The watcher holds the LogInActivitiy it was built with
 * and reads or writes that screen's accountInput, passwordInput, accountClearButton, loginButton
 * and recentAccounts fields directly. On each change, onTextChanged refills recentAccounts from
 * LogInActivitiy.EMAIL_SUFFIXES and hands accountInput a new adapter over that list.
 * afterTextChanged then sets the button states from the current text of both fields.
 */
package com.netease.ca.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import com.netease.ca.R;

import java.util.Arrays;
import java.util.Iterator;

final class EmailSuggestWatcher implements TextWatcher {
    /**
     * Screen whose fields this watcher reads and whose suggestion list and buttons it rewrites.
     */
    private LogInActivitiy activity;

    EmailSuggestWatcher(LogInActivitiy activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button shows only while the account field is both non-empty and focused.
        if (activity.accountInput.getText().length() != 0
                && activity.accountInput.hasFocus())
            activity.accountClearButton.setVisibility(View.VISIBLE);
        else
            activity.accountClearButton.setVisibility(View.INVISIBLE);
        // Login is enabled only when neither the account nor the password field is empty.
        if (activity.accountInput.getText().length() == 0
                || activity.passwordInput.getText().length() == 0)
            activity.loginButton.setEnabled(false);
        else
            activity.loginButton.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The same list object is refilled on every keystroke, so old suggestions must be dropped
        // first.
        activity.recentAccounts.clear();
        String EmailName = s.toString();
        if (EmailName.indexOf("@") == -1) {
            // Without '@', the bare text is offered only if it is a mobile number, followed by the
            // text plus every suffix.
            if (LogInActivitiy.isMobileNumber(EmailName))
                activity.recentAccounts.add(EmailName);
            Iterator<String> iter = Arrays.asList(LogInActivitiy.EMAIL_SUFFIXES).iterator();
            while (iter.hasNext()) {
                String str = iter.next();
                activity.recentAccounts.add(EmailName + str);
            }
        } else {
            Log.d("@", "s" + s);
            if (EmailName.indexOf(EmailName.length() - 1) == '@') {
                Iterator<String> iter = Arrays.asList(LogInActivitiy.EMAIL_SUFFIXES).iterator();
                while (iter.hasNext()) {
                    String str = iter.next();
                    activity.recentAccounts.add(EmailName + str);
                }
            } else {
                // Splits at the first '@': for "bob@16", subEmail is "bob" and subSuffix is "16".
                // When nothing follows the '@', indexOf("") returns 0, so every suffix matches.
                int index = EmailName.indexOf("@");
                String subSuffix = EmailName.substring(index + 1);
                String subEmail = EmailName.substring(0, index);
                for (String str : LogInActivitiy.EMAIL_SUFFIXES) {
                    // A suffix is kept when the typed domain part appears anywhere inside it, not
                    // only at its start.
                    if (str.indexOf(subSuffix) != -1)
                        activity.recentAccounts.add(subEmail + str);
                }
            }
        }
        // A new adapter is built on each change, backed by the refilled recentAccounts list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                R.layout.dropdown_item, activity.recentAccounts);
        Log.d("msg", "msg:");
        activity.accountInput.setAdapter(adapter);
        // Redraws the field after the adapter swap.
        activity.accountInput.invalidate();
    }
}
