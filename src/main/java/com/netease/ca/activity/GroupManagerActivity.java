/*
 * Lists the current account's contact groups and lets the user create groups or batch-delete them.
 * refreshGroupList rebuilds groupListLayout from AccountManager, keeping one GroupItemHolder per
 * group in groupList, with its index as item id and a divider image between rows. The delete
 * button switches mode to MODE_DELETE, which shows checkboxes and the bottom select and delete
 * buttons. selectedCount is kept by hand and turned into button labels by updateSelectText.
 * Creating a group appends a row and opens GroupContactsManagerActivity for it, and onPageBack
 * uses the contactGroupId that page returns to update one row or rebuild the list.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.data.model.ContactGroup;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.LoadingDialog;

import java.util.Vector;

public class GroupManagerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * mode is MODE_DELETE while checkboxes show and MODE_DELETE - 1 otherwise; no other value is
	 * assigned here.
	 */
	private static final int MODE_DELETE = 1002;
	
	private LinearLayout groupListLayout;
	private ImageButton addButton;
	private ImageButton deleteButton;
	
	/**
	 * Holders in display order; holder i has item id i.
	 */
	Vector<GroupItemHolder> groupList;
	
	TextView promptText;
	private Button selectAllButton;
	private Button selectInverseButton;
	private Button batchDeleteButton;
	private AlertDialog createDialog;
	EditText groupNameEdit;
	View topbarMenus;
	View bottomButtons;
	private View.OnClickListener itemClickListener = new GroupItemClickListener(this);
	
	LoadingDialog progressDialog;
	
	/**
	 * Number of checked rows; the select handlers set it directly rather than counting checkboxes.
	 */
	int selectedCount;
	int mode;

	/**
	 * The select-all label changes only at zero (back to select all) and when every row is
	 * selected (select none); other counts leave it as it was. For example, 2 of 5 selected labels
	 * the delete button with (2).
	 */
	final void updateSelectText(int selectedCount) {
		if (selectedCount == 0) {
			this.selectAllButton.setText(R.string.select_all);
			batchDeleteButton.setText(R.string.delete_contact_group);
		} else {
			if (selectedCount == groupList.size())
			{
				this.selectAllButton.setText(R.string.select_none);
			}
			batchDeleteButton.setText(getString(R.string.delete_contact_group) +"("+selectedCount+")");
		}
	}
	
	/**
	 * Clears both the row views and groupList before reloading, so no holder from an earlier load
	 * survives. With n groups the layout gets n rows and n-1 dividers, e.g. 3 groups give 5
	 * children. With none, the list is hidden and the prompt shows no_group.
	 */
	final void refreshGroupList()
	{
        groupListLayout.removeAllViews();
        
        ContactGroup[] groups = AccountManager.getInstance().getGroups(AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
		groupList.removeAllElements();
		if(groups.length == 0)
		{
			promptText.setVisibility(View.VISIBLE);
			groupListLayout.setVisibility(View.GONE);
			promptText.setText(R.string.no_group);
		}
		else
		{
			promptText.setVisibility(View.GONE);
			groupListLayout.setVisibility(View.VISIBLE);
			LayoutInflater inflater = getLayoutInflater();
			
			GroupItemHolder holder;
			
			for(int i = 0; i < groups.length; i++)
			{
				holder = new GroupItemHolder(this, groups[i], inflater, this);
				groupList.add(holder);
				holder.setItemId(i);
				holder.setItemClickListener(itemClickListener);
				
				groupListLayout.addView(holder.itemView);
				if(i != groups.length - 1)
				{
					ImageView imageView = new ImageView(this);
					imageView.setImageResource(R.drawable.group_bg_line);
					imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					groupListLayout.addView(imageView);
					
				}				
			}
		}
	}
    
	SyncListener deleteListener = new GroupManagerResultListener(this);
	SyncListener reloadListener = new GroupReloadListener(this);
	
	@Override
	public final void onCreatePage()
	{
		super.onCreatePage();
		
		setContentView(R.layout.contact_group_manager);

		// MODE_DELETE - 1 is the normal, non-deleting mode.
		mode = MODE_DELETE - 1;

		promptText = (TextView) findViewById(R.id.contactGroupPrompt);
        groupListLayout = (LinearLayout) findViewById(R.id.contactGroupList);
        
        topbarMenus = findViewById(R.id.topbarMenus);
        bottomButtons = findViewById(R.id.groupBottomBtns);
        bottomButtons.setVisibility(View.GONE);
		addButton = (ImageButton)findViewById(R.id.btnAddGroup);
		addButton.setOnClickListener(this);
		deleteButton = (ImageButton)findViewById(R.id.btnDeleteGroup);
		deleteButton.setOnClickListener(this);
		selectAllButton = (Button) findViewById(R.id.btnSelectAll);
		selectAllButton.setOnClickListener(this);
		selectInverseButton = (Button) findViewById(R.id.btnSelectInverse);
		selectInverseButton.setOnClickListener(this);
		batchDeleteButton = (Button) findViewById(R.id.btnBatchDeleteGroup);
		batchDeleteButton.setOnClickListener(this);
		
		groupList = new Vector<GroupItemHolder>();
		
		// When contacts have changed, the flag is cleared and GroupReloadTask loads the list 200
		// ms later instead of now; otherwise the list is built at once.
		if(AccountManager.getInstance().hasContactsChanged())
		{
			AccountManager.getInstance().resetContactsChanged();
			new Handler().postDelayed(new GroupReloadTask(this), 200);
		}
		else
		{
			refreshGroupList();
		}
	}

	/**
	 * A non-negative contactGroupId refreshes only the matching row's title and member count from
	 * AccountManager, and no match leaves the list unchanged. A negative id rebuilds the whole
	 * list. A missing key reads as 0 and takes the per-row path.
	 */
	@Override
	public final void onPageBack(Class activityClass, Bundle params)
	{
		// 设置modify view为activity处理过的数据
		long id = params.getLong("contactGroupId");
		if(id >= 0)
		{
			GroupItemHolder holder;
			for(int i = 0; i < groupList.size(); i++)
			{
				holder = groupList.get(i);
				if(holder.group.id == id)
				{
					holder.group.title = AccountManager.getInstance().getGroupTitle(holder.group.id);
					holder.nameView.setText(holder.group.title);
					
					int count = AccountManager.getInstance().countContactsInGroup(holder.group.id);
					holder.countView.setText("("+count+")");
					break;
				}
			}
		}
		else
		{
			refreshGroupList();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnSelectAll:
			// 全选
			if (selectAllButton.getText().equals(getString(R.string.select_all))) {
				// 选择所有
				GroupItemHolder cl;
				for (int i = 0; i < groupList.size(); i++) {
					cl = (GroupItemHolder) groupList.elementAt(i);
					if (!cl.checked) {
						cl.setChecked(true);
					}
				}
				selectedCount = groupList.size();
				updateSelectText(selectedCount);

				this.selectAllButton.setText(R.string.select_none);
			}
			else {
				GroupItemHolder cl;
				for (int i = 0; i < groupList.size(); i++) {
					cl = (GroupItemHolder) groupList.elementAt(i);
					if (cl.checked) {
						cl.setChecked(false);
					}
				}
				selectedCount = 0;
				updateSelectText(selectedCount);

				this.selectAllButton.setText(R.string.select_all);
			}
			break;
		case R.id.btnSelectInverse:
			// 反选
			GroupItemHolder cl;
			for (int i = 0; i < groupList.size(); i++) {
				cl = (GroupItemHolder) groupList.elementAt(i);
				cl.setChecked(!cl.checked);
			}
			// Inverting maps k checked rows to size - k, e.g. 2 of 5 becomes 3. This relies on
			// selectedCount matching the checked rows.
			selectedCount = groupList.size() - selectedCount;
			updateSelectText(selectedCount);

			break;
			
		case R.id.btnAddGroup:
			// The create dialog is built once, with this activity handling its btnSure and
			// btnCancel, and reused with its text cleared. ShowCreateDialogKeyboardRunnable runs
			// 200 ms after either path.
			if(createDialog == null)
			{
				View v2 = getLayoutInflater().inflate(R.layout.group_name_dialog, null);
				groupNameEdit = (EditText)v2.findViewById(R.id.groupNewName);
				Button btnSure = (Button)v2.findViewById(R.id.btnSure);
				btnSure.setOnClickListener(this);
				Button btnCancel = (Button)v2.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(this);
				
				createDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.create_new_contact_group)
				.setView(v2)
				.create();
				createDialog.show();
			}
			else
			{
				groupNameEdit.setText("");
				createDialog.show();
			}	
			new Handler().postDelayed(new ShowCreateDialogKeyboardRunnable(this), 200);
			break;
		case R.id.btnDeleteGroup:

			// Delete mode needs at least one group. Entering it resets selectedCount to 0 and
			// shows every row's checkbox and the prompt. It hides the top bar with INVISIBLE,
			// which keeps its space.
			if(groupList.size() == 0)
			{
				Toast.makeText(this, R.string.please_add_contact_group, Toast.LENGTH_SHORT).show();
				return;
			}
			
			selectedCount = 0;
			mode = MODE_DELETE;
			GroupItemHolder holder;
			for (int i = 0; i < groupList.size(); i++) {
				holder = (GroupItemHolder) groupList.elementAt(i);
				holder.setCheckBoxVisible(true);
			}
			promptText.setVisibility(View.VISIBLE);
			promptText.setText(R.string.contact_group_prompt);
			
			topbarMenus.setVisibility(View.INVISIBLE);
			
			bottomButtons.setVisibility(View.VISIBLE);
			selectAllButton.setText(R.string.select_all);
			batchDeleteButton.setText(R.string.delete_contact_group);
			break;
		case R.id.btnBatchDeleteGroup:
			
			// Deletion starts only from the confirmation's positive button, handled by
			// GroupDeleteClickListener.
			if(selectedCount == 0)
			{
				Toast.makeText(this, R.string.please_select_delete_contact_group, Toast.LENGTH_SHORT).show();
				return;
			}
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.delete);
			dialog.setMessage(getString(R.string.sure_remove_contacts_group));
			dialog.setCancelable(true);
			dialog.setPositiveButton(getString(R.string.sure), new GroupDeleteClickListener(this));
			dialog.setNegativeButton(getString(R.string.cancel), new GroupCancelClickListener(this));
			dialog.create().show();
			
			break;
		case R.id.btnSure:
			// A blank name only shows a toast; createGroup returns an id, and only a positive id
			// counts as success.
			String groupName = groupNameEdit.getText().toString();
			if(groupName.trim().length() == 0)
			{
				//group name should not be empty
				Toast.makeText(this, R.string.please_input_group_name, Toast.LENGTH_SHORT).show();
			}
			else
			{
				long id = AccountManager.getInstance().createGroup(groupName, AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
				if(id > 0)
				{
					createDialog.dismiss();
					
					ContactGroup g = new ContactGroup();
					g.id = id;
					g.title = groupName;
					
		            // The new row is appended without a reload. A divider goes before it only when
		            // rows already exist, so dividers stay between rows. Its item id is its index
		            // at the end of groupList.
		            if(groupList.size() == 0)
		            {
						promptText.setVisibility(View.GONE);
						groupListLayout.setVisibility(View.VISIBLE);		            	
		            }
		            else
		            {
						ImageView imageView = new ImageView(this);
						imageView.setImageResource(R.drawable.group_bg_line);
						imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						groupListLayout.addView(imageView);		            	
		            }
					LayoutInflater inflater = getLayoutInflater();
					GroupItemHolder holder2 = new GroupItemHolder(GroupManagerActivity.this, g, inflater, GroupManagerActivity.this);
					groupList.add(holder2);
					holder2.setItemId(groupList.size() - 1);
					holder2.setItemClickListener(itemClickListener);
					
					groupListLayout.addView(holder2.itemView);
					
					
					// Opens the member page for the new group with the same extra keys
					// GroupContactsManagerActivity reads in onCreatePage.
					Bundle bundle = new Bundle();
					bundle.putLong("contactGroupId", id);
					bundle.putString("contactGroupName", groupName);
					ActivityIntentParams aIntParams = new ActivityIntentParams(false, Intent.FLAG_ACTIVITY_NEW_TASK, bundle);
					ActivityStack.getInstance().startActivityWithOptions(GroupContactsManagerActivity.class, aIntParams);
				}
				else
				{
					// On failure the dialog is dismissed and the rename_group_fail message is
					// shown.
					createDialog.dismiss();
					Toast.makeText(this, R.string.rename_group_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.btnCancel:
			createDialog.dismiss();
			break;
		}	
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent rootEvent) {
		if (rootEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& rootEvent.getAction() == KeyEvent.ACTION_DOWN) {
			// Back in delete mode unchecks and hides every checkbox and restores the normal
			// layout, consuming the key. selectedCount is left as is and reset when delete mode is
			// entered again.
			if(mode == MODE_DELETE)
			{
				mode = MODE_DELETE - 1;
				GroupItemHolder holder;
				for (int i = 0; i < groupList.size(); i++) {
					holder = (GroupItemHolder) groupList.elementAt(i);
					holder.setChecked(false);
					holder.setCheckBoxVisible(false);
				}				
				promptText.setVisibility(View.GONE);
				
				topbarMenus.setVisibility(View.VISIBLE);
				
				bottomButtons.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, rootEvent);
	}

}
