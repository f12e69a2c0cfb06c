/*
 * Shows the current account's backups in a list and works in one of two modes, read from the
 * "type" extra. Mode 0 is the manage screen: rows can be ticked for batch deletion, and a footer
 * with select-all, invert and delete buttons slides in while any row is ticked. Mode 1 is the
 * restore screen: exactly one row is ticked, like a radio group. Every row is a Map holding a
 * "check" flag (0 or 1) and the BackupEntry under "item". The counters are kept in step by hand on
 * every tap rather than recounted. Confirmation dialogs pass the chosen action to listener objects
 * built with this activity.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.LoadingDialog;
import com.netease.ca.view.PinyinListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * 0 selects the backup and delete screen, 1 the restore screen; onCreatePage sets up views only
   * for these two values.
   */
  int mode;
  /**
   * Assigned only in mode 0, so every use of it is guarded by a mode check or sits on a
   * mode-0-only path.
   */
  LinearLayout footButtons;
  PinyinListAdapter adapter;
  private ListView listView;
  LoadingDialog progressDialog;
  /**
   * Row models for the adapter: Maps with an Integer "check" (0 or 1) and a BackupEntry "item";
   * the click handlers flip "check" in place and then redraw.
   */
  List items;
  /**
   * Row ticked in mode 1. onItemClick unticks the row at this index before ticking the new one, so
   * it must always point at a valid row while items is non-empty.
   */
  int restoreSelectedIndex;
  /**
   * Number of rows with "check" equal to 1 in mode 0. It is adjusted incrementally, and the invert
   * button's arithmetic depends on it being exact.
   */
  int selectedCount;
  String backupPath;
  String backupTitle;

  SyncListener dataObserver = new BackupResultListener(this);

  /**
   * setEmptyView only switches the visibility of a view that is already in the window. So this
   * label is added to the content at full size first, then returned for the list to show whenever
   * it has no rows.
   */
  private View createEmptyView() {
    TextView view = new TextView(this);
    view.setGravity(Gravity.CENTER);
    view.setTextSize(22f);
    view.setTextColor(Color.GRAY);
    view.setText("(空)");
    addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    return view;
  }

  /**
   * Reads the backups for the account name and type stored in AccountPrefs and rebuilds the rows.
   * It then installs a new adapter, so the list redraws from the fresh models. In mode 1, three
   * entries produce checks 1, 0, 0, with restoreSelectedIndex set to 0, so a restore always has a
   * target.
   */
  void loadBackupList() {
    BackupEntry[] entries = AccountManager.getInstance().getBackups(AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
    if (items == null) {
      items = new ArrayList();
    }
    // The list is cleared before refilling, so calling this again does not duplicate rows.
    items.clear();
    if ((entries != null) && (entries.length > 0)) {
      BackupEntry entry;
      Map map;
      for (int i = 0; i < entries.length; ++i) {
        entry = entries[i];
        map = new HashMap();
        // Only the first row is pre-ticked, and only on the restore screen; the manage screen
        // starts with nothing selected.
        if ((i == 0) && (mode == 1)) {
          restoreSelectedIndex = 0;
          map.put("check", Integer.valueOf(1));
        } else {
          map.put("check", Integer.valueOf(0));
        }
        map.put("item", entry);
        items.add(map);
      }
    }

    // items was set just above, so this always runs. An empty list still gets an adapter, which
    // lets the list fall back to its empty view.
    if (items != null) {
      BackupItemAdapter listAdapter = new BackupItemAdapter(this, this, items);
      // The row binder is wrapped together with the row layout, and the wrapper becomes the list's
      // adapter and the target of later notifyDataSetChanged calls.
      adapter = new PinyinListAdapter(listAdapter, R.layout.backup_list_item);
      listView.setAdapter(adapter);
    }
  }

  @Override
  public final void onCreatePage() {
    super.onCreatePage();
    mode = 0;
    // With no extras the page stays in mode 0.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      mode = bundle.getInt("type");
    }
    setContentView(R.layout.backup);
    if (mode == 0) {
      ((LinearLayout)findViewById(R.id.start_backup)).setOnClickListener(this);
      footButtons = ((LinearLayout)findViewById(R.id.footbtns));
      ((Button)footButtons.findViewById(R.id.btnSelectAll)).setOnClickListener(this);
      ((Button)footButtons.findViewById(R.id.btnSelectInverse)).setOnClickListener(this);
      ((Button)footButtons.findViewById(R.id.btnBatchDelete)).setOnClickListener(this);
      ((TextView)findViewById(R.id.backup_tip)).setText("小提示:备份位置" + CaApp.getInstance().getBackupPath());
      // listView must be found and given its empty view before loadBackupList, because that method
      // sets the adapter on it.
      listView = (ListView)findViewById(R.id.listview_backup);
      listView.setOnItemClickListener(this);
      listView.setEmptyView(createEmptyView());
      loadBackupList();
      // Rows start unticked in mode 0, so the count is zero after loading.
      selectedCount = 0;
    } else if (mode == 1) {
      findViewById(R.id.topbar_title1);
      ((LinearLayout)findViewById(R.id.local_backup)).setVisibility(View.GONE);
      ((LinearLayout)findViewById(R.id.local_restore)).setVisibility(View.VISIBLE);
      listView = (ListView)findViewById(R.id.listview_restore);
      listView.setOnItemClickListener(this);
      listView.setEmptyView(createEmptyView());
      loadBackupList();
      Button button = (Button)findViewById(R.id.btnRestore);
      button.setOnClickListener(this);
      // With no backups there is no row for restoreSelectedIndex to point at, so restoring is
      // blocked by disabling the button.
      if (items.size() <= 0) {
        button.setEnabled(false);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // While the footer is visible, Back clears the selection and hides the footer
    // instead of leaving.
    if ((mode == 0) && (footButtons.getVisibility() == View.VISIBLE)) {
      // Unticks every row, then resets the delete label, the select-all label and the tip, the
      // same reset the select-none path performs.
      Iterator it = items.iterator();
      do {
        if (!(it.hasNext()))
          break;
        Map map = (Map)it.next();
        if (((Integer)map.get("check")).intValue() == 1)
          map.put("check", Integer.valueOf(0));
      }
      while (true);

      selectedCount = 0;
      ((Button)footButtons.findViewById(R.id.btnBatchDelete)).setText(getResources().getText(R.string.delete));
      ((Button)footButtons.findViewById(R.id.btnSelectAll)).setText(R.string.select_all);
      ((TextView)findViewById(R.id.backup_tip)).setVisibility(View.VISIBLE);
      footButtons.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footdisappear));
      footButtons.setVisibility(View.GONE);
      // Redraws every row, because the row check icons are read from the maps.
      adapter.notifyDataSetChanged();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.start_backup:
      // The chosen format is handled by BackupClickListener.
      new AlertDialog.Builder(this).setTitle(R.string.backup_format)
        .setItems(R.array.backup_format, new BackupClickListener(this)).show();
      break;
    case R.id.btnSelectAll:
      Iterator iterator;
      // Select-all is a toggle whose state is its own label: showing select_all means tick
      // everything, and any other label means untick everything. Each branch swaps the label for
      // the next click.
      if (((String)((Button)footButtons.findViewById(R.id.btnSelectAll)).getText()).equals(getResources().getString(R.string.select_all))) {
        for (iterator = items.iterator(); iterator.hasNext();)  {
          Map map = (Map)iterator.next();
          if (((Integer)map.get("check")).intValue() == 0)
            map.put("check", Integer.valueOf(1));
        }
        // Every row is now ticked, so with 4 rows the count is 4 and the delete button reads the
        // delete text followed by "(4)".
        selectedCount = items.size();
        ((Button)footButtons.findViewById(R.id.btnBatchDelete)).setText(getResources().getText(R.string.delete) + "(" + selectedCount + ")");
        ((Button)footButtons.findViewById(R.id.btnSelectAll)).setText(R.string.select_none);
      } else {
        // The untick-all branch also hides the footer and shows the tip again, because nothing is
        // left to act on.
        for (iterator = items.iterator(); iterator.hasNext();)  {
          Map map = (Map)iterator.next();
          if (((Integer)map.get("check")).intValue() == 1)
            map.put("check", Integer.valueOf(0));
        }
        selectedCount = 0;
        ((Button)footButtons.findViewById(R.id.btnBatchDelete)).setText(getResources().getText(R.string.delete));
        ((Button)footButtons.findViewById(R.id.btnSelectAll)).setText(R.string.select_all);
        ((TextView)findViewById(R.id.backup_tip)).setVisibility(View.VISIBLE);
        footButtons.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footdisappear));
        footButtons.setVisibility(View.GONE);
      }
      adapter.notifyDataSetChanged();
      break;
    case R.id.btnSelectInverse:
      for (iterator = items.iterator() ; iterator.hasNext();)  {
        Map map = (Map)iterator.next();
        if (((Integer)map.get("check")).intValue() == 0) {
          map.put("check", Integer.valueOf(1));
        } else {
          map.put("check", Integer.valueOf(0));
        }
      }
      // After flipping every row, the ticked count is the total minus the old count: 5 rows with 2
      // ticked become 3 ticked.
      selectedCount = (items.size() - selectedCount);
      // If every row was ticked before, inverting leaves zero, so the footer is dismissed as in
      // select none.
      if (selectedCount > 0) {
        ((Button)footButtons.findViewById(R.id.btnBatchDelete)).setText(getResources().getText(R.string.delete) + "(" + selectedCount + ")");
      } else {
        ((Button)footButtons.findViewById(R.id.btnBatchDelete)).setText(getResources().getText(R.string.delete));
        ((Button)footButtons.findViewById(R.id.btnSelectAll)).setText(R.string.select_all);
        ((TextView)findViewById(R.id.backup_tip)).setVisibility(View.VISIBLE);
        footButtons.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footdisappear));
        footButtons.setVisibility(View.GONE);
      }
      adapter.notifyDataSetChanged();
      break;
    case R.id.btnBatchDelete:
      // Deletion happens only on the positive button, through BackupDeleteClickListener; cancel
      // just closes the dialog.
      new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.delbackuptip).setPositiveButton(R.string.sure, new BackupDeleteClickListener(this)).setNegativeButton(R.string.cancel,null).show();
      break;
    case R.id.btnRestore:
      // The restore itself runs in RestoreClickListener, which can read restoreSelectedIndex from
      // this activity.
      new AlertDialog.Builder(this).setTitle(R.string.restore).setMessage(R.string.restoretip).setPositiveButton(R.string.sure, new RestoreClickListener(this)).setNegativeButton(R.string.cancel, null).show();
    }
  }

  /**
   * In mode 0 a tap flips one row and updates its check icon directly through the holder in the
   * view tag, without redrawing the whole list. The count then moves by one, e.g. 0 to 1, which
   * shows the footer; tapping the same row again brings it back to 0 and hides the footer. In mode
   * 1 a tap moves the single tick.
   */
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    if (mode == 0) {
      Map map = (Map)items.get(position);
      if (((Integer)map.get("check")).intValue() == 0) {
        map.put("check", Integer.valueOf(1));
        ((BackupItemAdapter)view.getTag()).checkBox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_selected));
        ++selectedCount;
      } else {
        map.put("check", Integer.valueOf(0));
        ((BackupItemAdapter)view.getTag()).checkBox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_unselected));
        --selectedCount;
      }
      if (selectedCount > 0) {
        ((Button)footButtons.findViewById(R.id.btnBatchDelete)).setText(getResources().getText(R.string.delete) + "(" + selectedCount + ")");
        // The footer animates in only when it is hidden (GONE), so the animation does not
        // replay on every tap.
        if (footButtons.getVisibility() == View.GONE) {
          ((TextView)findViewById(R.id.backup_tip)).setVisibility(View.GONE);
          footButtons.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footappear));
          footButtons.setVisibility(View.VISIBLE);
        }
      } else {
        ((Button)footButtons.findViewById(R.id.btnBatchDelete)).setText(getResources().getText(R.string.delete));
        ((Button)footButtons.findViewById(R.id.btnSelectAll)).setText(R.string.select_all);
        ((TextView)findViewById(R.id.backup_tip)).setVisibility(View.VISIBLE);
        footButtons.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footdisappear));
        footButtons.setVisibility(View.GONE);
      }
    } else if ((mode == 1) && (
      (restoreSelectedIndex != position))) {
      Map map = (Map)items.get(restoreSelectedIndex);
      map.put("check", Integer.valueOf(0));
      restoreSelectedIndex = position;
      map = (Map)items.get(restoreSelectedIndex);
      map.put("check", Integer.valueOf(1));
      adapter.notifyDataSetChanged();
    }
  }

  
}
