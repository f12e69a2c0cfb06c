package com.netease.ca.activity;

import android.app.AlertDialog;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

/**
 * Callbacks for a history restore. Each final outcome unregisters this listener, closes the
 * progress dialog and reports the result.
 */
final class HistoryRestoreListener extends SyncListener {
    
    private HistoryDetailActivity activity; // 宿主

    HistoryRestoreListener(HistoryDetailActivity historyDetailActivity) {
        activity = historyDetailActivity;
    }

    /*
     * (non-Javadoc)
     * @see com.netease.ca.search.SyncListener#onLoginFailed(int)
     */
    @Override
    public final void onLoginFailed(int errorCode) {
        // Unlike the two restore outcomes below, this path does not call resumeAllTasks.
        AccountManager.getInstance().removeListener(activity.syncCallback);
        activity.recoverDialog.dismiss();
        new AlertDialog.Builder(activity).setTitle("提示").setMessage("历史还原失败！").setPositiveButton("知道了", new HistoryNavigateListener(this)).show();
    }

    /*
     * (non-Javadoc)
     * @see com.netease.ca.search.SyncListener#onLoginSucceeded()
     */
    @Override
    public final void onLoginSucceeded() {
        // The login succeeded, so the restore starts with the chosen policy. The listener stays
        // registered to receive its outcome.
        AccountManager.getInstance().requestRecover(AccountPrefs.getUserName(), activity.item.serverTime, activity.recoverPolicy);
    }

    /*
     * (non-Javadoc)
     * @see com.netease.ca.search.SyncListener#onRestoreHistoryComplete()
     */
    @Override
    public final void onRestoreHistoryComplete() {
        // Unregisters before showing the result, so later callbacks cannot reach the dismissed
        // dialog.
        AccountManager.getInstance().removeListener(activity.syncCallback);
        AccountManager.resumeAllTasks();
        activity.recoverDialog.dismiss();
        new AlertDialog.Builder(activity).setTitle("提示").setMessage("历史还原成功！").setNegativeButton("知道 了", new HistoryNavigateListener(this)).show();
    }

    /*
     * (non-Javadoc)
     * @see com.netease.ca.search.SyncListener#onRestoreHistoryFailed()
     */
    @Override
    public final void onRestoreHistoryFailed() {
        AccountManager.getInstance().removeListener(activity.syncCallback);
        AccountManager.resumeAllTasks();
        activity.recoverDialog.dismiss();
        new AlertDialog.Builder(activity).setTitle("提示").setMessage("历史还原失败！").setPositiveButton("知道了", new HistoryNavigateListener(this)).show();
    }
    
}
