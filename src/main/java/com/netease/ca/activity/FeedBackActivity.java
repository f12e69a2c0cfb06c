/*
 * Feedback form. The content field gets FeedBackTextWatcher, and FeedBackStartupTask runs one
 * second after creation. Submitting shows a loading dialog the user cannot dismiss. It then
 * registers submitListener with AccountManager and sends the user name, title, trimmed text, a
 * device string and a log file name.
 */
package com.netease.ca.activity;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.util.CommonUtils;
import com.netease.ca.view.LoadingDialog;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	
	Button submitButton;
	EditText contentEdit;
	LoadingDialog progressDialog;
	private SyncListener submitListener = new FeedBackResultListener(this);

	@Override
	public final void onCreatePage() {
		super.onCreatePage();
		setContentView(R.layout.feedbacke_view);

		submitButton = (Button) findViewById(R.id.feedbacke_submit);
		submitButton.setOnClickListener(this);

		contentEdit = (EditText) findViewById(R.id.feedback_content);
		FeedBackTextWatcher feedBackTextWatcher = new FeedBackTextWatcher(this);
		contentEdit.addTextChangedListener(feedBackTextWatcher);
		new Handler().postDelayed(new FeedBackStartupTask(
				this), 1000L);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedbacke_submit:
			progressDialog = new LoadingDialog(this);
			progressDialog.setTitle(R.string.please_wait);
			progressDialog.setMessage(getString(R.string.feedbacking));
			progressDialog.setCancelable(false);
			progressDialog.show();

			String userName = AccountPrefs.getUserName();
			// An empty stored user name is reported as the anonymous string resource.
			userName = (userName.equals("")) ? getString(R.string.anonymous): userName;
			// Layout: screen size, then "android/" and the OS release, then "contactAssist/" and
			// the client version, separated by ";".
			StringBuffer deviceInfo = new StringBuffer().append(CommonUtils.getScreenSize(this)).append(";")
					.append("android/" + Build.VERSION.RELEASE).append(";")
					.append("contactAssist/").append("1.9.0");
			// The listener is registered before the request is sent, so the result cannot arrive
			// before anything is listening.
			AccountManager.getInstance().addListener(submitListener);
			AccountManager.getInstance().requestFeedback(userName,getString(R.string.feedback_title),contentEdit.getText().toString().trim(),deviceInfo.toString(),"contactAssist_log.zip");
			break;
		}
	}

}
