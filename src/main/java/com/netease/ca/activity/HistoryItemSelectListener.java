package com.netease.ca.activity;

import android.content.DialogInterface;

/**
 * Records which recovery option the user chose in the history dialog.
 */
final class HistoryItemSelectListener implements DialogInterface.OnClickListener {
    
    private HistoryDetailActivity activity; // 宿主

    HistoryItemSelectListener(HistoryDetailActivity historyDetailActivity) {
        activity = historyDetailActivity;
    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The chosen item index becomes the policy later passed to requestRecover when the restore
        // runs.
        activity.recoverPolicy = which;
    }

    
}
