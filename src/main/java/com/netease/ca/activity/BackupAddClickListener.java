/*
 * Runs when the success dialog's button is pressed after a backup is saved. It puts the new entry
 * at the top of the backup list, unchecked, and refreshes the adapter so the row appears.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.data.model.BackupEntry;

import java.util.HashMap;
import java.util.Map;

final class BackupAddClickListener implements DialogInterface.OnClickListener
{
	private BackupResultListener parent;
	private final BackupEntry entry;

	BackupAddClickListener(BackupResultListener parent, BackupEntry entry)
	{
		this.parent = parent;
		this.entry = entry;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		Map m = new HashMap();
		m.put("check", Integer.valueOf(0));
		m.put("item", this.entry);
		// Index 0 puts the newest backup first in the list.
		this.parent.activity.items.add(0, m);
		this.parent.activity.adapter.notifyDataSetChanged();
	}
}
