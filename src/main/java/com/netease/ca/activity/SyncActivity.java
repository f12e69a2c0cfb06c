/*
 * Runs one contact sync, with the direction taken from the intent extras. onCreatePage registers
 * syncListener with AccountManager and, behind a blocking progress dialog, either signs in again
 * or asks for the contact count. It then styles the description for the chosen direction. Tapping
 * the continue button swaps the start panel for the progress panel and starts an arrow animation.
 * It then calls requestSync with the direction, the saved user name and contactTotal, and sets
 * syncing. While syncing is true, Back only shows a warning, until updateSyncState clears the
 * flag.
 */
package com.netease.ca.activity;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.LoadingDialog;

/**
 * Confirms and runs one contact sync in the direction given by the "synctype" extra: merge,
 * download or upload.
 */
public class SyncActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra key holding one of the three sync type constants below.
	 */
	public static final String FLAG_SYNC_TYPE = "synctype";
	/**
	 * These values are passed unchanged to AccountManager.requestSync as the sync type.
	 */
	public static final int SYNC_TYPE_MERGE = 1010;
	public static final int SYNC_TYPE_DOWNLOAD = 1011;
	public static final int SYNC_TYPE_UPLOAD = 1012;

	AnimationDrawable arrowAnimation;
	AlertDialog confirmDialog;
	LoadingDialog progressDialog;
	/**
	 * Passed as the total to requestSync; stays 0 unless something assigns it before the tap.
	 */
	int contactTotal;
	/**
	 * Set when a sync request is sent. Back is blocked while it is true.
	 */
	boolean syncing;
	int phoneContactCount;
	/**
	 * The merge default applies only when the intent has no extras. With extras but no "synctype",
	 * getInt returns 0, which matches no case, so no direction is styled and taps do nothing.
	 */
	private int syncType = SYNC_TYPE_MERGE;
	private String preActivity;

	@Override
	public final void onCreatePage() {
		super.onCreatePage();
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			syncType = bundle.getInt(FLAG_SYNC_TYPE);
			preActivity = bundle.getString("preactivity");
		}
		setContentView(R.layout.sync);
		confirmDialog = null;
		syncing = false;
		progressDialog = new LoadingDialog(this);
		progressDialog.setTitle("请稍候...");
		progressDialog.setMessage("正在获取联系人数...");
		// The user cannot close this dialog with Back.
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		// Coming from "mainactivity", the saved login is signed in again before the count is
		// requested; from anywhere else, the count is requested by user name at once.
		if(null!=preActivity&&preActivity.equalsIgnoreCase("mainactivity")){
			// The listener is added before the request so the answer has a receiver.
			AccountManager.getInstance().addListener(syncListener);
			AccountManager.getInstance().requestLogin(AccountPrefs.getUserName(),AccountPrefs.getPassword());
		}else{
			AccountManager.getInstance().addListener(syncListener);
			AccountManager.getInstance().requestContactCount(AccountPrefs.getUserName());
		}
		TextView DescText;
		switch (syncType) {
		case SYNC_TYPE_MERGE:
			DescText = (TextView) findViewById(R.id.sync_desc);
			String tmp = getResources().getString(R.string.sync_merge_desc);
			SpannableString msp = new SpannableString(tmp);
			// The colored span runs from the first '(' to the end. A string without '(' makes
			// indexOf return -1, and setSpan then throws.
			msp.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.sync_desc2_color)), tmp.indexOf('('), tmp.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			DescText.setText(msp);
			break;
		case SYNC_TYPE_DOWNLOAD:
			// Download: the arrow points left and the mobile side is marked wrong in its number
			// color.
			ImageView imgeView = (ImageView) findViewById(R.id.sync_arrow);
			imgeView.setImageResource(R.drawable.arrow_left);
			imgeView = (ImageView) findViewById(R.id.sync_moblieflag);
			imgeView.setImageResource(R.drawable.icon_wrong);
			((TextView) findViewById(R.id.sync_mobilenum))
					.setTextColor(getResources().getColor(
							R.color.sync_numwrong_color));
			DescText = (TextView) findViewById(R.id.sync_desc);
			tmp = getResources().getString(R.string.sync_download_desc);
			msp = new SpannableString(tmp);
			msp.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.sync_desc2_color)), tmp.indexOf('('), tmp.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			DescText.setText(msp);
			break;
		case SYNC_TYPE_UPLOAD:
			// Upload: the arrow points right and the email side is marked wrong instead.
			imgeView = (ImageView) findViewById(R.id.sync_arrow);
			imgeView.setImageResource(R.drawable.arrow_right);
			imgeView = (ImageView) findViewById(R.id.sync_emailflag);
			imgeView.setImageResource(R.drawable.icon_wrong);
			((TextView) findViewById(R.id.sync_emailnum))
					.setTextColor(getResources().getColor(
							R.color.sync_numwrong_color));
			DescText = (TextView) findViewById(R.id.sync_desc);
			tmp = getResources().getString(R.string.sync_upload_desc);
			msp = new SpannableString(tmp);
			msp.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.sync_desc2_color)), tmp.indexOf('('), tmp.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			DescText.setText(msp);
			break;
		default:
		}
		((Button) findViewById(R.id.sync_continue)).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// While a sync runs, Back only shows a notice and the page stays open.
		if (syncing)
			confirmDialog = (new AlertDialog.Builder(this)).setTitle("提示")
					.setMessage("正在进行同步，请不要进行其他操作")
					.setPositiveButton("知道了", new SyncCancelListener(this))
					.show();
		else {
			// When idle, all AccountManager tasks are stopped before leaving.
			AccountManager.stopAllTasks();
			super.onBackPressed();
		}
	}

	SyncListener syncListener = new SyncCallback(this);

	@Override
	public void onClick(View v) {
		// Only the continue button starts a sync.
		if(v.getId()!=R.id.sync_continue)return;
		switch (syncType) {
		case SYNC_TYPE_MERGE: {
			LinearLayout layout = (LinearLayout) findViewById(R.id.sync_start);
			layout.setVisibility(View.GONE);
			layout = (LinearLayout) findViewById(R.id.sync_process);
			layout.setVisibility(View.VISIBLE);
			TextView phaseText = (TextView) findViewById(R.id.sync_phase_desc);
			String desc = getResources().getString(R.string.sync_read_desc,
					0);
			SpannableString sp = new SpannableString(desc);
			// Colors the text between the first and last space. For "read 0 items", start is 5 and
			// end is 6, which covers "0". A string with one space gives start greater than end,
			// and setSpan throws.
			sp.setSpan(new ForegroundColorSpan(0xff449f11),
					desc.indexOf(' ') + 1, desc.lastIndexOf(' '),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			phaseText.setText(sp);
			ImageView arrowImgView = (ImageView) findViewById(R.id.sync_arrow);
			arrowImgView.setImageResource(R.anim.sync_arrow);
			// The drawable set from the animation resource is an AnimationDrawable, so it can be
			// cast and started.
			arrowAnimation = (AnimationDrawable) arrowImgView.getDrawable();
			arrowAnimation.start();

			AccountManager.getInstance().addListener(syncListener);
			AccountManager.getInstance().requestSync(SyncActivity.SYNC_TYPE_MERGE,
					AccountPrefs.getUserName(), contactTotal);

			// Set after the request so Back is blocked for the whole run.
			syncing = true;
			break;
		}

		// Same steps as merge, except for the download animation and sync type.
		case SYNC_TYPE_DOWNLOAD:
			LinearLayout layout = (LinearLayout) findViewById(R.id.sync_start);
			layout.setVisibility(View.GONE);
			layout = (LinearLayout) findViewById(R.id.sync_process);
			layout.setVisibility(View.VISIBLE);
			TextView DescText = (TextView) findViewById(R.id.sync_phase_desc);
			String tmp = getResources().getString(R.string.sync_read_desc,
					0);
			SpannableString msp = new SpannableString(tmp);
			msp.setSpan(new ForegroundColorSpan(0xff449f11),
					tmp.indexOf(' ') + 1, tmp.lastIndexOf(' '),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			DescText.setText(msp);
			ImageView downimgeView = (ImageView) findViewById(R.id.sync_arrow);
			downimgeView.setImageResource(R.anim.down_arrow);
			arrowAnimation = (AnimationDrawable) downimgeView.getDrawable();
			arrowAnimation.start();

			// 恢复

			AccountManager.getInstance().addListener(syncListener);
			AccountManager.getInstance().requestSync(SyncActivity.SYNC_TYPE_DOWNLOAD,
					AccountPrefs.getUserName(), contactTotal);
			syncing = true;
			break;
		// Same steps as merge, except for the upload animation and sync type.
		case SYNC_TYPE_UPLOAD:
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.sync_start);
			layout1.setVisibility(View.GONE);
			layout = (LinearLayout) findViewById(R.id.sync_process);
			layout.setVisibility(View.VISIBLE);
			TextView DescText1 = (TextView) findViewById(R.id.sync_phase_desc);
			String tmp1 = getResources().getString(R.string.sync_read_desc,
					0);
			SpannableString msp1 = new SpannableString(tmp1);
			msp1.setSpan(new ForegroundColorSpan(0xff449f11),
					tmp1.indexOf(' ') + 1, tmp1.lastIndexOf(' '),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			DescText1.setText(msp1);
			ImageView uploadimgeView = (ImageView) findViewById(R.id.sync_arrow);
			uploadimgeView.setImageResource(R.anim.up_arrow);
			arrowAnimation = (AnimationDrawable) uploadimgeView.getDrawable();
			arrowAnimation.start();
			// upload

			AccountManager.getInstance().addListener(syncListener);
			AccountManager.getInstance().requestSync(SyncActivity.SYNC_TYPE_UPLOAD,
					AccountPrefs.getUserName(), contactTotal);
			syncing = true;
			
			break;

		}
	}

	/** Called by SyncCallback at every end of a run, so Back works again. */
	void updateSyncState() {
		syncing = false;
	}
    
}
