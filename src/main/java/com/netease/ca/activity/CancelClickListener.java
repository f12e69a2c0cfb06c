/*
 * Dialog button handler that cancels its dialog, which also runs the dialog's cancel listener if
 * one is set.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    private MainChooseActivity activity;

    CancelClickListener(MainChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
