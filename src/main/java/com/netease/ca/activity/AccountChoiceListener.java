/*
 * Stores the tapped row of an account choice dialog in the activity's selectedIndex. Nothing is
 * switched at this point.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

/**
 * 账户选择监听器类
 *
 */
final class AccountChoiceListener implements DialogInterface.OnClickListener {

    private MainChooseActivity activity;//MainChooseActivity对象

    /**
     * 账户选择监听器类构造器
     * @param activity MainChooseActivity对象
     */
    AccountChoiceListener(MainChooseActivity activity) {
        this.activity = activity;
    }

    /**
     * The stored position takes effect only when ConfirmSwitchAccountListener compares it with
     * currentIndex.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        //点击反馈,选中账户
        this.activity.selectedIndex = which;
    }
}
