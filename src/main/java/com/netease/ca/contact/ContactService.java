/*
 * Serves as the single transaction engine for contact work. Each submit method builds one
 * transaction, attaches the caller's listener, queues it and returns its sequence id, which
 * cancelTransaction accepts. The SocketConnection made in the constructor is the engine's channel
 * and is also handed to login transactions, and the login paths close it first. deliverResponse
 * looks at responses whose header sid is 2 and restarts the listener stored by startSession after
 * a 200 reply with cid 2 or after any non-200 reply. It then passes every response on to the base
 * engine.
 */
package com.netease.ca.contact;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.net.Logger;
import com.netease.ca.data.model.Contact;
import com.netease.ca.net.transaction.RestartableTransaction;
import com.netease.ca.transaction.Transaction;
import com.netease.ca.transaction.TransactionEngine;
import com.netease.ca.transaction.TransactionListener;
import com.netease.ca.packet.Packet;
import com.netease.ca.packet.PacketHeader;
import com.netease.ca.packet.PropertyMap;
import com.netease.ca.packet.SocketConnection;

/**
 * Dispatches the contact transactions.
 * */
public final class ContactService extends TransactionEngine {
	
	/**
	 * Created lazily by getInstance.
	 */
	private static ContactService instance = null;
	
	/**
	 * Stored by startSession and kept for later responses; this class never clears it.
	 */
	private RestartableTransaction restartListener;
	private SocketConnection loginHandler = null;
	
	/**
	 * register our message handler
	 */
	public ContactService() {
		super();
		// The SocketConnection is made this engine's channel and is also passed to every login
		// transaction.
		loginHandler = new SocketConnection(this);
		this.setChannel(loginHandler);
    }
	
	/**
	 * The listener is set before submit, and the returned sequence id is the value
	 * cancelTransaction takes.
	 */
	private short execute(Transaction task, TransactionListener callback){
		task.setListener(callback);
		submit(task);
		return task.getSequenceId();
	}
	
	/**
	 * the only instance of this
	 */
	public final static ContactService getInstance(){
    	// Created on the first call, with no locking around the null check.
    	if(instance == null){
    		instance = new ContactService();
    	}
    	return instance;
    }
		
	public final short submitContactSync(int syncType, String userName, int contactTotal, TransactionListener callback) {
		Transaction task = ContactSyncTransaction.create(syncType, this, userName, contactTotal);
		return execute(task, callback);
	}
	
	public final short submitInitAccount(TransactionListener callback) {
		return execute(SyncTask.newInitAccount(this), callback);
	}
	
	public final short submitRecover(String account, long recoverPoint, int policy, TransactionListener callback) {
		Transaction task = ContactRecoverTransaction.create(this, account, recoverPoint, policy);
		return execute(task, callback);
	}
	
	public final short submitContactCount(String loginName, TransactionListener callback) {
		Transaction task = ContactCountTransaction.create(this, loginName);
		return execute(task, callback);
	}
	
	public final short submitLogin(String userName, String credential, TransactionListener callback) {
		// The shared connection is closed before each login, so the login transaction starts on a
		// closed channel.
		closeConnection();
		Transaction task = LoginTransaction.create(loginHandler, this, userName, credential);
		return execute(task, callback);
	}
	
	public final short submitMerge(long[] otherIds, Contact merged, TransactionListener callback) {
		return execute(SyncTask.newMerge(this, otherIds, merged), callback);
	}
	
	public final short submitAddToGroup(long[] ids, long groupId, TransactionListener callback) {
		return execute(SyncTask.newAddToGroup(this, ids, groupId), callback);
	}
	
	public final short submitDeleteGroups(long[] ids, TransactionListener callback) {
		return execute(SyncTask.newDeleteGroups(this, ids), callback);
	}
	
	public final short submitSameNameSearch(String accountName, String accountType, TransactionListener callback) {
		return execute(SyncTask.newSameNameSearch(this, accountName, accountType), callback);
	}
	
	public final short submitImport(String path, TransactionListener callback) {
		return execute(ContactBackupTransaction.createImport(this, path), callback);
	}
	
	public final short submitRefreshPinyin(TransactionListener callback) {
		return execute(SyncTask.newRefreshPinyin(this), callback);
	}
	
	public final short submitDeleteContacts(long[] ids, TransactionListener callback) {
		return execute(SyncTask.newDeleteContacts(this, ids), callback);
	}
	
	public final short submitRemoveFromGroup(long[] ids, long groupId, TransactionListener callback) {
		return execute(SyncTask.newRemoveFromGroup(this, ids, groupId), callback);
	}
	
	public final short submitExport(String path, TransactionListener callback) {
		return execute(ContactBackupTransaction.createExport(this, path), callback);
	}
	
	public final short submitReloadAccount(TransactionListener callback) {
		return execute(SyncTask.newReloadAccount(this), callback);
	}
	
	@Override
	public final void stop() {
		super.stop();
		// The engine is stopped before the socket is closed.
		closeConnection();
    }
	
	public final void startSession(RestartableTransaction listener) {
		restartListener = listener;
		closeConnection();
		// Uses the stored user name and password and passes no callback, so the outcome is handled
		// through deliverResponse and the stored restart listener.
		execute(LoginTransaction.create(loginHandler, this, AccountPrefs.getUserName(), AccountPrefs.getPassword()), null);
	}
	
	@Override
	public final void deliverResponse(Short key, Object response) {
		Packet packet = (Packet)response;
		PacketHeader header = packet.getHeader();
		// Only packets with sid 2 can trigger a restart; all others go straight to the base
		// engine.
		if(header.sid == 2){
			if(header.res == 200){
				if(header.cid == 2){
					try {
						PropertyMap map = packet.readMap();
						Logger.debug("ContactService", "interval = "
								+ map.getInt(131073));			
						Logger.debug("ContactService", "default interval = "
								+ map.getInt(131074));			
						Logger.debug("ContactService", "version = "
								+ map.getInt(131075));			
						Logger.debug("ContactService", "first = "
								+ (map.getInt(131076) != 0));			
					} catch (Exception e) {
						Logger.debug("ContactService", "parse login packet err = "
								+ e.getMessage());			
					}					
					if(restartListener != null){
						Logger.debug("ContactService", "restart transaction 1");			
						restartListener.restart();
					}
				}
			}else{
				// Any non-200 reply with sid 2 also restarts the registered transaction.
				if(restartListener != null){
					Logger.debug("ContactService", "restart transaction 2");			
					restartListener.restart();
				}
			}
		}
		// Every response reaches the base engine, whatever the branch above did.
		super.deliverResponse(key, response);
	}
	
	public final void closeConnection(){
		if(loginHandler != null){
			loginHandler.close();
		}
	}

	/**
	 * Passes sequenceId to cancel unchanged.
	 */
	public final void cancelTransaction(short sequenceId) {
		cancel(sequenceId);
	}
	
}
