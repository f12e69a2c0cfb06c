/*
 * Lists the saved sync history and lets the user either open one entry's details or pick entries
 * for batch deletion. refreshList wraps each ContactEntry from AccountManager's history in a map
 * that holds the entry under "item" and a 0/1 selection flag under "check", and the list adapter
 * is built over that shared items list. The top-bar delete button enters select mode and slides in
 * a footer with select-all, invert and batch-delete buttons; back leaves select mode.
 * selectedCount tracks how many maps have check set to 1 and feeds the "delete (n)" label, so
 * every handler that flips flags also adjusts it.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.PinyinListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends BaseActivity implements OnClickListener,OnItemClickListener
{
	private ListView listView;
	
	PinyinListAdapter adapter;
	
	LinearLayout footer;
	ImageButton deleteButton;
	/**
	 * Maps built by refreshList, in history order; onItemClick uses the list position directly as
	 * an index into it.
	 */
	List items;	
	/**
	 * True from the top-bar delete tap until back is pressed; it decides whether a row tap toggles
	 * its check or opens the details page.
	 */
	boolean selectMode;
	int selectedCount;
	/**
	 * Rebuilds items from the current history and installs a fresh adapter. When the history is
	 * null or empty, items is left as it was; on the first call that means items stays null, no
	 * adapter is set and the list shows its empty view.
	 */
	void refreshList()
	{
		 ContactEntry[] lists=AccountManager.getInstance().getSyncHistory();
		 if(lists!=null&&lists.length>0)
		 {
			 if(items==null)items=new ArrayList();
			 // Clearing reuses the same list object that the previous adapter was given.
			 items.clear();
			 
			 for(int i=0;i<lists.length;i++)
			 {
				 ContactEntry item=lists[i];
				 Map map=new HashMap();
				 map.put("item",item); 
				 // Every entry starts unchecked; 0 and 1 are the only flag values the handlers
				 // ever write.
				 map.put("check",0);
				 items.add(map);
			 }
		 }
		 
		 if(items!=null)			 
		 {
			 // HistoryAdapter gets the activity, this listener and the shared items list, so flag
			 // changes made here appear on the next notifyDataSetChanged.
			 HistoryAdapter listAdapter=new HistoryAdapter(HistoryActivity.this,this,items);
			 adapter=new PinyinListAdapter(listAdapter,R.layout.history_list_item);
			 listView.setAdapter(adapter);   	
		 }
		
	}
	
	@Override
	public final void onCreatePage()
	{
		super.onCreatePage();
		setContentView(R.layout.history);
		deleteButton=(ImageButton)this.findViewById(R.id.topbar_delete);
		deleteButton.setOnClickListener(this);
		
		footer=(LinearLayout)this.findViewById(R.id.footbtns);
		Button bt=(Button)footer.findViewById(R.id.btnSelectAll);
		bt.setOnClickListener(this);
		bt=(Button)footer.findViewById(R.id.btnSelectInverse);
		bt.setOnClickListener(this);	
		bt=(Button)footer.findViewById(R.id.btnBatchDelete);
		bt.setOnClickListener(this);
		
		
		
        listView=(ListView)this.findViewById(R.id.listview);     
        TextView emptyView = new TextView(HistoryActivity.this);  
        emptyView.setGravity(Gravity.CENTER); 
        emptyView.setTextSize(22);
        emptyView.setTextColor(Color.GRAY);
        emptyView.setText("(空)");  
        // The empty-state text is added over the whole content area, and setEmptyView lets the
        // list switch between it and the rows based on the adapter count.
        this.addContentView(emptyView, new LinearLayout.LayoutParams(
	    ViewGroup.LayoutParams.MATCH_PARENT,
	    ViewGroup.LayoutParams.MATCH_PARENT));  
        listView.setEmptyView(emptyView); 		
        
        refreshList();        
        
        listView.setOnItemClickListener(this);
        
        // With nothing to delete the delete button is hidden, which also keeps onClick from
        // iterating a null items list.
        if(items==null||items.size()<=0)
        {
        	deleteButton.setVisibility(View.GONE);
        }
        selectMode = false;
        selectedCount = 0;
	}
	/**
	 * Back first closes select mode if the footer is showing, and only a second back leaves the
	 * page. Flags are not cleared here; they are reset when select mode is entered again.
	 */
	public void onBackPressed()
	{
		if(footer.getVisibility() == View.VISIBLE)
		{
			selectMode = false;
			Animation anim = AnimationUtils.loadAnimation(HistoryActivity.this,R.anim.footdisappear);
			footer.startAnimation(anim);
			footer.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			deleteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			super.onBackPressed();
		}
	}
	

	public void onClick(View v) {
		switch(v.getId())
		{
		// Entering select mode resets every flag and the count to 0, so picks from an earlier
		// session never carry over. The footer then animates in showing delete (0).
		case R.id.topbar_delete:
			v.setVisibility(View.GONE);
			selectMode = true;
			Map map;
			for(Object obj : items)
			{
				map = (Map)obj;
				if(((Integer)map.get("check")).intValue() == 1)
				{
					map.put("check", 0);
				}
			}
			selectedCount = 0;
			adapter.notifyDataSetChanged();
			Button bt2 = (Button)footer.findViewById(R.id.btnBatchDelete);
			bt2.setText(getResources().getText(R.string.delete) + "(" + selectedCount + ")");
			Animation anim = AnimationUtils.loadAnimation(HistoryActivity.this,R.anim.footappear);
			footer.startAnimation(anim);
			footer.setVisibility(View.VISIBLE);
			break;
		case R.id.btnSelectAll:
			bt2 = (Button)footer.findViewById(R.id.btnSelectAll);
			String btnSelectAllContent = (String)bt2.getText();
			Resources resource = getResources();
			// The button toggles by its current label. If it reads select-all, every item is
			// checked and the label becomes select-none; otherwise every item is unchecked and the
			// label turns back.
			if(btnSelectAllContent.equals(resource.getString(R.string.select_all)))
			{
				for(Object obj : items)
				{
					map = (Map)obj;
					if(((Integer)map.get("check")).intValue() == 0)
					{
						map.put("check", 1);
					}
				}
				selectedCount = items.size();
				bt2 = (Button)footer.findViewById(R.id.btnBatchDelete);
				bt2.setText(getResources().getText(R.string.delete) + "(" + selectedCount + ")");
				bt2 = (Button)footer.findViewById(R.id.btnSelectAll);
				bt2.setText(R.string.select_none);
			}
			else
			{
				for(Object obj : items)
				{
					map = (Map)obj;
					if(((Integer)map.get("check")).intValue() == 1)
					{
						map.put("check", 0);
					}
				}
				selectedCount = 0;
				bt2 = (Button)footer.findViewById(R.id.btnBatchDelete);
				bt2.setText(getResources().getText(R.string.delete) + "(" + selectedCount + ")");
				bt2 = (Button)footer.findViewById(R.id.btnSelectAll);
				bt2.setText(R.string.select_all);
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.btnSelectInverse:

			for(Object obj : items)
			{
				map = (Map)obj;
				if(((Integer)map.get("check")).intValue() == 0)
				{
					map.put("check", 1);
				}
				else
				{
					map.put("check", 0);
				}
			}
			// Inverting flips every flag, so the new count is the complement: for example, 5 items
			// with 2 checked gives 3. The select-all label changes only at the extremes 0 and all;
			// in between it keeps its previous text.
			selectedCount = items.size() - selectedCount;
			bt2 = (Button)footer.findViewById(R.id.btnBatchDelete);
			bt2.setText(getResources().getText(R.string.delete) + "(" + selectedCount + ")");
            if(selectedCount <= 0)
            {
            	bt2 = (Button)footer.findViewById(R.id.btnSelectAll);
    			bt2.setText(this.getResources().getText(R.string.select_all));
            }
            else if(selectedCount == items.size())
            {
            	bt2 = (Button)footer.findViewById(R.id.btnSelectAll);
    			bt2.setText(this.getResources().getText(R.string.select_none));
            }
			adapter.notifyDataSetChanged();
			break;
		case R.id.btnBatchDelete:
			// Deletion runs only after confirmation. HistoryDeleteClickListener gets the activity
			// to act on, and the negative button with a null listener just dismisses the dialog.
			new AlertDialog.Builder(this)
			.setTitle(R.string.delete)
			.setMessage(R.string.delhistorytip)
			.setPositiveButton(R.string.sure, new HistoryDeleteClickListener(this))
			.setNegativeButton(R.string.cancel, null)
			.show();				
			break;
		default:
			break;
		}
	}
	/**
	 * In select mode a tap flips that row's flag and moves the count by one. The row view's tag is
	 * cast to HistoryAdapter and its checkBox image is swapped at once, so no full redraw is
	 * needed. The select-all label flips when all or none are checked.
	 */
	public void onItemClick(AdapterView parent, View v, int position,
			long id) {
		if(selectMode == true)
		{
			Map map = (Map)items.get(position);
			if(((Integer)map.get("check")).intValue() == 0)
			{
				map.put("check", 1);
				((HistoryAdapter)v.getTag()).checkBox.setImageDrawable(this.getResources().getDrawable(R.drawable.checkbox_selected));
				selectedCount++;
			}
			else
			{
				map.put("check", 0);
				((HistoryAdapter)v.getTag()).checkBox.setImageDrawable(this.getResources().getDrawable(R.drawable.checkbox_unselected));
				selectedCount--;
			}
			Button bt2 = (Button)footer.findViewById(R.id.btnBatchDelete);
			bt2.setText(getResources().getText(R.string.delete) + "(" + selectedCount + ")");
            if(selectedCount == items.size())
            {
            	bt2 = (Button)footer.findViewById(R.id.btnSelectAll);
    			bt2.setText(this.getResources().getText(R.string.select_none));
            }
            else if(selectedCount <= 0)
            {
            	bt2 = (Button)footer.findViewById(R.id.btnSelectAll);
    			bt2.setText(this.getResources().getText(R.string.select_all));
            }
		}
		else
		{
			Map map = (Map)items.get(position);
            Bundle bundle = new Bundle();
            // The ContactEntry is passed under "item", the key HistoryDetailActivity reads back,
            // and it must be Serializable for this cast.
            bundle.putSerializable("item",(Serializable)map.get("item"));	
            ActivityIntentParams intent_params=new ActivityIntentParams(false,Intent.FLAG_ACTIVITY_NEW_TASK,bundle);			
			
			ActivityStack.getInstance().startActivityWithOptions(HistoryDetailActivity.class, intent_params);
		}
	}

}
