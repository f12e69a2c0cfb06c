/*
 * Lets the user tick contacts in a multi-select list and delete them in one batch. Contacts come
 * from AccountManager's pinyin cursor and are shown in a ContactListLayout. That layout calls
 * onSelectionChanged, which reveals the bottom bar and keeps the select-all and delete labels
 * matched to its selected count. A search field can replace the title and is closed by the search
 * button or by the back key. Delete asks for confirmation and hands the work to
 * DeleteContactListener. The constructor builds the text watcher and the two SyncListener objects,
 * each given this activity.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.net.Logger;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.ContactListLayout;
import com.netease.ca.view.ContactSelectionListener;
import com.netease.ca.view.CustomEditText;
import com.netease.ca.view.LoadingDialog;

public class BatchDeleteContactActivity extends BaseActivity implements
		View.OnClickListener, ContactSelectionListener {
	TextView titleView;
	private ImageButton searchButton;
	CustomEditText searchEdit;
	private Button selectAllButton;
	private Button deleteButton;
	ContactListLayout contactAdapter;
	View bottomButtons;
	private LinearLayout contactContainer;
	RelativeLayout backgroundLayout;
	LoadingDialog loadingDialog;
	LoadingDialog waitDialog;
	/**
	 * Snapshot of the layout's selected count, taken when delete is pressed and used in the
	 * confirmation text.
	 */
	int selectedCount;
	int contactCount;
	/**
	 * Number of contacts found at page creation; it picks the background colour.
	 */
	int totalCount;
	short pendingTaskId;
	private TextWatcher searchWatcher;
	SyncListener loadListener;
	SyncListener deleteListener;

	public BatchDeleteContactActivity() {
		searchWatcher = new BatchDeleteSearchWatcher(this);
		loadListener = new BatchDeleteLoadCallback(this);
		deleteListener = new BatchDeleteProgressCallback(this);
	}

	/**
	 * At zero, both labels reset. Select-all shows select_none only when every contact is
	 * selected, and select_all otherwise.
	 */
	private void updateButtonLabels(int selectedCount) {
		if (selectedCount == 0) {
			selectAllButton.setText(R.string.select_all);
			deleteButton.setText(R.string.delete);
		} else {
			if (selectedCount == contactAdapter.getContactCount()) {
				selectAllButton.setText(R.string.select_none);
			} else {
				selectAllButton.setText(R.string.select_all);
			}
			// With 3 selected, the delete button shows the delete string followed by "(3)".
			deleteButton.setText(getString(R.string.delete) + "("
					+ selectedCount + ")");
		}
	}

	/**
	 * A new ContactListLayout is built from a fresh cursor on every call. If one already exists,
	 * it is released and the container cleared first, so only one list is ever shown. The cursor
	 * is handed to the layout and not closed here.
	 */
	final void refreshContactList() {
		Cursor cursor = AccountManager.getInstance().queryAllPinyin();
		if (cursor.getCount() == 0)
			backgroundLayout.setBackgroundResource(R.drawable.bg_main);
		Logger.debug(getClass().getName(), "count:" + cursor.getCount());
		if (contactAdapter == null) {
			contactAdapter = new ContactListLayout(this, cursor);
			contactAdapter.setMultiSelectMode(true);
			contactAdapter.setCallback(this);
			contactContainer.addView(contactAdapter);
		} else {
			contactAdapter.release();
			contactAdapter = new ContactListLayout(this, cursor);
			contactAdapter.setMultiSelectMode(true);
			contactAdapter.setCallback(this);
			contactContainer.removeAllViews();
			contactContainer.addView(contactAdapter);
		}
	}

	/**
	 * Leaves search mode: hides the keyboard, shows the title again and hides the field. Clearing
	 * the field also passes through searchWatcher.
	 */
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
		setContentView(R.layout.batch_delete_contacts);
		bottomButtons = findViewById(R.id.contactBottomBtns);
		// The bottom bar stays hidden until the first selection change reveals it.
		bottomButtons.setVisibility(View.GONE);
		selectAllButton = ((Button) findViewById(R.id.btnSelectAll));
		selectAllButton.setOnClickListener(this);
		backgroundLayout = ((RelativeLayout) findViewById(R.id.batch_delete_background));
		((Button) findViewById(R.id.btnSelectInverse)).setOnClickListener(this);
		deleteButton = ((Button) findViewById(R.id.btnDelete));
		deleteButton.setOnClickListener(this);
		searchButton = ((ImageButton) findViewById(R.id.btnSearchContact));
		searchButton.setBackgroundDrawable(null);
		searchButton.setOnClickListener(this);
		titleView = ((TextView) findViewById(R.id.deleteContactTitle));
		searchEdit = ((CustomEditText) findViewById(R.id.searchEdit));
		searchEdit.backKeyListener = new BatchDeleteSearchKeyListener(this);
		searchEdit.addTextChangedListener(searchWatcher);
		contactContainer = ((LinearLayout) findViewById(R.id.contactView));
		// When the contacts-changed flag is set, it is cleared and the reload is deferred by 200
		// ms through a posted task. Otherwise a temporary cursor, closed at once, counts contacts
		// to pick the background before the list is built.
		if (AccountManager.getInstance().hasContactsChanged()) {
			AccountManager.getInstance().resetContactsChanged();
			new Handler().postDelayed(new BatchDeleteReloadTask(this), 200L);
		} else {
			Cursor cursor = AccountManager.getInstance().queryAllPinyin();
			totalCount = cursor.getCount();
			cursor.close();
			if (totalCount > 0)
				backgroundLayout.setBackgroundColor(getResources().getColor(
						R.color.custom_merge_backgroud));
			refreshContactList();
		}
	}

	@Override
	public final void onSelectionChanged() {
		// Only the first selection change reveals the bar and resets select-all; later changes
		// just refresh the labels.
		if (bottomButtons.getVisibility() != View.VISIBLE) {
			bottomButtons.setVisibility(View.VISIBLE);
			selectAllButton.setText(R.string.select_all);
		}
		updateButtonLabels(contactAdapter.getSelectedCount());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSelectAll:
			// Acts on the button's current label. If the label matches neither string, no
			// selection is changed, but the labels are still recomputed from the layout.
			if (selectAllButton.getText().equals(getString(R.string.select_all))) {
				contactAdapter.selectAll();
				selectAllButton.setText(R.string.select_none);
			} else if (selectAllButton.getText().equals(
					getString(R.string.select_none))) {
				contactAdapter.deselectAll();
				selectAllButton.setText(R.string.select_all);
			}
			updateButtonLabels(contactAdapter.getSelectedCount());
			break;
		case R.id.btnSelectInverse:
			contactAdapter.invertSelection();
			updateButtonLabels(contactAdapter.getSelectedCount());
			break;
		case R.id.btnSearchContact:

			// A hidden title means search is open, so the button closes it. Otherwise it opens
			// search, focuses the field and runs BatchDeleteSearchFocusTask 500 ms later.
			if (titleView.getVisibility() == View.GONE) {
				hideSearch();
			} else {
				titleView.setVisibility(View.GONE);
				searchEdit.setVisibility(View.VISIBLE);
				searchButton.setBackgroundResource(R.drawable.topbar_btn_over);
				searchEdit.requestFocus();
				new Handler().postDelayed(new BatchDeleteSearchFocusTask(this), 500L);
			}
			break;
		case R.id.btnDelete:
			selectedCount = contactAdapter.getSelectedCount();
			// With nothing selected, a toast replaces the dialog.
			if (selectedCount == 0) {
				Toast.makeText(this, R.string.please_select_delete_contact,
						Toast.LENGTH_SHORT).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.delete);
				// The "x%" placeholder in the resource text is replaced by the count, so 7
				// selected puts "7" in its place.
				builder.setMessage(getString(R.string.sure_delete_contacts)
						.replace("x%", new StringBuilder(String
								.valueOf(selectedCount)).toString()));
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.sure),
						new DeleteContactListener(this));
				builder.setNegativeButton(getString(R.string.cancel),
						new BatchDeleteDismissListener(this));
				
				builder.create().show();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (contactAdapter != null) {
			// The layout is released before super.onDestroy, which in turn removes this activity
			// from ActivityStack.
			contactAdapter.release();
		}
		super.onDestroy();
	}
}
