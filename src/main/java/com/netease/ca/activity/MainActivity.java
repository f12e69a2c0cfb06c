/*
 * Home screen that routes to history, to a sync run or to an account change, and shows the saved
 * account name. Each sync entry builds the same bundle, caller tag "mainactivity" plus a
 * SyncActivity sync type. It sends that bundle to LogInActivitiy when CaApp reports it is not
 * ready, or straight to SyncActivity otherwise; the login page uses the tag to log in on its own.
 * The account label opens the login page with tag "change", which skips auto-login. The label text
 * is refreshed on creation, on return from another page and on restart.
 */
package com.netease.ca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.net.Logger;

public class MainActivity extends BaseActivity implements OnClickListener
{
    private TextView presentAccountView;
	@Override
	public final void onCreatePage()
	{
		super.onCreatePage();
		this.setContentView(R.layout.main);
		
		((LinearLayout)findViewById(R.id.main_merge)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.main_upload)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.main_download)).setOnClickListener(this);
		presentAccountView = (TextView)findViewById(R.id.present_account);
		
		((ImageButton)findViewById(R.id.topbar_history)).setOnClickListener(this);
		presentAccountView.setOnClickListener(this);
		
		// AccountPrefs.getUserName must return non-null here; an empty name shows the not-set text
		// after the tip.
		if(AccountPrefs.getUserName().length() >0)
		{
			presentAccountView.setText(getResources().getString(R.string.main_account_tip) + AccountPrefs.getUserName());
		}
		else
		{
			presentAccountView.setText(getResources().getString(R.string.main_account_tip) + getResources().getString(R.string.not_set));
		}
	}
	
	/**
	 * Overwrites the label only when a name is saved; an empty name leaves whatever text the label
	 * already had.
	 */
	@Override
	public final void onPageBack(Class activityClass,Bundle back_params)
	{
		if(AccountPrefs.getUserName().length() >0)
		{
			presentAccountView.setText(getResources().getString(R.string.main_account_tip) + AccountPrefs.getUserName());
		}
	}
	
	@Override
	public final void onDestroyPage()
	{
		super.onDestroyPage();
		Logger.e("MainActivity", "PrevDestroyActivity");
	}
	public void onClick(View v) {
		Bundle params;
		
		switch(v.getId())
		{
		case R.id.topbar_history:
			ActivityIntentParams intent_params0=new ActivityIntentParams(false,Intent.FLAG_ACTIVITY_NEW_TASK,null);	

			ActivityStack.getInstance().startActivityWithOptions(HistoryActivity.class, intent_params0);
			break;
		case R.id.main_merge:
			params = new Bundle();
			params.putString("preactivity","mainactivity");			
			params.putInt("synctype", SyncActivity.SYNC_TYPE_MERGE);
			ActivityIntentParams intent_params1=new ActivityIntentParams(false,Intent.FLAG_ACTIVITY_NEW_TASK,params);	

			// The bundle is built before the branch, so the login and sync pages receive identical
			// parameters.
			if(CaApp.getInstance().isReady()==false)
			{				
				ActivityStack.getInstance().startActivityWithOptions(LogInActivitiy.class, intent_params1);
			}
			else
			{				
				ActivityStack.getInstance().startActivityWithOptions(SyncActivity.class, intent_params1);
			}
			break;
		case R.id.main_upload:
			params = new Bundle();
			params.putString("preactivity","mainactivity");	
			params.putInt("synctype", SyncActivity.SYNC_TYPE_UPLOAD);
			ActivityIntentParams intent_params2=new ActivityIntentParams(false,Intent.FLAG_ACTIVITY_NEW_TASK,params);	
			

			if(CaApp.getInstance().isReady()==false)
			{
				ActivityStack.getInstance().startActivityWithOptions(LogInActivitiy.class, intent_params2);
			}
			else
			{
				ActivityStack.getInstance().startActivityWithOptions(SyncActivity.class, intent_params2);
			}
			break;
		case R.id.main_download:
			params = new Bundle();
			params.putString("preactivity","mainactivity");				
			params.putInt("synctype", SyncActivity.SYNC_TYPE_DOWNLOAD);
			ActivityIntentParams intent_params3=new ActivityIntentParams(false,Intent.FLAG_ACTIVITY_NEW_TASK,params);	
			

			
			if(CaApp.getInstance().isReady()==false)
			{
				ActivityStack.getInstance().startActivityWithOptions(LogInActivitiy.class, intent_params3);
			}
			else
			{
				ActivityStack.getInstance().startActivityWithOptions(SyncActivity.class, intent_params3);
			}
			break;
		case R.id.present_account:
			params = new Bundle();
			params.putString("preactivity","change");				
			params.putInt("synctype", SyncActivity.SYNC_TYPE_DOWNLOAD);
			// Passes flag -1 instead of FLAG_ACTIVITY_NEW_TASK. The sync type is download, and the
			// tag "change" keeps the login page from logging in on its own.
			ActivityIntentParams intent_params4=new ActivityIntentParams(false,-1,params);	
			
		
			ActivityStack.getInstance().startActivityWithOptions(LogInActivitiy.class, intent_params4);
			
			break;
		default:
			break;
		}
	}
    /**
     * Refreshes the label when the activity comes back to the foreground, with the same non-empty
     * rule as onPageBack.
     */
    protected void onRestart() 
    {   
        super.onRestart();  
		if(AccountPrefs.getUserName().length() >0)
		{
			presentAccountView.setText(getResources().getString(R.string.main_account_tip) + AccountPrefs.getUserName());
		}
    }    
}
