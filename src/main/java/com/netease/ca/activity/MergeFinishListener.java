/*
 * Ends the merge flow by popping the top two entries off ActivityStack in a single tap. The user
 * leaves both the merge screen and the screen beneath it.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

/**
 * 合并结束监听器类
 *
 */
final class MergeFinishListener implements DialogInterface.OnClickListener {
    private MergeContactActivity activity;//MergeContactActivity对象

    /**
     * 合并结束监听器类构造函数
     * @param activity MergeContactActivity对象
     */
    MergeFinishListener(MergeContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        //连续弹出两个活动
        ActivityStack.getInstance().popActivity();
        ActivityStack.getInstance().popActivity();
    }
}
