/*
 * Carries one account or contact operation as a Transaction. Each static factory sets opType and
 * only the inputs that operation reads, and execute later switches on opType to call the
 * AccountManager singleton. Results go back through notifyListener: success passes the transaction
 * type, the sequence id and a payload, while failure passes -1011 first, followed by the type and
 * sequence id. The group-membership and contact-deletion cases work one id at a time, report each
 * processed id as a Long and stop early once isDone() is true. They end with a null payload unless
 * a group case has returned early on a failure.
 */
package com.netease.ca.contact;

import com.netease.ca.data.model.AppEntry;
import com.netease.ca.data.model.Contact;
import com.netease.ca.search.AccountManager;
import com.netease.ca.transaction.Transaction;
import com.netease.ca.transaction.TransactionEngine;

/**
 * Runs one account or contact operation and reports the result to the listener.
 */
public final class SyncTask extends Transaction {
    /**
     * Operation code set by the factory. execute branches on it, and a code with no case does
     * nothing.
     */
    private int opType;
    private String accountName;
    private String accountType;
    /**
     * Ids the operation acts on. They must not be null for the group, delete and merge operations,
     * since those cases pass or loop over them.
     */
    private long[] ids;
    /**
     * Target group for the add-to-group and remove-from-group operations.
     */
    private long groupId;
    /**
     * Contact saved by the merge operation; its id names the record that is updated.
     */
    private Contact contact;

    private SyncTask(TransactionEngine tm) {
        // Every SyncTask passes 1015 to Transaction, whatever its opType.
        super(tm, 1015);
    }

    public static SyncTask newInitAccount(TransactionEngine m) {
        SyncTask t = new SyncTask(m);
        t.opType = 1007;
        return t;
    }

    public static SyncTask newSameNameSearch(TransactionEngine m, String accountName, String accountType) {
        SyncTask t = new SyncTask(m);
        t.opType = 1004;
        t.accountName = accountName;
        t.accountType = accountType;
        return t;
    }

    public static SyncTask newDeleteGroups(TransactionEngine m, long[] ids) {
        SyncTask t = new SyncTask(m);
        t.ids = ids;
        t.opType = 1001;
        return t;
    }

    public static SyncTask newAddToGroup(TransactionEngine m, long[] ids, long gid) {
        SyncTask t = new SyncTask(m);
        t.ids = ids;
        t.groupId = gid;
        t.opType = 1002;
        return t;
    }

    /**
     * uids are the contacts deleted once c, identified by c.id, has been saved.
     */
    public static SyncTask newMerge(TransactionEngine m, long[] uids, Contact c) {
        SyncTask t = new SyncTask(m);
        t.opType = 1006;
        t.ids = uids;
        t.contact = c;
        return t;
    }

    public static SyncTask newRefreshPinyin(TransactionEngine m) {
        SyncTask t = new SyncTask(m);
        t.opType = 1008;
        return t;
    }

    public static SyncTask newDeleteContacts(TransactionEngine m, long[] uids) {
        SyncTask t = new SyncTask(m);
        t.opType = 1005;
        t.ids = uids;
        return t;
    }

    public static SyncTask newRemoveFromGroup(TransactionEngine m, long[] ids, long gid) {
        SyncTask t = new SyncTask(m);
        t.ids = ids;
        t.groupId = gid;
        t.opType = 1003;
        return t;
    }

    public static SyncTask newReloadAccount(TransactionEngine m) {
        SyncTask t = new SyncTask(m);
        t.opType = 1009;
        return t;
    }

    @Override
    public final void execute() {
        // Each case reports through notifyListener. An unknown opType reports nothing.
        switch (this.opType) {
            case 1007:
                AccountManager.getInstance().initAccountInfo();
                notifyListener(super.getType(), super.getSequenceId(), null);
                break;
            // Pinyin data is rebuilt only if contacts changed since the last check, and the flag
            // is reset before the rebuild. A null result from findDuplicateNames is reported as a
            // failure; otherwise the duplicates are the payload.
            case 1004:
                if (AccountManager.getInstance().hasContactsChanged()) {
                    AccountManager.getInstance().resetContactsChanged();
                    AccountManager.getInstance().refreshPinyin();
                }
                AppEntry[] apps = AccountManager.getInstance().findDuplicateNames();
                if (apps == null) { // failure
                    super.notifyListener(-1011, super.getType(), super.getSequenceId());
                } else { // success
                    super.notifyListener(super.getType(), super.getSequenceId(), apps);
                }
                break;
            case 1008:
                AccountManager.getInstance().refreshPinyin();
                // call back
                super.notifyListener(super.getType(), super.getSequenceId(), null);
                break;
            // The reload is followed by a pinyin refresh before the callback.
            case 1009:
                AccountManager.getInstance().reloadAccount();
                AccountManager.getInstance().refreshPinyin();
                // call back
                super.notifyListener(super.getType(), super.getSequenceId(), null);
                break;
            case 1001:
                // ok is declared here, but the later cases reuse it because a switch shares one
                // scope, so moving this declaration breaks them. This case deletes the groups.
                boolean ok = AccountManager.getInstance().deleteGroups(this.ids);
                if (ok) {
                    super.notifyListener(super.getType(), super.getSequenceId(), null);
                } else {
                    notifyListener(-1011, super.getType(), super.getSequenceId());
                }
                break;
            case 1003:
            	// For each id, the group is checked again before the removal. A missing group or a
            	// failed removal reports -1011 and returns without the final null callback.
            	// Stopping because isDone() is true still sends that callback.
            	for (int i = 0; i < ids.length && !isDone(); i++) {
                   ok = AccountManager.getInstance().groupExists(this.groupId);
                   if (!ok) {
                       notifyListener(-1011, super.getType(), super.getSequenceId());
                       return;
                   }
                   ok = AccountManager.getInstance().removeContactsFromGroup(new long[]{ids[i]}, groupId);
                   if (ok) {
                       super.notifyListener(super.getType(), super.getSequenceId(), new Long(ids[i]));
                   } else {
                       notifyListener(-1011, super.getType(), super.getSequenceId());
                       return;
                   }
               }
            	super.notifyListener(super.getType(), super.getSequenceId(), null); // callback
            	break;
            case 1002:
                // Same per-id pattern as the remove-from-group case, using addContactsToGroup.
                for (int i = 0; i < ids.length && !isDone(); i++) {
                    ok = AccountManager.getInstance().groupExists(this.groupId);
                    if (!ok) {
                        notifyListener(-1011, super.getType(), super.getSequenceId());
                        return;
                    }
                    ok = AccountManager.getInstance().addContactsToGroup(new long[]{ids[i]}, groupId);
                    if (ok) {
                        super.notifyListener(super.getType(), super.getSequenceId(), new Long(ids[i]));
                    } else {
                        notifyListener(-1011, super.getType(), super.getSequenceId());
                        return;
                    }
                }
                super.notifyListener(super.getType(), super.getSequenceId(), null); // callback
                break;
            case 1006:
                // Because of short-circuit evaluation, the other ids are deleted (contacts, then
                // their index rows) only after the save succeeds.
                boolean saveResult = AccountManager.getInstance().batchUpdateContacts(new long[]{contact.id}, new Contact[]{contact});
                boolean deletionResult = saveResult
                        && AccountManager.getInstance().batchDeleteContacts(this.ids)
                        && AccountManager.getInstance().deletePinyinEntries(this.ids);
                if (saveResult && deletionResult) {
                    super.notifyListener(super.getType(), super.getSequenceId(), null); // call back
                } else {
                    notifyListener(-1011, super.getType(), super.getSequenceId());
                }
                break;
            case 1005:
                // Unlike the group cases, a failing id reports an error and the loop continues. The
                // final null callback is sent even after errors.
                for (int i = 0; i < ids.length && !isDone(); i++) {
                    if (!AccountManager.getInstance().batchDeleteContacts(new long[]{ids[i]})) {
                        notifyListener(-1011, super.getType(), super.getSequenceId());
                    } else if (AccountManager.getInstance().deletePinyinEntries(new long[]{ids[i]})) {
                        // An id counts as deleted only when both the contact and its pinyin
                        // entries are removed; the id is then reported as a Long.
                        super.notifyListener(super.getType(), super.getSequenceId(), new Long(ids[i]));
                    } else {
                        notifyListener(-1011, super.getType(), super.getSequenceId());
                    }
                }
                super.notifyListener(super.getType(), super.getSequenceId(), null); // callback
                break;
            default:
                break;
        }
    }

}
