/*
 * Deletes the backups the user ticked. It gathers the checked rows from BackupActivity.items,
 * deletes each backup file and its stored record, then reloads the list and resets the selection
 * footer. Each row is a map whose "check" value is 1 when ticked and whose "item" is a
 * BackupEntry.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.net.FileResource;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.search.AccountManager;

import java.util.Map;
import java.util.Vector;

final class BackupDeleteClickListener implements DialogInterface.OnClickListener
{
	private BackupActivity activity;

	BackupDeleteClickListener(BackupActivity backupActivity)
	{
		this.activity = backupActivity;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		Vector entries = new Vector();
		int j;

		// Walks from the last row down, so removing row j does not shift the rows still to visit.
		// For rows [A, B, C] with A and C checked, C is taken at j = 2 and A at j = 0, which
		// leaves [B].
		for (j = this.activity.items.size() - 1; ; j--)
		{
			if (j < 0)
			{
				if (entries.size() > 0)
				{
					long[] ids = new long[entries.size()];

					for (int k = 0; k < entries.size(); k++)
					{
						ids[k] = ((BackupEntry) entries.get(k)).id;

						// Deletes each checked entry's file and collects its id. deleteBackups is called
						// once, and only when at least one row was checked.
						FileResource res = new FileResource(((BackupEntry) entries.get(k)).position, (byte) 0);
						res.delete();
					}

					AccountManager.getInstance().deleteBackups(ids);
				}

				// After the deletes, the list is reloaded, the count is reset to zero and the
				// footer slides out and is hidden, even if nothing was checked.
				this.activity.loadBackupList();
				this.activity.selectedCount = 0;
				this.activity.adapter.notifyDataSetChanged();
				((Button) this.activity.footButtons.findViewById(R.id.btnBatchDelete)).setText(this.activity.getResources().getText(R.string.delete));
				((Button) this.activity.footButtons.findViewById(R.id.btnSelectAll)).setText(R.string.select_all);
				((TextView) this.activity.findViewById(R.id.backup_tip)).setVisibility(View.VISIBLE);
				Animation localAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.footdisappear);
				this.activity.footButtons.startAnimation(localAnimation);
				this.activity.footButtons.setVisibility(View.GONE);
				return;
			}

			Map m = (Map) this.activity.items.get(j);
			int checkvalue = ((Integer) m.get("check")).intValue();
			if (checkvalue == 1)
			{
				entries.add((BackupEntry) m.get("item"));
				this.activity.items.remove(j);
			}
		}
	}
}
