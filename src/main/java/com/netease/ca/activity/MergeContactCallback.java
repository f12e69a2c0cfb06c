/*
 * Receives the merge result from AccountManager. In both cases it cancels the activity's loading
 * dialog and unregisters itself, so it fires once per registration. On success it returns a null
 * result and pops the merge screen; on failure it stays and shows a toast.
 */
package com.netease.ca.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

/**
 * 合并联系人监听器类
 *
 */
final class MergeContactCallback extends SyncListener {

    private MergeContactActivity activity;//MergeContactActivity对象

    /**
     * 合并联系人监听器构造函数
     * @param activity  MergeContactActivity对象
     */
    MergeContactCallback(MergeContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
        //监听器成功后的操作
        this.activity.dialog.cancel();
        AccountManager.getInstance().removeListener(this);
        ActivityStack.getInstance().returnResult((Bundle) null);
        ActivityStack.getInstance().popActivity();
    }

    @Override
    public final void onError() {
        //监听器失败后的操作
        this.activity.dialog.cancel();
        AccountManager.getInstance().removeListener(this);
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.activity, R.string.merge_contact_fail, 0).show();
    }
}
