package com.netease.ca.activity;

import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

/**
 * 切换账号同步监听器类
 *
 */
final class SwitchAccountCallback extends SyncListener {
    private MainChooseActivity activity;//MainChooseActivity对象

    /**
     * 切换账号同步监听器类构造器
     * @param activity  MainChooseActivity对象
     */
    SwitchAccountCallback(MainChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
        // Both outcomes unregister first, so later sync results no longer reach this callback.
        AccountManager.getInstance().removeListener(this);
        // progressDialog must be non-null here. It is set before requestReloadAccount in
        // ConfirmSwitchAccountListener.
        this.activity.progressDialog.dismiss();
        this.activity.progressDialog = null;
        // Failure closes the dialog without a toast.
        Toast.makeText(this.activity, R.string.switch_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onError() {
        AccountManager.getInstance().removeListener(this);
        this.activity.progressDialog.dismiss();
        this.activity.progressDialog = null;
    }
}
