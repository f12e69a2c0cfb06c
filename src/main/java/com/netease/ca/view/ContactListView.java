/*
 * Shows the full contact list with letter headers, an index strip and a floating letter popup, and
 * keeps the selection state. initView turns each cursor row into an item map holding contactId,
 * contactMultiSelect and selected, indexes those maps by id in idToItem, and gives the list to
 * ContactAdapter wrapped in PinyinListAdapter. An AlphabetIndexer over the first_letter column
 * drives the row headers, index-strip jumps and the popup. The popup is added as a separate window
 * while scrolling or touching the strip. selectedCount is kept by hand beside the selected flags.
 */
package com.netease.ca.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ca.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContactListView extends LinearLayout implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, ContactCheckListener, SectionListener {
	/**
	 * Indexed by section number in the same order as the indexer's alphabet, so 0 is "#" and 1 is
	 * "A".
	 */
	private static final String[] sectionLabels = { "#", "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/** 联系人数据游标 */
	Cursor cursor;
	private ListView listView;
	private ContactAdapter dataAdapter;
	private PinyinListAdapter adapter;
	private long[] contactIds;
	private int selectedCount;
	/** 从联系人id到联系人数据的映射 */
	private HashMap idToItem;
	private ContactSelectionListener callback;
	AlphabetIndexer indexer;
	private WindowManager windowManager;
	/** 字母指示的弹出框 */
	TextView popupView;
	boolean popupShown;
	private boolean popupAdded;
	/**
	 * Cleared before a programmatic setSelection so the next onScroll call is skipped once.
	 */
	private boolean handleScroll = true;
	/** 延迟隐藏弹出框的任务 */
	private HidePopupTask hidePopupTask = new HidePopupTask(this);
	private Handler handler = new Handler();
	/**
	 * Last letter put in the popup; onScroll refreshes the popup only when the section differs.
	 */
	private char lastSection = 0;

	public ContactListView(Context context, Cursor cursor) {
		super(context);
		this.cursor = cursor;
		initView();
	}

	/** 隐藏字母弹出框 */
	static void hideLetterPopup(ContactListView listView) {
		if (listView.popupShown) {
			listView.popupShown = false;
			listView.popupView.setVisibility(View.INVISIBLE);
		}
	}

	private void initView() {
		indexer = new AlphabetIndexer(cursor, cursor
				.getColumnIndex("first_letter"), "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout listViewLayout = (RelativeLayout) inflater.inflate(
				R.layout.contact_list_view, null);
        listView = (ListView) listViewLayout.findViewById(R.id.contactList);

		contactIds = new long[cursor.getCount()];
		idToItem = new HashMap();
		List items = new ArrayList();

		int i;
		HashMap item;
		long contactId;
		// The loop starts at the cursor's current row, so the cursor must already be on its first
		// row; moveToFirst afterwards rewinds it for bindView.
		for (i = 0; !cursor.isAfterLast(); i++) {
			item = new HashMap();
			contactId = cursor.getLong(cursor
					.getColumnIndex("raw_contact_id"));
			item.put("contactId", contactId);
			contactIds[i] = contactId;
			item.put("contactMultiSelect", false);
			item.put("selected", false);
			// idToItem holds the same map objects as items, so a change made through either is
			// seen by the adapter.
			idToItem.put(contactId, item);
			items.add(item);
			cursor.moveToNext();
		}
		cursor.moveToFirst();

		// 设置数据适配器
		dataAdapter = new ContactAdapter(this, getContext(), items);
		adapter = new PinyinListAdapter(dataAdapter,
				R.layout.contact_pinyin_list_item);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
        listView.setAdapter(adapter);

		LetterIndexView indexView = (LetterIndexView) listViewLayout
				.findViewById(R.id.letterIndexView);
		indexView.setListener(this);

		addView(listViewLayout);
	}

	private void showPopup() {
		// windowManager and popupView are created once; hidePopup and release only detach the
		// popup, and a later call re-adds the same view.
		if (!popupAdded) {
			if (windowManager == null) {
				windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				popupView = (TextView) inflater.inflate(R.layout.list_position, null);
				// 默认先不显示弹出框
				popupView.setVisibility(View.INVISIBLE);
			}

			popupAdded = true;
			// 创建弹出框的布局参数
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			// FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and keys pass to the list
			// under the popup window.
			windowManager.addView(popupView, layoutParams);
		}
	}

	@Override
	public final void scrollToSection(int selectedIndex) {
		if (indexer != null) {
			// For an empty section the indexer returns the next section's start, so the check
			// skips letters with no contacts. With no "B" names, touching B yields the first "C"
			// row, whose section 3 differs from 2.
			int position = indexer.getPositionForSection(selectedIndex);
			try {
				if (selectedIndex == indexer.getSectionForPosition(position)) {
					showPopup();
					if (popupAdded) {
						char section = sectionLabels[selectedIndex].charAt(0);
						lastSection = section;
						if (!popupShown) {
							popupShown = true;
							popupView.setVisibility(View.VISIBLE);
						}
						popupView.setText(Character.valueOf(section).toString());
						// Removing before reposting restarts hidePopupTask's 1500 ms delay on each
						// touch.
						handler.removeCallbacks(hidePopupTask);
						handler.postDelayed(hidePopupTask, 1500);
					}
					// setSelection fires onScroll; clearing handleScroll makes that call skip its
					// popup update.
					handleScroll = false;
                    listView.setSelection(position);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The id must be one read by initView, and the flag must change, because the count moves by
	 * one without checking the old value.
	 */
	@Override
	public final void setContactSelected(long contactId, boolean selected) {
		((Map) idToItem.get(contactId)).put("selected", selected);
		if (selected)
			selectedCount++;
		else
			selectedCount--;
	}

	public final void setCallback(ContactSelectionListener callback) {
		this.callback = callback;
	}

	public final void setMultiSelectMode(boolean multiSelectMode) {
		if (multiSelectMode) {
			// Entering clears the count and shows checkboxes. Leaving also clears the count and
			// every "selected" flag.
			selectedCount = 0;
			for (int i = 0; i < dataAdapter.items.size(); i++)
				dataAdapter.items.get(i).put("contactMultiSelect",
						true);
		} else {
			selectedCount = 0;
			for (int i = 0; i < dataAdapter.items.size(); i++) {
				Map item = dataAdapter.items.get(i);
				item.put("contactMultiSelect", false);
				item.put("selected", false);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public final long[] getContactIds() {
		return contactIds;
	}

	public final int getContactCount() {
		return contactIds == null ? 0 : contactIds.length;
	}

	public final int getSelectedCount() {
		return selectedCount;
	}

	/**
	 * The array is sized by selectedCount, so that count must equal the number of true flags; ids
	 * come out in cursor order.
	 */
	public final long[] getSelectedIds() {
		long[] selectedIds = new long[selectedCount];
		for (int i = 0, index = 0; i < dataAdapter.items.size(); i++) {
			Map item = dataAdapter.items.get(i);
			if (((Boolean) item.get("selected")).booleanValue()) {
				selectedIds[index] = ((Long) item.get("contactId"))
						.longValue();
				index++;
			}
		}
		return selectedIds;
	}

	public final void selectAll() {
		for (int i = 0; i < dataAdapter.items.size(); i++) {
			Map item = dataAdapter.items.get(i);
			if (!((Boolean) item.get("selected")).booleanValue())
				item.put("selected", true);
		}
		selectedCount = dataAdapter.items.size();
		adapter.notifyDataSetChanged();
	}

	public final void deselectAll() {
		for (int i = 0; i < dataAdapter.items.size(); i++) {
			Map item = dataAdapter.items.get(i);
			if (((Boolean) item.get("selected")).booleanValue())
				item.put("selected", false);
		}
		selectedCount = 0;
		adapter.notifyDataSetChanged();
	}

	public final void invertSelection() {
		for (int i = 0; i < dataAdapter.items.size(); i++) {
			Map item = dataAdapter.items.get(i);
			item.put("selected", !((Boolean) item.get("selected"))
					.booleanValue());
		}
		// Every flag flips, so the count becomes its complement: 10 items with 3 selected gives 7.
		selectedCount = dataAdapter.items.size() - selectedCount;
		adapter.notifyDataSetChanged();
	}

	public final void release() {
		// Clearing the indexer first stops bindView, scrollToSection and onScroll from using the
		// cursor closed next.
		indexer = null;
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		if (popupAdded) {
			windowManager.removeView(popupView);
			popupAdded = false;
		}
	}

	public final void hidePopup() {
		if (popupAdded) {
			windowManager.removeView(popupView);
			popupAdded = false;
		}
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		Map item = dataAdapter.items.get(position);
		if (((Boolean) item.get("contactMultiSelect")).booleanValue()) {
			if (((Boolean) item.get("selected")).booleanValue()) {
				item.put("selected", false);
				selectedCount--;
			} else {
				item.put("selected", true);
				selectedCount++;
			}
			adapter.notifyDataSetChanged();
		}
		// The callback is told of every click, also outside multi-select mode.
		if (callback != null)
			callback.onSelectionChanged();
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (indexer != null) {
			// Consumes the one scroll event caused by scrollToSection's setSelection.
			if (!handleScroll)
				handleScroll = true;
			else {
				showPopup();

				// 设置滚动时的弹出框
				int position = firstVisibleItem == 0 ? 0 : firstVisibleItem + 1;
				if (popupAdded) {
					char section = sectionLabels[indexer
							.getSectionForPosition(position)].charAt(0);
					if (section != lastSection) {
						lastSection = section;
						if (!popupShown) {
							popupShown = true;
							popupView.setVisibility(View.VISIBLE);
						}

						popupView.setText(Character.valueOf(section).toString());
						handler.removeCallbacks(hidePopupTask);
						handler.postDelayed(hidePopupTask, 1500);
					}
				}
			}
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
