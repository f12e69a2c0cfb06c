/*
 * Finds and lists groups of contacts that share a name in the stored account. onCreatePage shows a
 * searching state and posts DelayedSearchRunnable after 200 ms. startSearch opens a wait dialog,
 * registers searchListener and requests the search from AccountManager; the refresh button and
 * onPageBack both call it again. showSearchResult renders sameNameGroups into listContainer, one
 * row per group, with OpenMergeContactListener handling row clicks.
 */
package com.netease.ca.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.data.model.AppEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.util.CommonUtils;
import com.netease.ca.view.LoadingDialog;

/**
 * 搜索同名联系人界面
 * 
 */
public class SearchSameNameContactActivity extends BaseActivity implements View.OnClickListener {
    
    TextView titleText;
    TextView promptText;
    AppEntry[] sameNameGroups;
    LinearLayout listContainer;
    /**
     * True from onCreatePage until the first result is shown, so the title and menu bar switch
     * happens only once.
     */
    boolean loading;
    View.OnClickListener itemClickListener = new OpenMergeContactListener(this);
    View menuBar;
    
    LoadingDialog waitDialog;
    
    /**
     * 显示同名联系人搜索结果
     */
    static void showSearchResult(SearchSameNameContactActivity activity) {
	if (activity.loading) {
	    activity.loading = false;
	    activity.titleText.setText(R.string.same_name_contact);
	    activity.menuBar.setVisibility(View.VISIBLE);
	}
	// An empty result shows the prompt and hides the list while keeping its space in the layout.
	if (activity.sameNameGroups.length == 0) {
	    activity.promptText.setVisibility(View.VISIBLE);
	    activity.listContainer.setVisibility(View.INVISIBLE);
	} else {
	    activity.promptText.setVisibility(View.GONE);
	    activity.listContainer.setVisibility(View.VISIBLE);
	    // Rows are rebuilt from scratch, so a repeated search does not append to the old rows.
	    activity.listContainer.removeAllViews();
	    LayoutInflater inflater = activity.getLayoutInflater();
	    for (int i = 0; i < activity.sameNameGroups.length; i++) {
		View item = inflater.inflate(R.layout.same_name_contact_item, null);
		// Each row is 40 dp tall, converted to pixels for this screen's density.
		item.setLayoutParams(new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dipToPx(activity, 40.0F)));
		((TextView) item.findViewById(R.id.sameName)).setText(activity.sameNameGroups[i].name);
		((TextView) item.findViewById(R.id.contactCount)).setText(
			activity.sameNameGroups[i].rawContactIds.length + activity.getString(R.string.people));
		// The row's id is its index in sameNameGroups, so a clicked view carries its group
		// position.
		item.setId(i);
		item.setOnClickListener(activity.itemClickListener);
		activity.listContainer.addView(item);
		// 列表项之间的分隔线
		if (i != activity.sameNameGroups.length - 1) {
		    ImageView line = new ImageView(activity);
		    line.setImageResource(R.drawable.list_line);
		    line.setLayoutParams(new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    activity.listContainer.addView(line);
		}
	    }
	}
    }
    
    /**
     * 搜索同名联系人
     */
    final void startSearch() { // $codepro.audit.disable unnecessaryCast
	
	// Each search opens a new non-cancelable dialog and queries with the stored account name and
	// type.
	waitDialog = new LoadingDialog(this);
	waitDialog.setTitle(R.string.please_wait);
	waitDialog.setMessage(getString(R.string.searching_same_name_contact));
	waitDialog.setCancelable(false);
	waitDialog.show();
	AccountManager.getInstance().addListener(searchListener);
	AccountManager.getInstance().requestSameNameSearch(AccountPrefs.getAccountName(),
		AccountPrefs.getAccountType());
    }
    
    private SyncListener searchListener = new SameNameSearchListener(this);
    
    
    /**
     * 控件初始化
     */
    @Override
    public final void onCreatePage() {
	super.onCreatePage();
	
	setContentView(R.layout.same_name_contact_manager);

	titleText = (TextView) findViewById(R.id.sameContactManagerTitle);
	menuBar = findViewById(R.id.topbarMenus);
	// The menu bar and the list stay hidden until showSearchResult first runs.
	menuBar.setVisibility(View.GONE);

	ImageButton btn = (ImageButton) findViewById(R.id.btnRefreshSameNameContact);
	btn.setOnClickListener(this);
	promptText = (TextView) findViewById(R.id.promptTV);
	promptText.setVisibility(View.GONE);

	listContainer = (LinearLayout) findViewById(R.id.sameNameContactList);
	listContainer.setVisibility(View.INVISIBLE);

	titleText.setText(R.string.manager_serchar_some);
	loading = true;

	// The Handler posts to this thread's looper, so DelayedSearchRunnable runs about 200 ms later,
	// after this method has returned.
	new Handler().postDelayed(new DelayedSearchRunnable(this), 200);
    }
    
    @Override
    public final void onPageBack(Class activityClass, Bundle bundle) {
	// Both arguments are ignored; every call starts a new search.
	startSearch();
    }
    
    @Override
    public void onClick(View view) {
	switch (view.getId()) {
	case R.id.btnRefreshSameNameContact:
	    startSearch();
	    break;
	}	
    }

}
