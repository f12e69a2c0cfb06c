/*
 * Confirms an account switch. It closes the dialog, and if the picked account differs from the
 * current one it saves that account's name and type in AccountPrefs. It then shows a loading
 * dialog that cannot be cancelled, registers the activity's syncListener and asks AccountManager
 * to reload accounts. The result callback reaches the dialog through activity.progressDialog.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

/**
 * 确认切换账号监听器
 *
 */
final class ConfirmSwitchAccountListener implements DialogInterface.OnClickListener {

    private MainChooseActivity activity;//MainChooseActivity对象

    /**
     * 确认切换账号监听器类
     * @param activity MainChooseActivity对象
     */
    ConfirmSwitchAccountListener(MainChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Confirming the account that is already active only closes the dialog. selectedIndex must
        // be a valid index into accounts.
        if (this.activity.selectedIndex != this.activity.currentIndex) {
            AccountPrefs.setAccountName(this.activity.accounts[this.activity.selectedIndex].accountName);
            AccountPrefs.setAccountType(this.activity.accounts[this.activity.selectedIndex].accountType);
            this.activity.progressDialog = new LoadingDialog(this.activity);
            this.activity.progressDialog.setTitle(R.string.please_wait);
            this.activity.progressDialog.setMessage(this.activity.getString(R.string.switching_contact_account));
            // Back presses cannot dismiss the wait dialog, so it stays up until the reload reports
            // back.
            this.activity.progressDialog.setCancelable(false);
            this.activity.progressDialog.show();
            // Registered before requestReloadAccount so that a result reported during the request still
            // reaches the callback.
            AccountManager.getInstance().addListener(this.activity.syncListener);
            AccountManager.getInstance().requestReloadAccount();
        }
    }
}
