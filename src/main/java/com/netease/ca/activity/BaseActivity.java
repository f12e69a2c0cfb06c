/*
 * Base for the app's screens. onCreate requests a title-less window and portrait orientation, then
 * calls onCreatePage, where subclasses build their UI and the activity is pushed onto
 * ActivityStack. onDestroy calls onDestroyPage, which removes it again. Subclasses that override
 * either hook must call super to keep the stack in step.
 */
package com.netease.ca.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;

public class BaseActivity extends Activity
{
	private Class activityClass = getClass();
	private int windowFeature = Window.FEATURE_NO_TITLE;
	private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
	public void onCreatePage()
	{
		ActivityStack.getInstance().pushActivity(this);
	}
	
	/**
	 * Default does nothing; subclasses override it to react when given a source page class and a
	 * bundle.
	 */
	public void onPageBack(Class sourcePage, Bundle bundle)
	{
	}
	
	public void onDestroyPage()
	{
		ActivityStack.getInstance().removeActivity(this);
	}
	
	/**
	 * The window feature must be requested before any content view is set. Subclasses set content
	 * in onCreatePage, so it runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		requestWindowFeature(windowFeature);
		setRequestedOrientation(screenOrientation);
		onCreatePage();
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		onDestroyPage();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Only intents carrying the reorder-to-front flag move this activity to the front of
		// ActivityStack.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			ActivityStack.getInstance().bringToFront(this);
		}
	}

}
