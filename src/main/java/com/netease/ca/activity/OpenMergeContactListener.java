/*
 * Opens the merge screen for one group of same-name contacts. The clicked view's id picks the
 * group in sameNameGroups, and that group's rawContactIds go in a Bundle to MergeContactActivity
 * through ActivityStack with FLAG_ACTIVITY_NEW_TASK.
 */
package com.netease.ca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 打开合并联系人监听器类
 *
 */
final class OpenMergeContactListener implements View.OnClickListener {

    private SearchSameNameContactActivity activity;//SearchSameNameContactActivity对象

    /**
     * 打开合并联系人监听器类构造器
     * @param activity SearchSameNameContactActivity对象
     */
    OpenMergeContactListener(SearchSameNameContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Each row's view id must equal its group position, and an id outside the array throws.
        // For example, id 2 sends the raw contact ids of sameNameGroups[2].
        int index = v.getId();
        Bundle bundle = new Bundle();//新建Bundle,传入待合并联系人id
        bundle.putLongArray("ids", this.activity.sameNameGroups[index].rawContactIds);
        // The contact ids travel in the bundle under the key "ids".
        ActivityIntentParams params =
                new ActivityIntentParams(false,
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                        bundle);//新建活动连接参数类对象
        //启动合并联系人活动
        ActivityStack.getInstance()
                .startActivityWithOptions(MergeContactActivity.class, params);
    }
}
