/*
 * Menu page for contact tools: each of five rows gets this activity as click listener, and onClick
 * maps the row id to a screen. Four rows open their screen through ActivityStack with identical
 * parameters that carry FLAG_ACTIVITY_NEW_TASK. The backup row instead shows a list dialog, and
 * BackupTypeDialogListener handles the choice.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.netease.ca.R;

/**
 * 联系人管理页面
 * 
 */
public class ManagerContactActivity extends BaseActivity implements
	View.OnClickListener {
    /**
     * 控件初始化
     */
    @Override
    public final void onCreatePage() {
	super.onCreatePage();
	// The layout must be set before the lookups below, which find their views in it.
	setContentView(R.layout.manager_contact);
	
	// A single variable is reused because each row only needs its listener attached.
	LinearLayout layout;
	
	layout = (LinearLayout) this.findViewById(R.id.manage_contact);
	layout.setOnClickListener(this);
	layout = (LinearLayout) this.findViewById(R.id.manage_delete_contact);
	layout.setOnClickListener(this);
	layout = (LinearLayout) this.findViewById(R.id.manage_search_contact);
	layout.setOnClickListener(this);
	layout = (LinearLayout) this.findViewById(R.id.manage_group_contact);
	layout.setOnClickListener(this);
	layout = (LinearLayout) this.findViewById(R.id.manage_backup_contact);
	layout.setOnClickListener(this);
	
    }
    
    @Override
    public void onClick(View view) {
	ActivityIntentParams params;
	switch (view.getId()) {
	
	// 合并相同联系人
	case R.id.manage_contact:
	    params = new ActivityIntentParams(false, Intent.FLAG_ACTIVITY_NEW_TASK, null);
	    ActivityStack.getInstance().startActivityWithOptions(CustomMergeContactActivity.class, params);
	    break;
	case R.id.manage_search_contact:
	    params = new ActivityIntentParams(false, Intent.FLAG_ACTIVITY_NEW_TASK, null);
	    ActivityStack.getInstance().startActivityWithOptions(SearchSameNameContactActivity.class, params);
	    break;

	case R.id.manage_delete_contact:
	    params = new ActivityIntentParams(false, Intent.FLAG_ACTIVITY_NEW_TASK, null);
	    ActivityStack.getInstance().startActivityWithOptions(BatchDeleteContactActivity.class, params);
	    break;
	case R.id.manage_group_contact:
	    params = new ActivityIntentParams(false, Intent.FLAG_ACTIVITY_NEW_TASK, null);
	    ActivityStack.getInstance().startActivityWithOptions(GroupManagerActivity.class, params);
	    break;

	case R.id.manage_backup_contact:
	    // The dialog items come from R.array.backup, and the picked item goes to
	    // BackupTypeDialogListener bound to this activity.
	    new AlertDialog.Builder(this) // $codepro.audit.disable
		    .setTitle(R.string.manager_location_restore)
		    .setItems(R.array.backup, new BackupTypeDialogListener(this)).show();
	    break;
	}
    }
}
