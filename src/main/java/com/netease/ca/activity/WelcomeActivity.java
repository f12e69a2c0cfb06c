/*
 * Shows the splash page and starts account setup. onCreatePage sets a loading animation and
 * registers welcomeListener with AccountManager before calling requestInitAccount. It then posts
 * WelcomeStartRunnable on a main-thread Handler after 50 ms. onDestroyPage removes the same
 * listener instance.
 */
package com.netease.ca.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;

public class WelcomeActivity extends BaseActivity {
	AnimationDrawable loadingAnimation;
	/**
	 * One instance is created per activity, so the one removed later is the one added.
	 */
	private SyncListener welcomeListener = new WelcomeLoadCallback(this);

	@Override
	public final void onCreatePage() {

		super.onCreatePage();
		setContentView(R.layout.welcome);
		ImageView loadingImage = (ImageView) findViewById(R.id.loadingImage);
		loadingImage.setImageResource(R.anim.welcome_loading);
		loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();

        AccountManager.getInstance().addListener(welcomeListener);
        AccountManager.getInstance().requestInitAccount();

		// The no-argument Handler is bound to the calling thread's looper, so the runnable runs
		// there after onCreatePage returns.
		new Handler().postDelayed(new WelcomeStartRunnable(this), 50);

	}

	@Override
	public final void onDestroyPage() {
		// A status answer that has not come yet no longer reaches this closed screen.
		AccountManager.getInstance().removeListener(welcomeListener);
		super.onDestroyPage();
	}
}
