/*
 * Holds a SyncActivity reference and implements a dialog click callback whose body is empty, so a
 * click runs no code of its own.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

final class SyncCancelListener implements DialogInterface.OnClickListener {
    
    private SyncActivity activity; // 宿主

    SyncCancelListener(SyncActivity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
