/*
 * Times contact operations against ContactDao from a test screen, appending the results to an
 * EditText. The get-account button must be tapped first: it sets currentAccount to the first
 * account returned or to a fixed demo account. The add and read handlers dereference
 * currentAccount, so they throw if it is still null. Adding runs 5 batches of 100 generated
 * contacts and times each batchAddContacts call. Reading times one getContacts call. A null result
 * counts as failure.
 */
package com.netease.ca.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.netease.ca.R;
import com.netease.ca.data.model.Account;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactDetail;
import com.netease.ca.data.model.NicknameEntry;
import com.netease.ca.data.store.AccountStore;
import com.netease.ca.data.local.db.ContactDao;

public class WubinTestActivity extends Activity implements View.OnClickListener{
    
    private Account currentAccount;
    private EditText timeView;
    /**
     * Declared through the AccountStore type; onCreate assigns a ContactDao.
     */
    private AccountStore contactService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        contactService = new ContactDao();
        ((Button)findViewById(R.id.getAccount)).setOnClickListener(this);
        ((Button)findViewById(R.id.addContact)).setOnClickListener(this);
        ((Button)findViewById(R.id.getContact)).setOnClickListener(this);
        ((Button)findViewById(R.id.exportContact)).setOnClickListener(this);
        ((Button)findViewById(R.id.importContact)).setOnClickListener(this);
        timeView = (EditText) findViewById(R.id.time);
    }
    
    /**
     * Appends the operation label followed by the failure text on its own line.
     */
    private void appendFailure(String terminus){
        timeView.append(terminus + "失败");
        timeView.append("\n");
    }
    
    /**
     * Milliseconds are divided as whole numbers, so 2500 ms is shown as 2 seconds and anything
     * under 1000 ms as 0.
     */
    private void appendDuration(String terminus, long duration){
        timeView.append(terminus + "时间: " + duration/1000 + "秒");
        timeView.append("\n");
        
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
        case R.id.getAccount:
            Account[] list = contactService.getAccounts();
            // A null or empty account list falls back to the fixed demo account.
            if(null == list || 0 == list.length ){
                currentAccount = new Account();
                currentAccount.accountName = "demo_user@mail.example";
                currentAccount.accountType = "163.com";
                timeView.append("帐号名称: " + currentAccount.accountName);
                timeView.append("帐号类型: " + currentAccount.accountType);
                timeView.append("\n");
            }else{
                currentAccount = list[0];
                timeView.append("帐号名称3: " + currentAccount.accountName);
                timeView.append("帐号类型3: " + currentAccount.accountType);
                timeView.append("\n");                
            }
            
            break;
        case R.id.addContact:
            long startTime;
            // Each batch builds its array before the clock starts, so only the database call is
            // timed.
            for(int i=0; i<5; i++){
                Contact[] contacts = createTestContacts();
                startTime = System.currentTimeMillis();
                long[] ids = contactService.batchAddContacts(contacts, currentAccount.accountName, currentAccount.accountType);
                // A null id array is treated as failure. A non-null one is not checked further.
                if(null != ids){
                    appendDuration("添加", System.currentTimeMillis() - startTime);
                }
                else{
                    appendFailure("添加");
                }
            }
            break;
        case R.id.getContact:
            startTime = System.currentTimeMillis();
            Contact[] contacts = contactService.getContacts(currentAccount.accountName, currentAccount.accountType);
            if(null != contacts){
                appendDuration("读取", System.currentTimeMillis() - startTime);
            }
            else{
                appendFailure("读取");
            }
            break;
        // Export and import are wired to buttons but do nothing.
        case R.id.exportContact:
            break;
        case R.id.importContact:
            break;
        }
        
    }

    /**
     * Builds 100 contacts that are identical except for the index 0 to 99 appended to displayName.
     * Each contact has one nickname, one note and three phone entries typed 1, 2 and 3.
     */
    private static Contact[] createTestContacts() {
        Contact[] contacts = new Contact[100];
        ContactDetail[] details;
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = new Contact();

            contacts[i].givenName = "小";
            contacts[i].familyName = "羊";
            contacts[i].middleName = "棉";
            contacts[i].displayName = "小绵羊" + i;
            contacts[i].nicknames = new NicknameEntry[]{ new NicknameEntry() };
            contacts[i].nicknames[0].name = "小口耐";
            contacts[i].notes = new String[]{ "哈哈" };
            contacts[i].phoneticFamilyName = "wang王";
            contacts[i].phoneticMiddleName = "ming明";
            contacts[i].phoneticGivenName = "xiao小";
            details = new ContactDetail[3];

            details[0] = new ContactDetail();
            details[0].number = "10000000000";
            details[0].type = 1;
            details[0].label = "手机";

            details[1] = new ContactDetail();
            details[1].number = "00000000";
            details[1].type = 2;
            details[1].label = "家庭";

            details[2] = new ContactDetail();
            details[2].number = "12345678969";
            details[2].type = 3;
            details[2].label = "办公";

            contacts[i].phones = details;
        }
        return contacts;
    }
}
