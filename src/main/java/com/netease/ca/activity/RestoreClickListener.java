/*
 * Starts restoring the backup the user chose in BackupActivity. It reads restoreSelectedIndex, and
 * if that index is within items it shows a non-cancelable progress dialog and requests an import
 * from the entry's file. The dialog stays up until a result callback dismisses it.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

import java.util.Map;

final class RestoreClickListener implements DialogInterface.OnClickListener
{
	private BackupActivity activity;

	RestoreClickListener(BackupActivity backupActivity)
	{
		this.activity = backupActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		int i = this.activity.restoreSelectedIndex;

		// An index at or past the end of items does nothing: no dialog is shown and no import is
		// requested.
		if (i < this.activity.items.size())
		{
			this.activity.progressDialog = new LoadingDialog(this.activity);
			this.activity.progressDialog.setTitle("请稍候...");
			this.activity.progressDialog.setMessage("正在还原...");
			this.activity.progressDialog.setCancelable(false);
			this.activity.progressDialog.show();

			Map m = (Map) this.activity.items.get(i);
			BackupEntry e = (BackupEntry) m.get("item");

			// The observer is registered before requestImport is sent with the chosen entry's
			// backup file path.
			AccountManager.getInstance().addListener(this.activity.dataObserver);
			AccountManager.getInstance().requestImport(e.position);
		}
	}
}
