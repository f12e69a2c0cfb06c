/*
 * Rebuilds the current account's local contacts from a VCF backup named after a recover point,
 * optionally after a request to the server. The policy decides the flow: 0 sends a request and
 * rebuilds from the file once a 200 response arrives, 1 rebuilds from the file at once without any
 * request, and 2 sends the request and only reports the response. While a request is pending,
 * onStart schedules a timeout task and both checkStatus variants cancel it. recoverContacts
 * compares the VCF against the local id-to-version entries and applies deletes, then updates, then
 * inserts.
 */
package com.netease.ca.contact;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.net.Logger;
import com.netease.ca.net.TimerManager;
import com.netease.ca.data.model.AccountRecord;
import com.netease.ca.data.model.Contact;
import com.netease.ca.transaction.ResponseTransaction;
import com.netease.ca.transaction.TransactionEngine;
import com.netease.ca.packet.Packet;
import com.netease.ca.packet.ProtocolFactory;
import com.netease.ca.search.AccountManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * logic to rebuild local contacts after retrieved data from server 
 */

public final class ContactRecoverTransaction extends ResponseTransaction {
	
	private String account;
	private long recoverPoint;
	/**
	 * Chooses the flow in execute, where only 0, 1 and 2 are handled; any other value makes
	 * execute do nothing.
	 */
	private int policy;
		
	/**
	 * The pending timeout task, or null. onStart cancels any earlier one, so at most one is
	 * scheduled at a time.
	 */
	private RecoverTimeoutTask timeoutTimer;
		
	private ContactRecoverTransaction(TransactionEngine engine){
		super(engine, 1013);
	}
	
	public static ContactRecoverTransaction create(TransactionEngine engine, String account, long recoverPoint, int policy){
		ContactRecoverTransaction task = new ContactRecoverTransaction(engine);
		task.account = account;
		task.recoverPoint = recoverPoint;
		task.policy = policy;
		return task;
	}
	
	/**
	 * Does nothing when no timer is pending, so both response paths can call it unconditionally.
	 */
	private void stopTimeoutTimer(){
		if(timeoutTimer != null){
			TimerManager.getInstance().cancel(timeoutTimer);
			timeoutTimer = null;
			Logger.debug("ContactRecoverTransaction", "stop time out timer!!!");
		}
	}
	
	private void recoverContacts(){
		
		// 0.导入VCF文件
		
		String recoverPath = CaApp.getInstance().getRecoverPath();
		// The file name is the recover path followed by the recover point; for example, a point of
		// 1700 gives recoverPath + "1700.vcf".
		String filePre = recoverPath + recoverPoint;
		String filePath = filePre + ".vcf";		
		Vector vec = VCardCodec.importVCardFile(filePath);
		Logger.info("ContactRecoverTransaction", "vcfImp_v2 vec = "
				+ (vec == null ? 0 : vec.size()));
		
		// 1.将本地联系人(用户id->联系人版本号)字典表读入内存
		// 2.遍历VCF中的联系人,在字典表中查找该联系人,记录找到的版本
		// 3.如果VCF中的联系人不在字典表中,那么这个联系人就被作为新联系人添加
		// 4.如果VCF中的联系人在字典表中,且本地版本号大于VCF中的版本号,本地联系人内容就被VCF中的内容更新
		// 5.处理VCF中遍历完成后, 剩余在字典表中的id肯定是不存在服务器上的, 因此被删除
		// 经过以上多有步骤, 通过索引把上面各种操作对应的联系人项分别添加到three individual vector, as follows
		// toDelete; toInsert; toUpdate
		
		Vector toDelete = new Vector();
		Vector toInsert = new Vector();
		Vector toUpdate = new Vector();
		
		// Maps local contact ids to versions. Each id matched by the VCF is removed, so whatever
		// remains after the loop exists only locally and is deleted.
		Hashtable table = AccountManager.getInstance().getRawContactVersions(
				AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
		if (vec != null && vec.size() > 0) {
			for (int i = 0; i < vec.size(); i++) {
				Contact contact = (Contact) vec.get(i);
				// Contacts without a server id are never matched against local ids; they are always
				// inserted.
				if (contact.serverId == null || contact.serverId.trim().length() <= 0) {
					toInsert.add(contact);
				} else {
					Integer version = table == null ? null : (Integer) table.get(contact.id);
					if (version == null) {
						toInsert.add(contact);
					} else {
						AccountRecord record = AccountManager.getInstance()
								.findServerRecord(contact.id);
						// The same id under a different server id counts as new. Its id stays in table,
						// so it is also in the delete list below.
						if (record == null || !record.serverId.equals(contact.serverId)) {
							toInsert.add(contact);
						} else {
							// Example: a local version of 5 against a VCF version of 3 queues an
							// update. A local 3 against a VCF 5 leaves the local contact
							// unchanged, but it is still taken out of the table, so it survives
							// the delete pass.
							if (version.intValue() > contact.version) {
								toUpdate.add(contact);
							}
							table.remove(Long.valueOf(contact.id));
						}
					}
				}
			}
		}
		if (table != null && table.size() > 0) {
			// The table keys are read back as Long in the delete loop below.
			toDelete.addAll(table.keySet());
		}
				
		// 6.删除toDelete这个vector中指定条目
		// (如果本地用户id不在服务器列表中,则删除本地联系人)
		if (toDelete.size() > 0) {
			// Deletes run first and remove both the contacts and their server records for ids the
			// VCF no longer backs.
			long[] ids = new long[toDelete.size()];
			for (int i = 0; i < toDelete.size(); i++) {
				Long id = (Long) toDelete.get(i);
				ids[i] = id.longValue();
			}
			AccountManager.getInstance().batchDeleteContacts(ids);
			AccountManager.getInstance().deleteServerRecords(ids);
		}

		// 7.更新toUpdate这个vector中指定条目的联系人信息
		// (id存在,并且本地版本号大于VCF中的版本号)
		if (toUpdate.size() > 0) {
			long[] ids = new long[toUpdate.size()];
			for (int i = 0; i < toUpdate.size(); i++) {
				Contact contact = (Contact) toUpdate.get(i);
				ids[i] = contact.id;
			}
			AccountManager.getInstance().batchUpdateContacts(ids, (Contact[])toUpdate.toArray(new Contact[0]));
		}

		// 8.插入toInsert这个vector中指定条目联系人信息
		// (名称为空, id不存在, 或者id存在并且名称不一致)
		if (toInsert.size() > 0) {
			Contact[] contacts = (Contact[]) toInsert.toArray(new Contact[0]);
			AccountManager.getInstance().batchAddContacts(contacts, AccountPrefs.getAccountName(), AccountPrefs.getAccountType());
		}

		// Reached only when every batch call returned normally; an exception propagates to execute
		// or checkStatus, which report -1009.
		AccountManager.getInstance().refreshPinyin();
		
	}
	
	@Override
	public final void execute(){
		switch(policy){
		case 0:			
			try {
				Logger.info("ContactRecoverTransaction", "recover point = " + recoverPoint);
				// Any exception while building or starting the request is reported as -1009 rather
				// than leaving execute.
				onStart(ProtocolFactory.getInstance().buildLongPacket(account, recoverPoint));
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("ContactRecoverTransaction", "POLICY_BOTH recover err = " + e.getMessage());
				notifyListener(-1009, getType(), getSequenceId());
			}	
			break;
		case 1:			
			try {
				recoverContacts();
				notifyListener(getType(), getSequenceId(), null);
			} catch (Exception e) {
				e.printStackTrace();	
				Logger.error("ContactRecoverTransaction", "POLICY_PHONE recover err = " + e.getMessage());
				notifyListener(-1009, getType(), getSequenceId());
			}
			// Policy 1 finishes synchronously, so the transaction removes itself right after
			// notifying.
			getEngine().remove(this);
			break;
		case 2:
			Logger.info("ContactRecoverTransaction", "recover point = " + recoverPoint);
			// Unlike policy 0, building and starting the request here is not inside a try, so an
			// exception leaves execute.
			onStart(ProtocolFactory.getInstance().buildLongPacket(account, recoverPoint));
			break;
		}	
	}
	
	@Override
	protected final void onStart(Object packet) {
		super.onStart(packet);
		// Cancelling the earlier timer first keeps a single timeout per request when onStart runs
		// again.
		if(timeoutTimer != null){
			TimerManager.getInstance().cancel(timeoutTimer);
			timeoutTimer = null;
		}
		timeoutTimer = new RecoverTimeoutTask(this);
		TimerManager.getInstance().schedule(timeoutTimer);
		Logger.debug("ContactRecoverTransaction", "start time out timer!!!");
	}
	
	@Override
	public final short checkStatus(int errCode) {
		stopTimeoutTimer();
		Logger.debug("ContactRecoverTransaction", "recover onPhaseResponseError code = " + errCode);
		notifyListener(-1009, getType(), getSequenceId());
		return 0;
	}
	
	@Override
	public final short checkStatus(Object response) {
		// The timer is stopped before the header is read. A res of 200 is success and anything
		// else reports -1009; for policy 0 the rebuild runs here, and if it throws, -1009 is
		// reported instead of success.
		stopTimeoutTimer();
		Packet packet = (Packet)response;
		Logger.debug("ContactRecoverTransaction", "recover onPhaseResponseSuccess code = " + packet.getHeader().res);
		if(packet.getHeader().res == 200){
			if(policy == 0){
				try {
					recoverContacts();
				} catch (Exception e) {
					Logger.error("ContactRecoverTransaction", "POLICY_BOTH recover err = " + e.getMessage());
					notifyListener(-1009, getType(), getSequenceId());
					return 0;
				}
			}
			notifyListener(getType(), getSequenceId(), null);
		}else{
			notifyListener(-1009, getType(), getSequenceId());
		}
		return 0;
	}
	
}
