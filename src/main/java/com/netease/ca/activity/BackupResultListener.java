/*
 * Receives AccountManager results for BackupActivity's backup and restore requests. For each
 * result it unregisters the activity's dataObserver, dismisses the progress dialog and shows a
 * dialog with the outcome. A saved backup becomes a BackupEntry built from the count carried in
 * the tag and from the title and path the activity set before exporting. That entry is stored
 * through insertBackup.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.net.Logger;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class BackupResultListener extends SyncListener
{
	/**
	 * Package-visible so that BackupAddClickListener can reach the activity's list through it.
	 */
	final BackupActivity activity;

	BackupResultListener(BackupActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onBackupSaved(Object tag)
	{
		// The tag must be an Integer holding the entry count; any other type throws
		// ClassCastException here.
		final Integer count = (Integer) tag;
		final BackupEntry e = new BackupEntry();
		e.count = count;
		e.position = activity.backupPath;
		e.title = activity.backupTitle;
		e.accountName = AccountPrefs.getAccountName();
		e.accountType = AccountPrefs.getAccountType();
		e.id = AccountManager.getInstance().insertBackup(e);
		AccountManager.getInstance().removeListener(activity.dataObserver);
		activity.progressDialog.dismiss();

		// An id of -1 from insertBackup means the entry was not saved. Only a saved entry is handed to
		// the dialog button, which adds it to the list.
		if (e.id == -1L)
		{
			Logger.e("BackupActivity", "addBackupEntity fail!!");
			new AlertDialog.Builder(activity).setTitle("提示").setMessage("备份失败！").setNegativeButton("知道了", null).show();
		}
		else
		{
			new AlertDialog.Builder(activity).setTitle("提示").setMessage("备份成功！").setNegativeButton("知道了", new BackupAddClickListener(this, e)).show();
		}
	}

	@Override
	public final void onRestoreSucceeded()
	{
		// Restore results use the same teardown as backup results: unregister, dismiss, then
		// report.
		AccountManager.getInstance().removeListener(activity.dataObserver);
		activity.progressDialog.dismiss();
		new AlertDialog.Builder(activity).setTitle("提示").setMessage("还原成功！").setNegativeButton("知道了", null).show();
	}

	@Override
	public final void onRestoreFailed()
	{
		AccountManager.getInstance().removeListener(activity.dataObserver);
		activity.progressDialog.dismiss();
		new AlertDialog.Builder(activity).setTitle("提示").setMessage("还原失败！").setNegativeButton("知道了", null).show();
	}

	@Override
	public final void onBackupFailed()
	{
		AccountManager.getInstance().removeListener(activity.dataObserver);
		activity.progressDialog.dismiss();
		new AlertDialog.Builder(activity).setTitle("提示").setMessage("备份失败！").setNegativeButton("知道了", null).show();
	}
}
