/*
 * Handles the result of a feedback submission for FeedBackActivity. Each outcome unregisters this
 * listener, then dismisses and clears the progress dialog. Success pops the activity off
 * ActivityStack. Failure leaves the activity open and shows a short toast so the user can try
 * again.
 */
package com.netease.ca.activity;

import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

final class FeedBackResultListener extends SyncListener
{
	private FeedBackActivity activity;

	FeedBackResultListener(FeedBackActivity feedBackActivity)
	{
		this.activity = feedBackActivity;
	}

	@Override
	public final void onFeedBackSucceeded()
	{
		AccountManager.getInstance().removeListener(this);
		activity.progressDialog.dismiss();
		activity.progressDialog = null;
		ActivityStack.getInstance().popActivity();
	}

	@Override
	public final void onFeedBackFailed()
	{
		AccountManager.getInstance().removeListener(this);
		activity.progressDialog.dismiss();
		activity.progressDialog = null;
		Toast.makeText(activity, R.string.feedback_fail, Toast.LENGTH_SHORT).show();
	}
}
