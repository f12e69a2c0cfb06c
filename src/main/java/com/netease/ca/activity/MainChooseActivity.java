/*
 * Hosts two tabbed screens inside one ActivityGroup. MainActivity and ManagerContactActivity run
 * through the local activity manager, and their decor views are swapped into container. currentTab
 * (1 for the first tab, 2 for the second) gates the tab clicks, so only a switch to the other tab
 * reloads content and plays the fade and slide animations. On the first run with more than one
 * account it shows an account picker. The options menu and the back key lead to other screens or
 * to an exit confirmation.
 */
package com.netease.ca.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.data.model.Account;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.LoadingDialog;

public class MainChooseActivity extends ActivityGroup implements View.OnClickListener {
    private LinearLayout container;
    private LinearLayout syncTab;
    private LinearLayout contactTab;
    private TextView syncLabel;
    private TextView contactLabel;
    private ImageView syncIcon;
    private ImageView contactIcon;
    private static final int selectedTextColor = Color.argb(255, 255, 255, 255);
    /**
     * Alpha 153 is 60% of 255, the same level fadeOutAnimation ends at (0.6), so a label or icon
     * set to it here matches one dimmed by animation.
     */
    private static final int unselectedTextColor = Color.argb(153, 255, 255, 255);
    /**
     * Only leftGlideIcon moves; rightGlideIcon is hidden in onCreate, and its left and top are
     * used only as the slide target.
     */
    private ImageView leftGlideIcon;
    private ImageView rightGlideIcon;
    
    @Override
    public void onClick(View v) {
	Intent intent;
	
	switch (v.getId()) {
	    case R.id.synView:
		// Acts only when the contact tab is showing, so tapping the tab already shown does
		// nothing.
		if (currentTab == 2) {
		    syncLabel.setTextColor(selectedTextColor);
		    contactLabel.setTextColor(selectedTextColor);
		    syncLabel.startAnimation(fadeInAnimation());
		    syncIcon.startAnimation(fadeInAnimation());
		    contactLabel.startAnimation(fadeOutAnimation());
		    contactIcon.startAnimation(fadeOutAnimation());
		    // Offset between the two indicator slots. For example, left at x=0 and right at x=240
		    // gives sx=240, so the indicator starts at the right slot and slides back to 0 over
		    // 150 ms.
		    int sx = rightGlideIcon.getLeft() - leftGlideIcon.getLeft();
		    int sy = rightGlideIcon.getTop() - leftGlideIcon.getTop();
		    
		    TranslateAnimation t = new TranslateAnimation(sx, 0, sy, 0);
		    t.setInterpolator(new AccelerateDecelerateInterpolator());
		    t.setDuration(150);
		    // Fill after keeps the indicator drawn at the animation's end point, because the
		    // view's own position never changes.
		    t.setFillAfter(true);
		    leftGlideIcon.startAnimation(t);
		    
		    // The old tab content is removed before the new decor view is added; otherwise both
		    // would stack in the container.
		    container.removeAllViews();
		    intent = new Intent(this, MainActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // The class name is the id in the local activity manager, so each tab's activity is
		    // tracked under one fixed key.
		    Window window = getLocalActivityManager().startActivity(MainActivity.class.getName(), intent);
		    container.addView(window.getDecorView(), LinearLayout.LayoutParams.MATCH_PARENT,
			    LinearLayout.LayoutParams.MATCH_PARENT);
		    // Set last, so the guard above matches the tab now shown.
		    currentTab = 1;
		}
		break;
	    
	    case R.id.contactManagerView:
		if ( currentTab == 1) {
		    contactLabel.setTextColor(selectedTextColor);
		    syncLabel.setTextColor(selectedTextColor);
		    // Restores full icon alpha, since onCreate set this icon to 153.
		    contactIcon.setAlpha(255);
		    contactLabel.startAnimation(fadeInAnimation());
		    contactIcon.startAnimation(fadeInAnimation());
		    syncLabel.startAnimation(fadeOutAnimation());
		    syncIcon.startAnimation(fadeOutAnimation());
		    int x = rightGlideIcon.getLeft() - leftGlideIcon.getLeft();
		    int y = rightGlideIcon.getTop() - leftGlideIcon.getTop();

		    // Mirror of the other case: slides from the left slot by (x, y) onto the right slot
		    // and stays there.
		    TranslateAnimation t = new TranslateAnimation(0, x, 0, y);
		    t.setInterpolator(new AccelerateDecelerateInterpolator());
		    t.setDuration(150);
		    t.setFillAfter(true);
		    leftGlideIcon.startAnimation(t);

		    container.removeAllViews();
		    intent = new Intent(this, ManagerContactActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    Window window = getLocalActivityManager().startActivity(ManagerContactActivity.class.getName(), intent);
		    container.addView(window.getDecorView(), LinearLayout.LayoutParams.MATCH_PARENT,
			    LinearLayout.LayoutParams.MATCH_PARENT);
		    currentTab = 2;
		}
	    break;
	}
	
    }
    
    /**
     * Dims a view from full opacity to 0.6 over 150 ms and holds that level afterwards;
     * fadeInAnimation is the exact reverse.
     */
    private static AlphaAnimation fadeOutAnimation() {
	AlphaAnimation introAnimation = new AlphaAnimation(1.0F, 0.6F);
	introAnimation.setDuration(150);
	introAnimation.setFillAfter(true);
	return introAnimation;
    }
    
    private static AlphaAnimation fadeInAnimation() {
	AlphaAnimation introAnimation = new AlphaAnimation(0.6F, 1.0F);
	introAnimation.setDuration(150);
	introAnimation.setFillAfter(true);
	return introAnimation;
    }
    
    /**
     * 1 means the MainActivity tab is shown and 2 the ManagerContactActivity tab; onCreate starts
     * it at 1.
     */
    private int currentTab;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	Intent intent;
	
	// Window features must be requested before content is set, so this comes before
	// setContentView.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.tab);
	syncTab = (LinearLayout) findViewById(R.id.synView);
	syncTab.setOnClickListener(this);
	contactTab = (LinearLayout) findViewById(R.id.contactManagerView);
	contactTab.setOnClickListener(this);

	container = (LinearLayout) findViewById(R.id.container);
	currentTab = 1;
	
	syncLabel = (TextView) findViewById(R.id.syncTV);
	syncLabel.setTextColor(selectedTextColor);
	contactLabel = (TextView) findViewById(R.id.contactManagerTV);
	contactLabel.setTextColor(unselectedTextColor);
	syncIcon = (ImageView) findViewById(R.id.syncIV);
	syncIcon.setAlpha(255);
	contactIcon = (ImageView) findViewById(R.id.contactManagerIV);
	contactIcon.setAlpha(153);
	
	leftGlideIcon = (ImageView) findViewById(R.id.leftGlideIV);
	rightGlideIcon = (ImageView) findViewById(R.id.rightGlideTV);
	rightGlideIcon.setVisibility(View.INVISIBLE);
	
	// Loads the first tab's content the same way onClick does when switching back to it.
	container.removeAllViews();
        intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window window = getLocalActivityManager().startActivity(MainActivity.class.getName(), intent);
        container.addView(window.getDecorView(), LinearLayout.LayoutParams.MATCH_PARENT,
        	LinearLayout.LayoutParams.MATCH_PARENT);
        
        // Writes "isfirst" as false to the "config" preferences with commit before deciding
        // anything. The picker opens only for more than one account; a single account shows no
        // dialog.
        if (AccountPrefs.isFirstRun()) {
            CaApp.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE)
            .edit().putBoolean("isfirst", false).commit();
            // accounts is filled only here, and buildAccountDialog reads it, so the dialog can
            // only be built after this call.
            accounts = AccountManager.getInstance().getAccounts();
            if (accounts.length > 1) {
        	buildAccountDialog().show();
            }
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	this.getMenuInflater().inflate(R.menu.main_options_menu, menu);
	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	Intent intent;
	
	switch (item.getItemId()) {
	case R.id.MENU_RECOMMEND_TO_FRIENDS:
	    // Plain-text share intent with the app name as subject, opened through a chooser titled
	    // with the recommend string.
	    intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_content));
	    intent.setType("text/plain");
	    startActivity(Intent.createChooser(intent, getString(R.string.recommend_to_friends)));
	    break;

	case R.id.MENU_OTHERAPP:
	    // Every menu item except the share item opens a screen through ActivityStack; quit uses
	    // the same confirmation as the back key.
	    ActivityStack.getInstance().startActivity(OtherAppActivity.class);
	    break;
	case R.id.MENU_SETTINGS:
	    ActivityStack.getInstance().startActivity(SetActivity.class);
	    break;
	case R.id.MENU_FEEDBACK:
	    ActivityStack.getInstance().startActivity(FeedBackActivity.class);
	    break;
	case R.id.MENU_HELP:
	    ActivityStack.getInstance().startActivity(HelpActivity.class);
	    break;
	case R.id.MENU_QUIT:
	    showExitDialog();
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    /**
     * selectedIndex and currentIndex are written by buildAccountDialog for the picker's
     * preselected row; accounts is set in onCreate on first run.
     */
    int selectedIndex;
    int currentIndex;
    Account[] accounts;
    LoadingDialog progressDialog;
    int tabIndex;
    
    /**
     * Builds one entry per account as "name(count)", where count comes from countRawContacts for that
     * name/type pair, e.g. "name(12)". The preselected entry is the last account matching both
     * the stored name and type, which is also recorded as currentIndex. If none match, both keep
     * their previous values, which are 0 on first use.
     */
    private AlertDialog buildAccountDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.please_choose_syn_account);
        
        String curAcctName = AccountPrefs.getAccountName();
        String curAcctType = AccountPrefs.getAccountType();
        String[] arrShows = new String[accounts.length];
        int count;
        for (int i = 0; i < arrShows.length; i++) {
            arrShows[i] = accounts[i].accountName;
            count = AccountManager.getInstance().countRawContacts(accounts[i].accountName, accounts[i].accountType);
            arrShows[i] += ("(" + count + ")");
            if (curAcctName.equals(accounts[i].accountName) && curAcctType.equals(accounts[i].accountType)) {
                selectedIndex = i;
                currentIndex = i;
            }
        }
        dialog.setSingleChoiceItems(arrShows, selectedIndex, new AccountChoiceListener(this));
        dialog.setPositiveButton(R.string.sure, new ConfirmSwitchAccountListener(this));
        dialog.setNegativeButton(R.string.cancel, new DismissClickListener(this));
        return dialog.create();
    }
    
    SyncListener syncListener = new SwitchAccountCallback(this);
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// A repeat count of 0 limits this to the first event of a back press, so holding the key does
	// not stack exit dialogs. Returning true consumes the key, so the default back handling does
	// not run.
	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    showExitDialog();
	    return true;
	} else {
	    return super.onKeyDown(keyCode, event);
	}
    }
    
    private Dialog showExitDialog() {
	Dialog dialog;
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(R.string.sure_exit);
	// Not cancelable, so the back key cannot dismiss it; only the two buttons close it.
	builder.setCancelable(false);
	builder.setPositiveButton(getString(R.string.sure), new ExitClickListener(this));
	builder.setNegativeButton(getString(R.string.cancel), new CancelClickListener(this));
	dialog = builder.create();
	dialog.show();
	
	return dialog;
    }
}
