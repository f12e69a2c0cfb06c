/*
 * Starts a merge through MergeContactActivity.submitMerge, then stores a loading dialog that
 * cannot be cancelled in activity.dialog. MergeContactCallback later cancels that dialog on
 * success or on error.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.R;
import com.netease.ca.view.LoadingDialog;

/**
 * 合并确认监听器类
 *
 */
final class MergeConfirmListener implements DialogInterface.OnClickListener {

    private MergeContactActivity activity;//MergeContactActivity对象

    /**
     * 合并确认监听器类构造函数
     * @param activity MergeContactActivity对象
     */
    MergeConfirmListener(MergeContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        //开始合并操作
        MergeContactActivity.submitMerge(this.activity);
        // The callback cancels whatever activity.dialog holds, so this field must hold the loading
        // dialog by the time the merge reports back.
        this.activity.dialog = new LoadingDialog(this.activity);
        //设置对话框内容(标题,提示,取消)
        this.activity.dialog.setTitle(R.string.please_wait);
        this.activity.dialog.setMessage(this.activity.getText(R.string.merge_doing));
        this.activity.dialog.setCancelable(false);
        //显示对话框
        this.activity.dialog.show();
    }
}
