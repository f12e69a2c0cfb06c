/*
 * Reacts to the end of a request started from SetActivity. Both outcomes detach this listener and
 * close and clear the progress dialog, and only success redraws the radio images to match
 * selectedIndex.
 */
package com.netease.ca.activity;

import android.widget.ImageView;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class SetCallback extends SyncListener {

    private SetActivity activity;

    SetCallback(SetActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object ret) {
        AccountManager.getInstance().removeListener(this);
        activity.progressDialog.dismiss();
        activity.progressDialog = null;
        // Example: with three images and selectedIndex 1, image 1 gets radio_selected and images 0
        // and 2 get radio_unselected. An out-of-range index leaves all of them unselected.
        for(int i = 0; i < activity.radioImages.size(); i++) {
            ImageView iv = (ImageView) activity.radioImages.elementAt(i);
            if (i == activity.selectedIndex) {
                iv.setImageResource(R.drawable.radio_selected);
            } else {
                iv.setImageResource(R.drawable.radio_unselected);
            }
        }
    }

    @Override
    public final void onError() {
        AccountManager.getInstance().removeListener(this);
        activity.progressDialog.dismiss();
        activity.progressDialog = null;
    }
}
