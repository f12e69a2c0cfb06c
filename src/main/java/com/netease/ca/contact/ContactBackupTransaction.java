/*
 * Imports contacts from a CSV or VCF file into the current account, or exports that account's
 * contacts to one, as a transaction run by the engine. The factory methods set the task type, and
 * execute switches on it; the path set there is read in both branches. An import decodes the file,
 * inserts contacts in batches of at most 150 through the account manager and then refreshes
 * pinyin. An export reads all of the account's contacts and writes them in the format that matches
 * the extension. Either way the listener gets the contact count or an error code, and the
 * transaction removes itself from its engine at the end of execute.
 */
package com.netease.ca.contact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.net.Logger;
import com.netease.ca.data.model.Contact;
import com.netease.ca.transaction.ResponseTransaction;
import com.netease.ca.transaction.TransactionEngine;
import com.netease.ca.search.AccountManager;

public final class ContactBackupTransaction extends ResponseTransaction {

	/**
	 * The import source or export target. Its extension, .csv or .vcf, picks the codec; with any
	 * other extension nothing is read or written.
	 */
	private String path;
	
	private ContactBackupTransaction(TransactionEngine engine, int taskType){
		super(engine, taskType);
	}
	
	public static ContactBackupTransaction createImport(TransactionEngine engine, String path){
		// Task type 1016 selects the import branch in execute, and 1017 below selects export.
		ContactBackupTransaction task = new ContactBackupTransaction(engine, 1016);
		task.path = path;
		return task;
	}
	
	public static ContactBackupTransaction createExport(TransactionEngine engine, String path){
		ContactBackupTransaction task = new ContactBackupTransaction(engine, 1017);
		task.path = path;
		return task;
	}
	
	@Override
	public final void execute(){
		switch(getType()){
		case 1016:
			Logger.info("ContactBackupTransaction", "import path = " + path);
			try{
				File file = new File(path);
				// A missing file reports -1012 without refreshing pinyin. The break only leaves
				// the switch, so the transaction is still removed from the engine.
				if (!file.exists()) {
					notifyListener(-1012, getType(), getSequenceId());
					break;
				}
				
				int resultCount = 0;
				if(path.endsWith(".csv")){
					Contact[] contacts = ContactCodec.readFile(path);
					if(contacts != null && contacts.length > 0){
						Logger.debug("ContactBackupTransaction", "csv contact count = " + contacts.length);
						// Contacts are collected and flushed every 150, then the remainder is
						// flushed; for example, 320 contacts go in as 150, 150 and 20.
						Vector vec = new Vector();
						for(int i=0; i<contacts.length; i++){						
							vec.add(contacts[i]);
							if(vec.size() >= 150){
								Contact[] result = (Contact[])vec.toArray(new Contact[0]);
								AccountManager.getInstance().batchAddContacts(result, AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
								Logger.debug("ContactBackupTransaction", "insert " + vec.size() + " contact success!");
								vec.clear();
							}
						}
						if(vec.size() > 0){
							Contact[] result = (Contact[])vec.toArray(new Contact[0]);
							AccountManager.getInstance().batchAddContacts(result, AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
							Logger.debug("ContactBackupTransaction", "insert " + vec.size() + " contact success!");
							vec.clear();
						}
						Logger.debug("ContactBackupTransaction", "import csv complete!");
						// The reported count is the number of contacts read from the file, not a
						// number confirmed by the inserts.
						resultCount = contacts.length;
					}
				}else if(path.endsWith(".vcf")){
					FileInputStream fis = new FileInputStream(file);
					byte[] bytes = new byte[fis.available()];
					try {
						fis.read(bytes);
					} finally {
						fis.close();
					}
					
					// The bytes are decoded with the platform default charset.
					String text = new String(bytes);
					Vector vec = VCardCodec.parseVCard(text);
					if(vec != null && vec.size() > 0){
						Logger.debug("ContactBackupTransaction", "vcf contact count = " + vec.size());
						Vector tmp = new Vector();
						for(int i=0; i<vec.size(); i++){
							tmp.add(vec.get(i));
							if(tmp.size() >= 150){
								Contact[] result = (Contact[])tmp.toArray(new Contact[0]);
								AccountManager.getInstance().batchAddContacts(result, AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
								Logger.debug("ContactBackupTransaction", "insert " + tmp.size() + " contact success!");
								tmp.clear();
							}
						}
						if(tmp.size() > 0){
							Contact[] result = (Contact[])tmp.toArray(new Contact[0]);
							AccountManager.getInstance().batchAddContacts(result, AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
							Logger.debug("ContactBackupTransaction", "insert " + tmp.size() + " contact success!");
							tmp.clear();
						}
						Logger.debug("ContactBackupTransaction", "import vcf complete!");
						resultCount = vec.size();
					}
				}
				// Reached for any extension. With neither .csv nor .vcf, nothing is inserted and a
				// count of 0 is reported as success.
				AccountManager.getInstance().refreshPinyin();
				notifyListener(getType(), getSequenceId(), Integer.valueOf(resultCount));
			}catch(Exception e){
				e.printStackTrace();
				Logger.error("ContactBackupTransaction", "contact import err = " + e.getMessage());
				// Pinyin is refreshed on failure as well, because batches inserted before the
				// exception are not undone here.
				AccountManager.getInstance().refreshPinyin();
				notifyListener(-1012, getType(), getSequenceId());
			}
			break;
		case 1017:
			Logger.info("ContactBackupTransaction", "export path = " + path);
			try {							
				Contact[] contacts = AccountManager.getInstance().getContacts(AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
				if(contacts != null && contacts.length > 0){
					if(path.endsWith(".csv")){
						ContactCodec.writeFile(contacts, path);
					}else if(path.endsWith(".vcf")){
						String text = VCardCodec.toVCard(contacts);
						File file = new File(path);
						FileOutputStream fos = new FileOutputStream(file);
						try {
							fos.write(text.getBytes());
						} finally {
							fos.close();
						}
					}					
				}else{
					// With no contacts, any file at the target path is deleted and recreated
					// empty, and the reported count is 0.
					File file = new File(path);
					if(file.exists()){
						file.delete();
					}
					file.createNewFile();
				}		
				
				// This is the count of contacts read, even when the extension matched neither
				// format and nothing was written.
				int resultCount = 0;
				if(contacts != null){
					resultCount = contacts.length;
				}
				notifyListener(getType(), getSequenceId(), Integer.valueOf(resultCount));
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("ContactBackupTransaction", "contact export err = " + e.getMessage());
				notifyListener(-1013, getType(), getSequenceId());
			}
			break;
		}
		// Runs after every branch, including the early break for a missing import file.
		getEngine().remove(this);
	}
		
	@Override
	public final short checkStatus(int errCode) {
		return 0;
	}
	
	@Override
	public final short checkStatus(Object packet) {
		return 0;
	}

}
