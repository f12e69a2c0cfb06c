/*
 * Exits the app when its dialog button is pressed. It stops all AccountManager tasks, finishes
 * every activity in ActivityStack and stops observing contacts. It kills its own process last,
 * because nothing after killProcess runs.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.search.AccountManager;

final class ExitClickListener implements DialogInterface.OnClickListener {

    private MainChooseActivity activity;

    ExitClickListener(MainChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AccountManager.getInstance();
        AccountManager.stopAllTasks();
        ActivityStack.getInstance().finishAll();
        AccountManager.getInstance().stopObservingContacts();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
