/*
 * Builds a vertical list of contacts from a cursor, followed by a divider image, and lets the user
 * select contacts from it. Each cursor row becomes a map holding the contact id and two Boolean
 * flags, "contactMultiSelect" and "selected"; these maps are the shared state that every public
 * method and the row adapters read and change. The bulk selection methods and item clicks change
 * the flags through setItemSelected, update selectedCount and then refresh listAdapter. Callers
 * must call closeCursor themselves, and the cursor must stay open until the constructor returns.
 */
package com.netease.ca.view;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.netease.ca.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 该View的功能：
 * <p/>
 * 1.	通过dividerImage创建分隔符
 * <p/>
 * 2.	通过cursor获取联系人信息，存储在contactId中，根据contactIds.length进行相关操作
 * <p/>
 * 3.	个性化设置“是否多选”、“是否被选”，并对item进行多选操作
 * <p/>
 * 4.	封装了对该View的相关操作，方法包括：“全选”、“多选模式”、“取消全选”、“反选”、closeCursor
 */
public final class ContactSelectView extends LinearLayout implements
        AdapterView.OnItemClickListener {

    Cursor cursor;
    ContactSelectionListener selectionListener;
    ContactCheckListener checkListener;
    private PinyinListAdapter listAdapter;
    private SearchResultAdapter entryAdapter;
    private int selectedCount;
    /**
     * Field initializers run after super(context), so getContext() already returns the passed
     * context here, and the image exists before createListView hides it.
     */
    private ImageView dividerImage = new ImageView(getContext());
    private long[] selectedIds;
    private long[] contactIds;

    public ContactSelectView(Context context, Cursor cursor, long[] selectedIds) {
        super(context);
        this.cursor = cursor;
        this.selectedIds = selectedIds;
        /*设置线性布局的方向，默认是horizontal，即水平方向排列子视图*/
        setOrientation(LinearLayout.VERTICAL);//vertical,垂直排序
        /*在提供的参数设定自身大小*/
        setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // This must come after cursor and selectedIds are assigned, because createListView reads
        // both.
        addView(createListView());//设置内容
        dividerImage
                .setImageResource(R.drawable.contact_list_line);//setImageResource(int resId)设置作为此视图内容的可绘制对象的资源标识符。
        dividerImage.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        addView(dividerImage);
    }

    /*设置“子联系人”是否被选中*/
    private void setItemSelected(boolean checked, int position) {
        // Changes the row map in place and notifies checkListener only; callers must update
        // selectedCount and refresh the adapter themselves.
        Map<String, Object> bind = entryAdapter.items.get(position);
        /*put()方法，将指定的值与此映射中的指定键相关联,即“map bind 关联
        selected , checked”*/
        bind.put("selected", checked);
        if (checkListener != null) {
            // The id is stored as a boxed long, so the cast to Long unboxes the value put in at
            // construction.
            checkListener.setContactSelected((Long) bind.get("contactId"),
                    checked);
        }

    }


    /*创建列表View*/
    private ListView createListView() {
        ListView listView = new ListView(getContext());
        listView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));//设定自身大小
        listView.setDivider(getResources().getDrawable(
                R.drawable.contact_list_line));

        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        // Sized by getCount(), so filling it by index assumes the loop below starts on the
        // cursor's first row.
        contactIds = new long[cursor.getCount()];
        // With no contacts the divider is hidden and the main background is shown instead.
        if (contactIds.length == 0) {
            dividerImage.setVisibility(View.GONE);
            this.setBackgroundResource(R.drawable.bg_main);
        }
        int index = 0;
        // Starts from the cursor's current position and advances one row per pass until after the
        // last row.
        while (!cursor.isAfterLast()) {
            Map<String, Object> bind = new HashMap<String, Object>();
            long contactId = cursor.getLong(cursor
                    .getColumnIndex("raw_contact_id"));  //获取contact id
            bind.put("contactId", contactId);
            contactIds[index] = contactId;
            bind.put("contactMultiSelect", false);
            bind.put("selected", false);
            if (selectedIds != null) {
                // Linear scan for a preselected id: with selectedIds {5, 9} and contactId 9, the
                // second pass sets "selected" to true and breaks.
                for (int j = 0; j < selectedIds.length; j++) {
                    if (selectedIds[j] == contactId) {
                        bind.put("selected", true);
                        break;
                    }
                }
            }
            items.add(bind);
            cursor.moveToNext();
            index++;
        }
        entryAdapter = new SearchResultAdapter(this, getContext(), items);
        listAdapter = new PinyinListAdapter(entryAdapter,
                R.layout.contact_pinyin_list_item);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(this);
        return listView;
    }

    public final void selectAll() {
        for (int i = 0; i < entryAdapter.items.size(); i++) {
            boolean isSel = (Boolean) entryAdapter.items.get(i).get("selected");
            if (!isSel) {
                setItemSelected(true, i);
            }
        }

        // The count is set to the item total whatever it was before; items that were already
        // selected are skipped above but still counted.
        selectedCount = entryAdapter.items.size();
        listAdapter.notifyDataSetChanged();
    }

    public final void setMultiSelectMode(boolean multiSelectMode) {
        if (multiSelectMode) {
            // Starting multi-select only resets the counter; any existing "selected" flags are
            // left as they are.
            selectedCount = 0;
            for (int i = 0; i < entryAdapter.items.size(); i++) {
                entryAdapter.items.get(i).put("contactMultiSelect", true);
            }
        } else {
            for (int i = 0; i < entryAdapter.items.size(); i++) {
                Map<String, Object> item = entryAdapter.items.get(i);
                item.put("contactMultiSelect", false);
                // Flags are cleared directly, so checkListener is not told about these
                // deselections.
                item.put("selected", false);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    public final void deselectAll() {
        for (int i = 0; i < entryAdapter.items.size(); i++) {
            boolean isSel = (Boolean) entryAdapter.items.get(i).get("selected");
            if (isSel) {
                setItemSelected(false, i);
            }
        }

        selectedCount = 0;
        listAdapter.notifyDataSetChanged();
    }

    public final void invertSelection() {
        for (int i = 0; i < entryAdapter.items.size(); i++) {
            boolean isSel = (Boolean) entryAdapter.items.get(i).get("selected");
            // Every row is flipped, so checkListener gets one call per item.
            setItemSelected(!isSel, i);
        }

        // The count is derived, not recounted: with 10 items and 3 selected, the result is 10 - 3
        // = 7.
        selectedCount = entryAdapter.items.size() - selectedCount;
        listAdapter.notifyDataSetChanged();
    }

    public final void closeCursor() {
        if (cursor != null) {
            cursor.close();
            // Setting the field to null makes later calls do nothing.
            cursor = null;
        }
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Map<String, Object> item = entryAdapter.items.get(position);
        /*判断item是否多选*/
        if ((Boolean) item.get("contactMultiSelect")) {
            if ((Boolean) item.get("selected")) {
                setItemSelected(false, position);
                selectedCount--;
            } else {
                setItemSelected(true, position);
                selectedCount++;
            }
            listAdapter.notifyDataSetChanged();
        }

        // The listener is notified on every click, whether or not a toggle happened.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

}
