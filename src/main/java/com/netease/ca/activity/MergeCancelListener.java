/*
 * Closes a merge dialog by cancelling it, which also runs any cancel listener set on that dialog.
 * The activity's merge state is left untouched.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

/**
 * 合并取消监听器类
 *
 */
final class MergeCancelListener implements DialogInterface.OnClickListener {

    private MergeContactActivity activity;//MergeContactActivity对象

    /**
     * 合并取消监听器类构造函数
     * @param activity MergeContactActivity对象
     */
    MergeCancelListener(MergeContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();//取消对话框
    }
}
