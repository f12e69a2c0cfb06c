/*
 * Handles a dialog click by starting batch contact deletion. It resets the progress counter and
 * shows a cancelable loading dialog. It then registers the activity's delete listener, starts
 * deleting the adapter's selected ids, and keeps the returned task id on the activity.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

final class DeleteContactListener implements DialogInterface.OnClickListener {
    
    private BatchDeleteContactActivity activity;

    DeleteContactListener(BatchDeleteContactActivity mBatchDeleteContactActivity) {
        activity = mBatchDeleteContactActivity;
    }
    
    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        
        /* 开始删除联系人 */
        activity.contactCount = 0;
        activity.loadingDialog = new LoadingDialog(activity);
        activity.loadingDialog.setTitle(R.string.please_wait);
        String message = activity.getString(R.string.deleting_contact);
        // Fills the template's x% marker with done/selected, e.g. 0 done of 5 selected gives 0/5.
        message = message.replace("x%", new StringBuilder(String.valueOf(activity.contactCount)).append("/").append(activity.selectedCount).toString());
        activity.loadingDialog.setMessage(message);
        activity.loadingDialog.setCancelable(true);
        // Cancelling the dialog is handed to BatchDeleteCancelListener for the same activity.
        activity.loadingDialog.setOnCancelListener(new BatchDeleteCancelListener(activity));
        activity.loadingDialog.show();
        
        /* 注册数据变更回调 */
        AccountManager.getInstance().addListener(activity.deleteListener);
        
        /* 启动批量删除操作 */
        activity.pendingTaskId = AccountManager.getInstance().requestDeleteContacts(activity.contactAdapter.getSelectedIds());
    }

}
