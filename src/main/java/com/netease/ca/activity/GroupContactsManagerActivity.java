/*
 * Manages the members of one contact group, whose id and name arrive as intent extras, in three
 * modes held in mode. In browsing mode the member list is shown. In delete mode groupContactView
 * switches to multi-select. In add mode a second list of contacts outside the group replaces the
 * member list in contactContainer. The options menu enters delete mode or opens a rename dialog,
 * the add button, image and link enter add mode, and Back returns to browsing. Selection changes
 * flow from the lists through onSelectionChanged into updateSelectText, and package-visible fields
 * such as mode, totalCount, progress and pendingTaskId are shared with the listener helper classes
 * created here.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class GroupContactsManagerActivity extends BaseActivity implements View.OnClickListener, ContactSelectionListener {

	/**
	 * mode holds one of these values. onCreatePage starts in MODE_MANAGE, and only MODE_DELETE and
	 * MODE_ADD show the bottom select and action buttons.
	 */
	private static final int MODE_MANAGE = 1001;
	static final int MODE_DELETE = 1002;
	static final int MODE_ADD = 1003;
	
	/**
	 * Parent of the visible list: enterAddContactMode swaps groupContactView out for
	 * addContactView, and Back from add mode swaps it back.
	 */
	private LinearLayout contactContainer;
	
	/**
	 * Stays null when the group is missing or has no members, which several handlers test so they
	 * can show the empty prompt or a toast instead.
	 */
	ContactListLayout groupContactView;
	/**
	 * Built only on entering add mode; Back releases it and sets it to null.
	 */
	ContactListLayout addContactView;
	
	/**
	 * titleText being GONE is the sign that the search box is open; both titles are hidden and
	 * shown together.
	 */
	private TextView titleText;
	private TextView titleText1;
	private ImageView topbarLine;
	/** 用户输入查找词组 */
	CustomEditText searchEditText;
	/** 进入搜索界面按钮 */
	private ImageButton searchButton;
	private ImageButton addButton;
	private View bottomButtons;
	private Button selectAllButton;
	private Button selectInverseButton;
	private Button addOrDeleteButton;
	
	private RelativeLayout backgroundLayout;
	private View noContactPrompt;
	private TextView addContactLink;
	
	/**
	 * Read from the contactGroupId extra, defaulting to 0 when absent.
	 */
	long groupId;
	private String groupName;
	/**
	 * Member ids loaded once in onCreatePage; enterAddContactMode passes them on so current
	 * members are left out of the add list.
	 */
	private long[] groupContactIds;
	
	private AlertDialog renameDialog;
	EditText groupNameEdit;

	
	/**
	 * progress and totalCount fill the x% placeholder of the progress message as progress/total;
	 * pendingTaskId keeps the id returned by requestAddToGroup.
	 */
	LoadingDialog progressDialog;
	int progress;
	int totalCount;
	int mode;
	short pendingTaskId;
	
	/** 输入内容改变 */
	private TextWatcher textWatcher = new GroupSearchWatcher(this);
	/**
	 * Count of all contacts, set in enterAddContactMode; zero selects the bg_main background
	 * instead of the list colour.
	 */
	private int contactCount;
	

	/**
	 * Called only in MODE_DELETE or MODE_ADD; the mode picks the action label and the list whose
	 * size decides "select none" (all selected) or "select all" (fewer). For example, selecting 3
	 * of 10 shows the action label followed by "(3)".
	 */
	private void updateSelectText(int count)
	{
		String actionText = null;
		ContactListLayout layout = null;
		if(mode == MODE_DELETE)
		{
			actionText = getString(R.string.delete);
			layout = groupContactView;
		}
		else if(mode == MODE_ADD)
		{
			actionText = getString(R.string.add_contact);
			layout = addContactView;
		}

		// Zero selected resets both buttons to their plain labels.
		if(count == 0)
		{
			selectAllButton.setText(R.string.select_all);
			addOrDeleteButton.setText(actionText);
		}
		else
		{
			if(count == layout.getContactCount())
			{
				selectAllButton.setText(R.string.select_none);
			}
			else
			{
				selectAllButton.setText(R.string.select_all);
			}
			
			addOrDeleteButton.setText(actionText+"("+count+")");
		}

	}
	
	/**
	 * Closes the search box: hides the soft keyboard, restores both titles, clears the query and
	 * removes the pressed background set when the box opened. Clearing the text also fires
	 * textWatcher with empty input. Callers use this before swapping lists as well as on a second
	 * tap of the search button.
	 */
	final void hideSearchBox()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		titleText.setVisibility(View.VISIBLE);
		titleText1.setVisibility(View.VISIBLE);
		searchEditText.setVisibility(View.GONE);
		searchEditText.setText("");
		searchButton.setBackgroundDrawable(null);
	}
	
	
	/**
	 * Resets progress to 0 and builds the progress dialog without showing it, so callers set mode
	 * and totalCount first. The message is chosen by mode and its x% becomes progress/total, e.g.
	 * 0/4 for four selected contacts. Cancelling the dialog goes to GroupManagerCancelListener.
	 */
	final LoadingDialog createProgressDialog()
	{
		progress = 0;
		progressDialog = new LoadingDialog(this);
		
		progressDialog.setTitle(R.string.please_wait);
		
		String text = mode == MODE_DELETE ? getString(R.string.removeing_contact_from_group) : getString(R.string.adding_contact_to_group);
		text = text.replace("x%", progress+"/"+totalCount);
		progressDialog.setMessage(text);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new GroupManagerCancelListener(this));
		
		return progressDialog;
	}
	
	
	/**
	 * Leaves delete mode or an open search first, then counts all contacts only to choose the
	 * background. The member list is removed from the container but not released, so Back can put
	 * it back. When there is no member list, the hidden container is revealed and the empty prompt
	 * hidden. The new list comes from queryPinyinExcluding(groupContactIds), in multi-select mode
	 * with this activity as its selection callback.
	 */
	private void enterAddContactMode()
	{
		if(mode == MODE_DELETE)
		{
			groupContactView.setMultiSelectMode(false);
		}
		if(titleText.getVisibility() == View.GONE)
		{
			hideSearchBox();
		}
		mode = MODE_ADD;
		Cursor all = AccountManager.getInstance().queryAllPinyin();
		contactCount = all.getCount();
		all.close();
		
		if(contactCount == 0)
		{
			backgroundLayout.setBackgroundResource(R.drawable.bg_main);
		}
		else
		{
			backgroundLayout.setBackgroundColor(getResources().getColor(R.color.custom_merge_backgroud));
		}
		Logger.log(getClass().getName(), "num:" + contactCount);
		titleText.setText(getString(R.string.add_contact_to_group) + groupName);
		titleText1.setText(getString(R.string.add_contact_to_group) + groupName);
		
		topbarLine.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		bottomButtons.setVisibility(View.VISIBLE);
		selectAllButton.setText(R.string.select_all);
		addOrDeleteButton.setText(R.string.add_contact);
		
		if(groupContactView == null)
		{
			contactContainer.setVisibility(View.VISIBLE);
			noContactPrompt.setVisibility(View.GONE);
		}
		else
		{
			contactContainer.removeView(groupContactView);
		}
		
		Cursor c = AccountManager.getInstance().queryPinyinExcluding(groupContactIds);
		addContactView = new ContactListLayout(this, c);
		addContactView.setMultiSelectMode(true);
		addContactView.setCallback(this);
		contactContainer.addView(addContactView);
	}
	
	/**
	 * Registered with AccountManager just before requestAddToGroup, so add progress for this
	 * request reaches this page.
	 */
	SyncListener operationListener = new GroupUpdateCallback(this);	
	
	/**
	 * Reads the group id and name from the extras and wires the buttons before checking the group.
	 * A group that no longer exists gets a non-cancelable prompt whose button goes to
	 * GroupResetListener, leaving groupContactView and groupContactIds null. An empty group hides
	 * the container and shows the prompt. Otherwise the member list is built from
	 * queryPinyinMatches and given the list background colour.
	 */
	@Override
	public final void onCreatePage()
	{
		super.onCreatePage();
		
		setContentView(R.layout.group_contact_list_manager);
		
		backgroundLayout = (RelativeLayout)findViewById(R.id.group_backgroud);
		mode = MODE_MANAGE;
		Bundle bundle = getIntent().getExtras();
		groupId = bundle.getLong("contactGroupId", 0);
		groupName = bundle.getString("contactGroupName");
		
		titleText = (TextView)findViewById(R.id.groupContactManagerTitle);
		titleText.setText(groupName);
		titleText1 = (TextView)findViewById(R.id.groupContactManagerTitle1);
		titleText1.setText(groupName);
		searchEditText = (CustomEditText) findViewById(R.id.searchEdit);
		searchEditText.backKeyListener = new SearchKeyListener(this);
		searchEditText.addTextChangedListener(textWatcher);
		searchButton = (ImageButton) findViewById(R.id.btnSearchContact);
		searchButton.setBackgroundDrawable(null);
		searchButton.setOnClickListener(this);
		
		topbarLine = (ImageView)findViewById(R.id.topbar_line1);
		addButton = (ImageButton)findViewById(R.id.btnAddContactToGroup);
		addButton.setOnClickListener(this);
		bottomButtons = findViewById(R.id.contactGroupBottomBtns);
		// The bottom buttons appear only in delete and add modes.
		bottomButtons.setVisibility(View.GONE);
		selectAllButton = (Button)findViewById(R.id.btnSelectAll);
		selectAllButton.setOnClickListener(this);
		selectInverseButton = (Button)findViewById(R.id.btnSelectInverse);
		selectInverseButton.setOnClickListener(this);
		addOrDeleteButton = (Button)findViewById(R.id.btnAddOrDelete);
		addOrDeleteButton.setOnClickListener(this);
		
		noContactPrompt = findViewById(R.id.noContactPrompt);
		
		ImageView groupAddImageView = (ImageView)findViewById(R.id.groupAddImageView);
		groupAddImageView.setOnClickListener(this);
		addContactLink = (TextView)findViewById(R.id.addContactLink);
		addContactLink.setOnClickListener(this);
		
		
		contactContainer = (LinearLayout)findViewById(R.id.contactView);
		
		if(!AccountManager.getInstance().groupExists(groupId))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.prompt);
			builder.setMessage(getString(R.string.can_not_find_contact_group));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.sure), new GroupResetListener(this));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else
		{
			groupContactIds = AccountManager.getInstance().getContactIdsByGroup(groupId);
			if(groupContactIds.length == 0)
			{
				contactContainer.setVisibility(View.GONE);
				noContactPrompt.setVisibility(View.VISIBLE);
			}
			else
			{
				Cursor c = AccountManager.getInstance().queryPinyinMatches(groupContactIds, null);
				groupContactView = new ContactListLayout(this, c);
				groupContactView.setCallback(this);
				contactContainer.addView(groupContactView);
				backgroundLayout.setBackgroundColor(getResources().getColor(R.color.custom_merge_backgroud));
			}
		}
	}

	@Override
	public final void onPageBack(Class activityClass, Bundle params)
	{
		super.onPageBack(activityClass, params);
	}

	@Override
	public final void onSelectionChanged() {
		// Called back by whichever list has this activity as its callback; in MODE_MANAGE nothing
		// is updated.
		if(mode == MODE_ADD)
		{
			updateSelectText(addContactView.getSelectedCount());
		}
		else if(mode == MODE_DELETE)
		{
			updateSelectText(groupContactView.getSelectedCount());
		}		
	}


	@Override
	public void onClick(View v) {
		ContactListLayout layout;
		switch (v.getId()) {
		
		case R.id.btnSelectAll:
			// layout is null in MODE_MANAGE, where the bottom buttons are hidden. The branch is
			// chosen from the button's current label, and updateSelectText then re-derives both
			// labels from the real selected count.
			layout = mode==MODE_ADD ? addContactView : mode == MODE_DELETE ? groupContactView : null;
			
			if(selectAllButton.getText().equals(getString(R.string.select_all)))
			{
				//选择所有
				layout.selectAll();

				selectAllButton.setText(R.string.select_none);
				
				updateSelectText(layout.getSelectedCount());
			}
			else
			{
				layout.deselectAll();

				selectAllButton.setText(R.string.select_all);
				updateSelectText(layout.getSelectedCount());
			}
			break;
		case R.id.btnSelectInverse:
			layout = mode==MODE_ADD ? addContactView : mode == MODE_DELETE ? groupContactView : null;
			layout.invertSelection();
			
			updateSelectText(layout.getSelectedCount());
			break;
		case R.id.btnSearchContact:
			// The search button toggles. With the title hidden it closes the box. Otherwise it
			// hides the titles, shows and focuses the box, and posts ShowKeyboardRunnable to run
			// 500 ms later.
			if(titleText.getVisibility() == View.GONE)
			{
				hideSearchBox();
			}
			else
			{
				titleText.setVisibility(View.GONE);
				titleText1.setVisibility(View.GONE);
				
				searchEditText.setVisibility(View.VISIBLE);
				searchButton.setBackgroundResource(R.drawable.topbar_btn_over);
				searchEditText.requestFocus();
				
				new Handler().postDelayed(new ShowKeyboardRunnable(this), 500);
			}
			break;
		case R.id.btnAddContactToGroup:
		case R.id.groupAddImageView:
			enterAddContactMode();
			break;
		case R.id.addContactLink:
			enterAddContactMode();
			break;
		case R.id.btnAddOrDelete:
			
			// totalCount fills the x% of the confirmation text, e.g. 2 selected puts 2 in the
			// message. Removal starts only from the dialog's positive button, handled by
			// GroupUpdateStartListener.
			if(mode == MODE_DELETE)
			{
				totalCount = groupContactView.getSelectedCount();
				if(totalCount == 0)
				{
					Toast.makeText(this, R.string.please_select_delete_contact, Toast.LENGTH_SHORT).show();				
					return;
				}
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.delete);
				String message = getString(R.string.sure_remove_contacts_from_group).replace("x%", ""+totalCount);
				dialog.setMessage(message);
				dialog.setCancelable(true);
				dialog.setPositiveButton(getString(R.string.sure), new GroupUpdateStartListener(this));
				dialog.setNegativeButton(getString(R.string.cancel), new GroupManagerDismissListener(this));
				dialog.create().show();
			}
			else if(mode == MODE_ADD)
			{
				totalCount = addContactView.getSelectedCount();
				if(totalCount == 0)
				{
					Toast.makeText(this, R.string.please_select_add_contact, Toast.LENGTH_SHORT).show();				
					return;
				}
				
				// The progress dialog is shown and the listener registered before the request
				// starts, so the listener receives the request's updates. pendingTaskId keeps the
				// request's task id.
				long[] ids = addContactView.getSelectedIds();
				
				createProgressDialog().show();							
				
				AccountManager.getInstance().addListener(operationListener);
				pendingTaskId = AccountManager.getInstance().requestAddToGroup(ids, groupId);

			}
			
			break;
			

		case R.id.btnSure:
			// Handles the rename dialog's buttons. This local groupName shadows the field, which
			// keeps the old name. A blank or all-space name only shows a toast and leaves the
			// dialog open.
			String groupName = groupNameEdit.getText().toString();
			if(groupName.trim().length() == 0)
			{
				//group name should not be empty
				Toast.makeText(this, R.string.please_input_group_name, Toast.LENGTH_SHORT).show();
			}
			else
			{
				boolean t = AccountManager.getInstance().renameGroup(groupId, groupName);
				
				// On success the group id is handed back to the previous page before this one is
				// popped. A caller such as GroupManagerActivity uses that id in onPageBack to
				// refresh the group's title and count.
				if(t)
				{
					renameDialog.dismiss();
					
					Bundle bundle = new Bundle();
					bundle.putLong("contactGroupId", groupId);
					ActivityStack.getInstance().returnResult(bundle);
					ActivityStack.getInstance().popActivity();
				}
				else
				{
					renameDialog.dismiss();
					Toast.makeText(this, R.string.rename_group_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btnCancel:
			renameDialog.dismiss();
			break;
		default:
			break;

		}	
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.group_contacts_manager_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Back from add mode releases addContactView and sets it to null, so a list still here
		// means the page closed in add mode.
		if(groupContactView != null)
		{
			groupContactView.release();
		}
		if(addContactView != null)
		{
			addContactView.release();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent rootEvent) {
		// Back steps out of delete or add mode and consumes the key; in MODE_MANAGE it falls
		// through to the default handling.
		if (rootEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& rootEvent.getAction() == KeyEvent.ACTION_DOWN) {
			if(mode == MODE_DELETE)
			{
				mode = MODE_MANAGE;

				bottomButtons.setVisibility(View.GONE);
				// In delete mode the member list stays in the container, so only multi-select is
				// turned off.
				groupContactView.setMultiSelectMode(false);
				return true;
			}
			else if(mode == MODE_ADD)
			{
				mode = MODE_MANAGE;
				if(titleText.getVisibility() == View.GONE)
				{
					hideSearchBox();
				}
				titleText.setText(groupName);
				titleText1.setText(groupName);
				topbarLine.setVisibility(View.VISIBLE);
				addButton.setVisibility(View.VISIBLE);
				bottomButtons.setVisibility(View.GONE);
				
				// The add list is removed and released. Then the member list set aside by
				// enterAddContactMode is re-added, or, for an empty group, the empty prompt and
				// bg_main are restored.
				contactContainer.removeView(addContactView);
				addContactView.release();
				addContactView = null;
				
				if(groupContactView == null)
				{
					contactContainer.setVisibility(View.GONE);
					noContactPrompt.setVisibility(View.VISIBLE);
					backgroundLayout.setBackgroundResource(R.drawable.bg_main);
				}
				else
				{
					contactContainer.addView(groupContactView);
				}
				
				return true;
			}
		}
		else if (rootEvent.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& rootEvent.getAction() == KeyEvent.ACTION_DOWN) {
			// The menu key is swallowed while selecting, so delete or rename cannot start from add
			// or delete mode.
			if (mode != MODE_MANAGE)
				return true;
		}

		return super.onKeyDown(keyCode, rootEvent);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case R.id.MENU_DELETE_CONTACT:
			
			// Delete mode needs a member list; an empty or missing group only gets a toast.
			if(groupContactView == null)
			{
				Toast.makeText(this, R.string.no_contact_can_be_deleted, Toast.LENGTH_SHORT).show();
				break;
			}
			
			mode = MODE_DELETE;
			
			bottomButtons.setVisibility(View.VISIBLE);
			selectAllButton.setText(R.string.select_all);
			addOrDeleteButton.setText(R.string.delete);
			
			groupContactView.setMultiSelectMode(true);
			
			
			break;
		case R.id.MENU_RENAME_GROUP:
			
			// The rename dialog is built once, with this activity handling btnSure and btnCancel,
			// then reused with its text cleared. In both cases ShowRenameKeyboardRunnable is
			// posted 200 ms later.
			if(renameDialog == null)
			{
				View v = getLayoutInflater().inflate(R.layout.group_name_dialog, null);
				groupNameEdit = (EditText)v.findViewById(R.id.groupNewName);
				Button btnSure = (Button)v.findViewById(R.id.btnSure);
				btnSure.setOnClickListener(this);
				Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(this);
				
				renameDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.rename_group)
				.setView(v)
				.create();
				renameDialog.show();
			}
			else
			{
				groupNameEdit.setText("");
				renameDialog.show();
			}
			new Handler().postDelayed(new ShowRenameKeyboardRunnable(this), 200);
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
