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
	 * Created lazily on the first getInstance call.
	 */
	private static ContactService instance = null;
	
	private RestartableTransaction restartListener;
	private SocketConnection loginHandler = null;
	
	/**
	 * register our message handler
	 */
	public ContactService() {
		super();
		// The SocketConnection is made owner of this engine and is also passed to every login
		// transaction.
		loginHandler = new SocketConnection(this);
		this.setOwner(loginHandler);
    }
	
	private short execute(Transaction task, TransactionListener callback){
		// The listener is set before submit so it is in place however soon the task reports. A
		// null callback means no caller is notified.
		task.setListener(callback);
		submit(task);
		return task.getSequenceId();
	}
	
	/**
	 * the only instance of this
	 */
	public final static ContactService getInstance(){
    	if(instance == null){
    		instance = new ContactService();
    	}
    	return instance;
    }
		
	public final short submitTyped(int uiType, String userName, int version, TransactionListener callback) {
		Transaction task = ContactSyncTransaction.create(uiType, this, userName, version);
		return execute(task, callback);
	}
	
	public final short submitFetch(TransactionListener callback) {
		return execute(SyncTask.newLoadAll(this), callback);
	}
	
	public final short submitRecover(String account, long recoverPoint, int policy, TransactionListener callback) {
		Transaction task = ContactRecoverTransaction.create(this, account, recoverPoint, policy);
		return execute(task, callback);
	}
	
	public final short submitQuery(String loginName, TransactionListener callback) {
		Transaction task = ContactCountTransaction.create(this, loginName);
		return execute(task, callback);
	}
	
	public final short submitLogin(String headCode, String credential, TransactionListener callback) {
		// Closes the current connection before a new login starts.
		resetHandler();
		Transaction task = LoginTransaction.create(loginHandler, this, headCode, credential);
		return execute(task, callback);
	}
	
	public final short submitContactUpdate(long[] recoverList, Contact myContact, TransactionListener callback) {
		return execute(SyncTask.newUpload(this, recoverList, myContact), callback);
	}
	
	public final short submitContactQuery(long[] primary, long secondary, TransactionListener callback) {
		return execute(SyncTask.newMove(this, primary, secondary), callback);
	}
	
	public final short submitContactIds(long[] ids, TransactionListener callback) {
		return execute(SyncTask.newDelete(this, ids), callback);
	}
	
	public final short submitAccountQuery(String loginName, String credential, TransactionListener callback) {
		return execute(SyncTask.newLogin(this, loginName, credential), callback);
	}
	
	public final short submitImport(String path, TransactionListener callback) {
		return execute(ContactBackupTransaction.createImport(this, path), callback);
	}
	
	public final short submitSync(TransactionListener callback) {
		return execute(SyncTask.newLogout(this), callback);
	}
	
	public final short submitContactDeleteAll(long[] set, TransactionListener callback) {
		return execute(SyncTask.newRestore(this, set), callback);
	}
	
	public final short submitContactDelete(long[] ids, long moveSize, TransactionListener callback) {
		return execute(SyncTask.newCopy(this, ids, moveSize), callback);
	}
	
	public final short submitExport(String existed, TransactionListener callback) {
		return execute(ContactBackupTransaction.createExport(this, existed), callback);
	}
	
	public final short submitLogout(TransactionListener callback) {
		return execute(SyncTask.newReset(this), callback);
	}
	
	@Override
	public final void stop() {
		super.stop();
		resetHandler();
    }
	
	public final void startSession(RestartableTransaction listener) {
		// The listener is kept so deliverResponse can restart it after the login reply. Login uses
		// stored credentials and has no UI callback.
		restartListener = listener;
		resetHandler();
		execute(LoginTransaction.create(loginHandler, this, AccountPrefs.getUserName(), AccountPrefs.getPassword()), null);
	}
	
	@Override
	public final void deliverResponse(Short checksum, Object response) {
		Packet packet = (Packet)response;
		PacketHeader header = packet.getHeader();
		// For sid 2, a 200 reply restarts only when cid is 2. Any non-200 reply restarts
		// regardless of cid.
		if(header.sid == 2){
			if(header.res == 200){
				if(header.cid == 2){
					// The map is only logged; parse errors are swallowed and the restart still
					// happens.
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
				if(restartListener != null){
					Logger.debug("ContactService", "restart transaction 2");			
					restartListener.restart();
				}
			}
		}
		// Every response is forwarded to the engine, after any restart.
		super.deliverResponse(checksum, response);
	}
	
	public final void resetHandler(){
		if(loginHandler != null){
			loginHandler.close();
		}
	}

	/**
	 * Passes res to cancel unchanged.
	 */
	public final void dispatchCode(short res) {
		cancel(res);
	}
	
}
