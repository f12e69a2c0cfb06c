/*
 * First step of a hand-picked contact merge. The user ticks contacts in a multi-select
 * ContactListLayout filled from AccountManager's pinyin cursor, and selection changes go to
 * MergeButtonStateUpdater rather than to this activity. Next step closes any open search, packs
 * the selected contact IDs under "ids" and starts MergeContactActivity through ActivityStack. When
 * control comes back through onPageBack, the button is disabled again and the list rebuilt, which
 * drops the earlier selection.
 */
package com.netease.ca.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.ContactListLayout;
import com.netease.ca.view.ContactSelectionListener;
import com.netease.ca.view.CustomEditText;
import com.netease.ca.view.LoadingDialog;

public class CustomMergeContactActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton searchButton;
	private TextView titleView;
	CustomEditText searchEdit;
	private LinearLayout contactContainer;
	RelativeLayout backgroundLayout;
	Button nextStepButton;
	ContactListLayout contactAdapter;
	LoadingDialog waitDialog;
	int contactCount;
	private ContactSelectionListener adapterListener;
	SyncListener dataListener;
	private TextWatcher searchWatcher;

	public CustomMergeContactActivity() {
		adapterListener = new MergeButtonStateUpdater(this);
		dataListener = new ContactLoadCallback(this);
		searchWatcher = new CustomMergeSearchWatcher(this);
	}

	/**
	 * Builds a fresh layout from a new cursor on each call. When one exists the container is
	 * emptied first, so only the newest list is shown. Callbacks go to adapterListener.
	 */
	final void loadContacts() {
		Cursor cursor = AccountManager.getInstance().queryAllPinyin();
		if (contactAdapter == null) {
			contactAdapter = new ContactListLayout(this, cursor);
			contactContainer.addView(contactAdapter);
			contactAdapter.setMultiSelectMode(true);
			contactAdapter.setCallback(adapterListener);
		} else {
			contactAdapter = new ContactListLayout(this, cursor);
			contactContainer.removeAllViews();
			contactContainer.addView(contactAdapter);
			contactAdapter.setMultiSelectMode(true);
			contactAdapter.setCallback(adapterListener);
		}
	}

	final void hideSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		titleView.setVisibility(View.VISIBLE);
		searchEdit.setVisibility(View.GONE);
		searchEdit.setText("");
		searchButton.setBackgroundDrawable(null);
	}

	@Override
	public final void onCreatePage() {
		super.onCreatePage();
		setContentView(R.layout.custom_merage_contact_manager);
		contactContainer = (LinearLayout) findViewById(R.id.contactView);
		backgroundLayout = ((RelativeLayout) findViewById(R.id.merge_backgroud));
		nextStepButton = ((Button) findViewById(R.id.btnNextStep));
		nextStepButton.setOnClickListener(this);
		// Starts disabled; this class never enables it.
		nextStepButton.setEnabled(false);
		searchButton = ((ImageButton) findViewById(R.id.btnSearchContact));
		searchButton.setBackgroundDrawable(null);
		searchButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.mCustomMergeTitle);
		searchEdit = ((CustomEditText) findViewById(R.id.searchEdit));
		searchEdit.backKeyListener = new CustomMergeSearchKeyListener(this);
		searchEdit.addTextChangedListener(searchWatcher);
		// A pending contacts-changed flag is cleared and the load deferred 200 ms. Otherwise a
		// short-lived cursor counts contacts to choose the background before loading.
		if (AccountManager.getInstance().hasContactsChanged()) {
			AccountManager.getInstance().resetContactsChanged();
			new Handler().postDelayed(new CustomMergeReloadTask(this), 200L);
		} else {
			Cursor cursor = AccountManager.getInstance().queryAllPinyin();
			contactCount = cursor.getCount();
			cursor.close();
			if (contactCount > 0) {
				backgroundLayout.setBackgroundColor(getResources().getColor(
						R.color.custom_merge_backgroud));
			}
			loadContacts();
		}
	}

	@Override
	public final void onPageBack(Class sourcePage, Bundle bundle) {
		// Returning here always resets the button and rebuilds the list, so the user starts the
		// selection again.
		nextStepButton.setEnabled(false);
		loadContacts();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSearchContact:
			// Same toggle as the batch delete screen: a hidden title means search is open.
			if (titleView.getVisibility() == View.GONE) {
				hideSearch();
			} else {
				titleView.setVisibility(View.GONE);
				searchEdit.setVisibility(View.VISIBLE);
				searchButton.setBackgroundResource(R.drawable.topbar_btn_over);
				searchEdit.requestFocus();
				new Handler().postDelayed(new CustomMergeSearchFocusTask(this), 500L);
			}
			break;

		case R.id.btnNextStep:
			// Search is closed before leaving, so the keyboard and the field do not stay open
			// behind the next screen.
			if (titleView.getVisibility() == View.GONE) {
				hideSearch();
			}

			long[] checkedIds = contactAdapter.getSelectedIds();
			Bundle bundle = new Bundle();
			bundle.putLongArray("ids", checkedIds);
			// The selected IDs travel in the bundle under "ids", with the new-task flag.
			ActivityIntentParams params = new ActivityIntentParams(false,
					Intent.FLAG_ACTIVITY_NEW_TASK, bundle);
			ActivityStack.getInstance().startActivityWithOptions(
					MergeContactActivity.class, params);
		}
	}

	@Override
	protected void onDestroy() {
		if (contactAdapter != null) {
			contactAdapter.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (contactAdapter != null) {
			// Hides the layout's popup before the activity leaves the foreground.
			contactAdapter.hidePopup();
		}
		super.onPause();
	}

}
