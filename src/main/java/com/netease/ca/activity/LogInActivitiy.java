/*
 * Collects an account and a password, checks the account's form and starts an asynchronous login.
 * onCreatePage reads the sync type and caller tag from the extras, fills both fields from
 * AccountPrefs and wires up the watchers, clear buttons and links. login validates with
 * checkAccount, shows a loading dialog that cannot be cancelled, registers loginCallback with
 * AccountManager and requests the login; the result comes back through LogInResultListener. When
 * the caller tag is "mainactivity" and both saved fields are non-empty, login starts on its own 50
 * ms after creation through AutoLoginTask.
 */
package com.netease.ca.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.view.LoadingDialog;

import java.util.LinkedList;

public class LogInActivitiy extends BaseActivity implements OnClickListener,OnFocusChangeListener
{
	/**
	 * Accepted mail domain suffixes; checkAccount matches them anywhere in the account text, not
	 * only at its end.
	 */
	public static final String[] EMAIL_SUFFIXES =
    {
        "@163.com", "@126.com", "@yeah.net", "@vip.163.com", "@vip.126.com", "@188.com"
    };
	
	AutoCompleteTextView accountInput;
	EditText passwordInput;
	Button loginButton;
	ImageView accountClearButton;
	ImageView passwordClearButton;
	LoadingDialog progressDialog;
	
	private TextView forgetView;
	private TextView registerView;
	
	LinkedList recentAccounts=new LinkedList();
    /**
     * The watchers and loginCallback are built in field initializers, so they hold the activity
     * before any view exists.
     */
    private TextWatcher accountWatcher = new EmailSuggestWatcher(LogInActivitiy.this);
    
    private TextWatcher passwordWatcher = new LogInTextWatcher(LogInActivitiy.this);
    
    SyncListener loginCallback=new LogInResultListener(LogInActivitiy.this);
    
	String account;
	String password;
    /**
     * Read from the "synctype" extra; MainActivity passes one of SyncActivity's SYNC_TYPE
     * constants.
     */
    int syncType;	
    
    /**
     * Caller tag from the "preactivity" extra; MainActivity sends "mainactivity" from the sync
     * entries and "change" from the account label.
     */
    String preActivity;
    
    // true if the text starts with "1" and consists of digits only
    static boolean isMobileNumber(String s)
    {
    	// For example, "13800000000" gives true, while "1a2", "" and null give false.
    	if(s != null && s.startsWith("1"))
    	{
    		Log.d("yes", "msg:" + s);
    		for(int i = 0; i < s.length(); i++)
    		{
    			char ch = s.charAt(i);
    			if(ch < '0' || ch > '9')
    			{
    				return false;
    			}
    		}
    		return true;
    	}
    	return false;
    }
    
    @Override
    public final void onCreatePage()
	{
        super.onCreatePage();   

        Bundle intent_params = this.getIntent().getExtras();	
		// The extras are required: getExtras must return non-null, and preActivity must be
		// non-null for the equals check below.
		syncType=intent_params.getInt("synctype");	
		preActivity=intent_params.getString("preactivity");       
        
    	setContentView(R.layout.login_view);
    	loginButton=(Button)this.findViewById(R.id.login_btn_login);
    	loginButton.setOnClickListener(this);
    	loginButton.setOnFocusChangeListener(this);
    	
    	forgetView = (TextView)findViewById(R.id.login_forget);
    	forgetView.setOnClickListener(this);
    	registerView = (TextView)findViewById(R.id.login_register);
    	registerView.setOnClickListener(this);
    	
    	accountInput = (AutoCompleteTextView)findViewById(R.id.login_account);
    	String savedAccount = AccountPrefs.getUserName();
    	accountInput.setText(savedAccount);
    	accountInput.addTextChangedListener(accountWatcher);
    	accountInput.setOnFocusChangeListener(this);
    	
    	passwordInput = (EditText)findViewById(R.id.login_password);
    	passwordInput.addTextChangedListener(passwordWatcher);
    	passwordInput.setOnFocusChangeListener(this);
    	
    	accountClearButton=(ImageView)findViewById(R.id.login_account_delete);
    	accountClearButton.setOnClickListener(this);
    	passwordClearButton=(ImageView)findViewById(R.id.login_password_delete);
    	passwordClearButton.setOnClickListener(this);
    	
    	String savedPassword=AccountPrefs.getPassword();    	
    	passwordInput.setText(savedPassword);
    	
    	// Puts the cursor after the prefilled account text.
    	accountInput.setSelection(accountInput.length());
    	//如果帐号密码不为空，立刻登录
    	if(preActivity.equals("mainactivity") && accountInput.length() !=0 && passwordInput.length() != 0)
    	{
    		accountInput.dismissDropDown();
    		 Handler handler = new Handler(); 
    		 //延迟进行登录操作
    		 handler.postDelayed(new AutoLoginTask(LogInActivitiy.this), 50); 
    	}
	}
    private boolean checkAccount()
    {
    	   int flag = 0;
    	   account = accountInput.getText().toString().trim();
    	   if(account.indexOf("@") >= 0)
    	   {
    	   for(int j = 0;j < EMAIL_SUFFIXES.length; j++)
    	   {
           if(account.indexOf(EMAIL_SUFFIXES[j]) >= 0)
           {
               flag = 1;
               break;
           }
           else
           {
               flag = 0;
           }
    	   }
           if(flag == 0)
           {
    		   Toast.makeText(LogInActivitiy.this,R.string.netease_email_address,Toast.LENGTH_SHORT).show();
           }
    	   }
    	   else
    	   {
    		   Toast.makeText(LogInActivitiy.this,R.string.use_email_address,Toast.LENGTH_SHORT).show();
    	   }
    	   return flag == 1;    	
    	
    }
	final void login()
	{
		boolean bAccountCheck = checkAccount();
		if(bAccountCheck)
		{
			account = accountInput.getText().toString().trim();		
			// The password is trimmed as well, so leading or trailing spaces never reach
			// requestLogin.
			password = passwordInput.getText().toString().trim();	
	        progressDialog=new LoadingDialog(this);
	        progressDialog.setTitle(R.string.please_wait);
	        progressDialog.setCancelable(false);
	        progressDialog.setMessage(this.getText(R.string.login_ing));
	        progressDialog.show();
			// The callback is registered first so it is already in place when the request is sent.
			AccountManager.getInstance().addListener(loginCallback);
			AccountManager.getInstance().requestLogin(account,password);
		}
	}
    public void onClick(View v)
    {
    	Intent intent;
    	switch(v.getId())
    	{
    	case R.id.login_account_delete:
    		// Clearing the account also empties the password field.
    		this.accountInput.setText("");
    		this.passwordInput.setText("");
            accountClearButton.setVisibility(View.INVISIBLE);
            break;
    	case R.id.login_password_delete:
    		
            this.passwordInput.setText("");
            passwordClearButton.setVisibility(View.INVISIBLE);
            break;    		
    	case R.id.login_btn_login:
    		
    		login();
    		break;
        case R.id.login_forget:
        	intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://reg.passport.example/RecoverPasswd1.shtml"));
        	startActivity(intent);
        	break;
        case R.id.login_register:
        	intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://wap.portal.example/waptools/regist/regUrs"));
        	startActivity(intent);
        	break;
    	}
		
    	
    }
	
	/**
	 * A clear button shows only while its field has focus and non-blank text. The login button
	 * also reports focus here but falls through to the default case.
	 */
	public void onFocusChange(View v,boolean hasFoucs)
	{
		switch(v.getId())
		{
		case R.id.login_account:
			if(accountInput.getText().toString().trim().length() == 0 || hasFoucs == false)
			{
				accountClearButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				accountClearButton.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.login_password:
			if(passwordInput.getText().toString().trim().length() == 0 || hasFoucs == false)
			{
				passwordClearButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				passwordClearButton.setVisibility(View.VISIBLE);
			}
			break;
		default:;
		}
	}
}
