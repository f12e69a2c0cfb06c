/*
 * Starts a backup from a format-choice dialog. It shows a non-cancelable progress dialog, stamps
 * the backup with the current time, builds the target file path and asks AccountManager to export
 * there. The title and path are stored in BackupActivity fields, and BackupResultListener reads
 * them when the backup is saved, so both are set before requestExport is called.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.CaApp;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

final class BackupClickListener implements DialogInterface.OnClickListener
{
	private BackupActivity activity;

	BackupClickListener(BackupActivity backupActivity)
	{
		this.activity = backupActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Button 0 writes a .csv file. Any other index takes the else branch, which is the same
		// except that it writes a .vcf file.
		if (which == 0)
		{
			this.activity.progressDialog = new LoadingDialog(this.activity);
			this.activity.progressDialog.setTitle("请稍候...");
			this.activity.progressDialog.setMessage("正在备份...");
			this.activity.progressDialog.setCancelable(false);
			this.activity.progressDialog.show();
			// One timestamp feeds both names. The formatted date goes into backupTitle as the
			// label, and the raw milliseconds name the file. For example, l = 1234 gives
			// getBackupPath() + "1234.csv".
			long l = System.currentTimeMillis();
			Date datenow = new Date(l);
			SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = localSimpleDateFormat.format(datenow);
			this.activity.backupTitle = strDate;
			// backupPath is the backup directory with the millisecond count appended straight
			// after it, and the tip label below shows only the directory.
			this.activity.backupPath = CaApp.getInstance().getBackupPath();
			this.activity.backupPath = (this.activity.backupPath + l);
			this.activity.backupPath = (this.activity.backupPath + ".csv");
			((TextView) this.activity.findViewById(R.id.backup_tip)).setText("小提示:备份位置" + CaApp.getInstance().getBackupPath());

			// The observer is registered before the export is requested. The result callbacks in
			// BackupResultListener remove dataObserver again.
			AccountManager.getInstance().addListener(this.activity.dataObserver);
			AccountManager.getInstance().requestExport(this.activity.backupPath);
		}
		else
		{
			this.activity.progressDialog = new LoadingDialog(this.activity);
			this.activity.progressDialog.setTitle("请稍候...");
			this.activity.progressDialog.setMessage("正在备份...");
			this.activity.progressDialog.setCancelable(false);
			this.activity.progressDialog.show();
			long l = System.currentTimeMillis();
			Date datenow = new Date(l);
			SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = localSimpleDateFormat.format(datenow);
			this.activity.backupTitle = strDate;
			this.activity.backupPath = CaApp.getInstance().getBackupPath();
			this.activity.backupPath = (this.activity.backupPath + l);
			this.activity.backupPath = (this.activity.backupPath + ".vcf");
			((TextView) this.activity.findViewById(R.id.backup_tip)).setText("小提示:备份位置" + CaApp.getInstance().getBackupPath());

			AccountManager.getInstance().addListener(this.activity.dataObserver);
			AccountManager.getInstance().requestExport(this.activity.backupPath);
		}
	}
}
