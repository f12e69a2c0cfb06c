/*
 * Shows the settings screen: the synced accounts with their contact counts, the retain-mode
 * choice, the signed-in user and the app version. onCreatePage inflates one row per account from
 * AccountManager. Each row's id is its index, which also indexes the radioImages vector, and all
 * rows share one click listener built from SwitchAccountClickListener. The row that matches the
 * saved account name and type in AccountPrefs is marked selected, and selectedIndex records it.
 * Retain mode is stored as 1 or 0 through AccountPrefs. The switch button opens LogInActivitiy
 * tagged with "preactivity" = "setactivity", and onPageBack refreshes the name shown when that
 * page returns.
 */
package com.netease.ca.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.AccountPrefs;
import com.netease.ca.data.model.Account;
import com.netease.ca.search.AccountManager;
import com.netease.ca.search.SyncListener;
import com.netease.ca.util.CommonUtils;
import com.netease.ca.view.LoadingDialog;

import java.util.Vector;

public class SetActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Rows of the list, in display order; holds a single placeholder when no account exists.
	 */
	Account[] accounts;
	/**
	 * Index of the row whose radio image is drawn selected.
	 */
	int selectedIndex;
	private ImageView retainEmailImage;
	private ImageView retainPhoneImage;
	private TextView accountNameText;
	private Button switchAccountButton;
	/**
	 * Radio ImageViews in row order; position i belongs to the row whose view id is i.
	 */
	Vector radioImages;
	LoadingDialog progressDialog;

	@Override
	public final void onCreatePage() { 
		super.onCreatePage();
		setContentView(R.layout.set);
		radioImages = new Vector();    // 存放选择方式的按钮
		
		
//我的系统-->设置：获取联系人列表(显示用户当前同步的联系人对应的标识<邮箱/手机号>以及数量)
		LinearLayout linearLayout=(LinearLayout) findViewById(R.id.synAccountList);	
		// When getAccounts returns an empty array, a single placeholder row is shown instead, so
		// the list is never empty.
		accounts = AccountManager.getInstance().getAccounts();	
		LayoutInflater inflater = getLayoutInflater();
		if(accounts.length==0){
			// The placeholder has only a name, so its type stays null when passed to countRawContacts
			// and compared below.
			Account tmp = new Account();
			tmp.accountName = getString(R.string.phone_default);
			accounts = new Account[]{tmp};
		}
		for(int i = 0; i < accounts.length; i++ ){
			View linearLayout_item = inflater.inflate(R.layout.syn_account_list_item, null);
			linearLayout_item.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					CommonUtils.dipToPx(this, 60.0F)));
			((TextView) linearLayout_item.findViewById(R.id.synAccountName))
					.setText(accounts[i].accountName);
			int contact_num =AccountManager.getInstance().countRawContacts(
					accounts[i].accountName, accounts[i].accountType);
			((TextView) linearLayout_item.findViewById(R.id.contactNumber))
					.setText("("+contact_num+ getString(R.string.what_number_contact)+ ")");
			
			ImageView imageView1 = (ImageView) linearLayout_item.findViewById(R.id.synAccountRadioImage);
			radioImages.add(imageView1);		
			// The row's id is its index, so the shared click listener can find the matching
			// account and radio image.
			linearLayout_item.setId(i);
			// itemClickListener is a field initializer, so it is already set when onCreatePage
			// runs.
			linearLayout_item.setOnClickListener(itemClickListener);
			String accountName = AccountPrefs.getAccountName();
			String accountType = AccountPrefs.getAccountType();
			// With no saved account, every row is drawn selected and selectedIndex ends on the
			// last row. For example, 3 accounts give three selected radios and selectedIndex 2.
			if (accountName.equals("") && accountType.equals("")) {		// 当前同步的联系人对应的按钮标识
				imageView1.setImageResource(R.drawable.radio_selected);
				selectedIndex = i;
			} else {
				// The placeholder's null type never equals the saved type, so it is matched only
				// through the empty-prefs branch above.
				if (accountName.equals(accounts[i].accountName) && accountType.equals(accounts[i].accountType)) {
					imageView1.setImageResource(R.drawable.radio_selected);
					selectedIndex = i;
				} else
					imageView1.setImageResource(R.drawable.radio_unselected);
			}			
			linearLayout.addView(linearLayout_item);		
			// A divider goes between rows but not after the last one.
			if( i != accounts.length - 1 ){
				ImageView imageView = new ImageView(this);
				imageView.setImageResource(R.drawable.list_line);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				linearLayout.addView(imageView);
			}
		}		
		((RelativeLayout)findViewById(R.id.save_email)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.save_phone)).setOnClickListener(this);	
		
		retainEmailImage=(ImageView)findViewById(R.id.retainEmail);
		retainPhoneImage=(ImageView)findViewById(R.id.retainPhone);
		// Mode 1 marks the email row. Every other value marks the phone row.
		if(AccountPrefs.getRetainMode()==1){
			retainEmailImage.setImageResource(R.drawable.radio_selected);
			retainPhoneImage.setImageResource(R.drawable.radio_unselected);			
		}else{
			retainEmailImage.setImageResource(R.drawable.radio_unselected);
			retainPhoneImage.setImageResource(R.drawable.radio_selected);
		}		
		
//		帐号信息
		accountNameText = (TextView) findViewById(R.id.accountName);
		switchAccountButton = (Button) findViewById(R.id.btnSwitchAccount);
		switchAccountButton.setOnClickListener(this);
		
		String name = AccountPrefs.getUserName();
		// An empty user name means no account is set, so the button offers setup instead of
		// switching.
		if (name.equals("")) {
			accountNameText.setText(R.string.have_not_set_account);
			switchAccountButton.setText(R.string.set_account);
		} else {
			accountNameText.setText(name);
			switchAccountButton.setText(R.string.switch_account);
		}
		
// show current version		
		TextView versionText = (TextView) findViewById(R.id.version);
		// This literal is shown only if looking up the package's own version name fails.
		String ver = "1.9.0";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			ver = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionText.setText(getString(R.string.current_version)+":v"+ver);
	}
	
	SyncListener syncListener = new SetCallback(this);
	
	@Override
	public final void onPageBack(Class pageClass, Bundle userData){
		String name = AccountPrefs.getUserName();
		// Only a non-empty name is written back; an empty one leaves the current text as it is.
		if (!name.equals("")) {
			accountNameText.setText(name);
			switchAccountButton.setText(R.string.switch_account);
		}
	}
	
	private View.OnClickListener itemClickListener = new SwitchAccountClickListener(this);

	@Override
	public void onClick(View v) {
		
		Bundle bundle = null;
		switch(v.getId()){
		case R.id.save_email:
			// The preference and images are written only when the mode actually changes.
			if(AccountPrefs.getRetainMode()!=1){
			AccountPrefs.setRetainMode(1);
			retainEmailImage.setImageResource(R.drawable.radio_selected);
			retainPhoneImage.setImageResource(R.drawable.radio_unselected);					
			}
			break;
		case R.id.save_phone:
			if(AccountPrefs.getRetainMode()!=0){
			AccountPrefs.setRetainMode(0);
			retainEmailImage.setImageResource(R.drawable.radio_unselected);
			retainPhoneImage.setImageResource(R.drawable.radio_selected);			
			}
			break;
		case R.id.btnSwitchAccount:
			bundle = new Bundle();
			// Tells the login screen which page opened it.
			bundle.putString("preactivity", "setactivity");
			ActivityIntentParams aip = new ActivityIntentParams(false, -1, bundle);
			ActivityStack.getInstance().startActivityWithOptions(LogInActivitiy.class, aip);
			break;
		}
	}
}
