/*
 * Dialog button handler that dismisses its dialog without cancelling it, so no cancel listener is
 * invoked.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener{

    private MainChooseActivity activity;

    DismissClickListener(MainChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
