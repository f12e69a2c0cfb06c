/*
 * Shows one sync history entry and offers to restore from it. onCreatePage reads the ContactEntry
 * that HistoryActivity put in the extras under "item". It then fills the title and the count rows
 * of the layout according to the entry's operation, hiding rows that do not apply. The restore
 * button opens a single-choice dialog of restore policies whose item, confirm and cancel listeners
 * each receive this activity. Without an entry the restore button is disabled and the layout keeps
 * its default texts.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.LoadingDialog;

public class HistoryDetailActivity extends BaseActivity implements OnClickListener{

	
	ContactEntry item;
	/**
	 * Index of the chosen restore policy; it is reset to 0 each time the dialog opens so it
	 * matches the preselected first choice.
	 */
	int recoverPolicy;
	LoadingDialog recoverDialog;	
	/**
	 * This listener is created in a field initializer, so it receives the activity before
	 * onCreatePage has filled any views.
	 */
	SyncListener syncCallback=new HistoryRestoreListener(HistoryDetailActivity.this);
	@Override
	public final void onCreatePage()
	{
		super.onCreatePage();
		// Reset on every page creation, so a missing extra leaves item null instead of keeping an
		// old entry.
		item = null;
		
		if(this.getIntent().getExtras() != null)
		{
			item = (ContactEntry)this.getIntent().getExtras().getSerializable("item");
		}
		this.setContentView(R.layout.history_detail);
		Button btnRestore = (Button)this.findViewById(R.id.history_recover);
		btnRestore.setOnClickListener(this);
		if(item != null)
		{
			TextView tv = (TextView)this.findViewById(R.id.topbar_title);
			// The same title goes to both top-bar title views.
			tv.setText(item.title);
			tv = (TextView)this.findViewById(R.id.topbar_title_2);
			tv.setText(item.title);
			// The layout branch is chosen by comparing item.operation, ignoring case, with "Merge",
			// "Download" and "Upload". item.operation must be non-null. Any other value leaves the
			// layout's default texts.
			if(item.operation.equalsIgnoreCase("Merge"))
			{
				TextView title = (TextView)this.findViewById(R.id.history_desc);
				// Merge shows all six counts, added, changed and deleted for both the phone and
				// the mail section, each formatted into its string resource.
				title.setText(getResources().getString(R.string.history_merge_desc, item.totalSync));	
				title = (TextView)this.findViewById(R.id.history_phone_add);
				title.setText(getResources().getString(R.string.history_add, item.phoneAdd));	
				title = (TextView)this.findViewById(R.id.history_phone_change);
				title.setText(getResources().getString(R.string.history_change, item.phoneUpdate));	
				title = (TextView)this.findViewById(R.id.history_phone_delete);
				title.setText(getResources().getString(R.string.history_delete, item.phoneDelete));	
				title = (TextView)this.findViewById(R.id.history_mail_add);
				title.setText(getResources().getString( R.string.history_add, item.emailAdd));	
				title = (TextView)this.findViewById(R.id.history_mail_change);
				title.setText(getResources().getString( R.string.history_change, item.emailUpdate));	
				title = (TextView)this.findViewById(R.id.history_mail_delete);
				title.setText(getResources().getString(R.string.history_delete, item.emailDelete));	
			}
			else if(item.operation.equalsIgnoreCase("Download"))
			{
				TextView title = (TextView)this.findViewById(R.id.history_desc);
				// Download keeps only the phone-added row and hides the phone changed and deleted
				// rows, their separator lines and the whole mail section.
				title.setText(getResources().getString(R.string.history_download_desc, item.totalSync));	
				title = (TextView)this.findViewById(R.id.history_phone_add);
				title.setText(getResources().getString( R.string.history_add, item.phoneAdd));	
				((ImageView)this.findViewById(R.id.history_phone_add_line)).setVisibility(View.GONE);
				title = (TextView)this.findViewById(R.id.history_phone_change);
				title.setVisibility(View.GONE);
				((ImageView)this.findViewById(R.id.history_phone_change_line)).setVisibility(View.GONE);
				title = (TextView)this.findViewById(R.id.history_phone_delete);
				title.setVisibility(View.GONE);
				title = (TextView)this.findViewById(R.id.history_mail_desc);
				title.setVisibility(View.GONE);
				LinearLayout ll = (LinearLayout)this.findViewById(R.id.history_mail_wrap);
				ll.setVisibility(View.GONE);	
			}
			else if(item.operation.equalsIgnoreCase("Upload"))
			{
				TextView title = (TextView)this.findViewById(R.id.history_desc);
				// Upload is the mirror case: the phone section is hidden and only the mail-added
				// row remains, with the mail changed and deleted rows and their separators hidden.
				title.setText(getResources().getString(R.string.history_upload_desc, item.totalSync));	
				title = (TextView)this.findViewById(R.id.history_mail_add);
				title.setText(getResources().getString(R.string.history_add,  item.emailAdd));	
				title = (TextView)this.findViewById(R.id.history_phone_desc);
				title.setVisibility(View.GONE);
				LinearLayout ll = (LinearLayout)this.findViewById(R.id.history_phone_wrap);
				ll.setVisibility(View.GONE);
				((ImageView)this.findViewById(R.id.history_mail_add_line)).setVisibility(View.GONE);
				title = (TextView)this.findViewById(R.id.history_mail_change);
				title.setVisibility(View.GONE);
				((ImageView)this.findViewById(R.id.history_mail_change_line)).setVisibility(View.GONE);
				title = (TextView)this.findViewById(R.id.history_mail_delete);
				title.setVisibility(View.GONE);
			}
		}
		else
		{
			btnRestore.setEnabled(false);
		}
	}

	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.history_recover:
			// Index 0 is both the reset value and the item initially checked by
			// setSingleChoiceItems. Confirming hands off to HistoryRestoreDialogListener and
			// cancelling to HistoryDetailClickListener, both with this activity.
			recoverPolicy = 0;
			new AlertDialog.Builder(HistoryDetailActivity.this)
			.setTitle("还原方式")
			.setSingleChoiceItems(R.array.recoverpolicy, 0, new HistoryItemSelectListener(HistoryDetailActivity.this))
			.setPositiveButton("确定", new HistoryRestoreDialogListener(HistoryDetailActivity.this))
			.setNegativeButton("取消", new HistoryDetailClickListener(HistoryDetailActivity.this))
			.show();			
			break;
		default:
			break;
		}
		
	}
	
}
