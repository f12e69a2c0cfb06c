/*
 * Synchronises the account's local contacts with a server as a restartable request/response
 * transaction, driven by the phase field. execute either does local work for the current phase or
 * sends that phase's request, and the checkStatus callbacks read each reply, update local contacts
 * and records, and choose the next phase. When no policy key is stored, a key request runs first,
 * and a reply code of 2000 sends the transaction back through that request via resetState.
 * Download, upload and merge share the phase numbers, the id queues, the counters and the
 * temporary tmp.vcf export under the recover path. Each finished run records a history entry and
 * renames that file after startTime; timeouts, exhausted re-logins and failed replies end in
 * PHASE_FAIL and then removal.
 */
package com.netease.ca.contact;

import com.netease.ca.app.AccountPrefs;
import com.netease.ca.app.CaApp;
import com.netease.ca.phone.PhoneUtil;
import com.netease.ca.net.Logger;
import com.netease.ca.net.TimerManager;
import com.netease.ca.net.transaction.RestartableTransaction;
import com.netease.ca.search.AccountManager;
import com.netease.ca.data.model.AccountRecord;
import com.netease.ca.data.model.Contact;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.transaction.ResponseTransaction;
import com.netease.ca.transaction.TransactionEngine;
import com.netease.ca.packet.Packet;
import com.netease.ca.packet.NestedPropertyMap;
import com.netease.ca.packet.PropertyMap;
import com.netease.ca.packet.ProtocolFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Built only through create. getEngine, notifyListener, getType, getSequenceId and scheduleNext
 * are inherited from ResponseTransaction. restart lets ContactService resume the current phase
 * after a re-login.
 */
public final class ContactSyncTransaction extends ResponseTransaction implements RestartableTransaction {
    /**
     * Values stored in phase. Upload and download reuse PRE_DOWN and DO_DOWN for their local read
     * and export rounds, and upload reuses PRE_CLEAN for its clear request and FINISH for each
     * upload round. The values 8 to 10 are not phases here; they appear only as subPhase numbers
     * in merge progress notifications.
     */
    private static final int PHASE_INIT = 0;
    private static final int PHASE_RE_INIT = 1;
    private static final int PHASE_FIRST_PREREAD = 2;
    private static final int PHASE_PRE_DOWN = 3;
    private static final int PHASE_DO_DOWN = 4;
    private static final int PHASE_PRE_CLEAN = 5;
    private static final int PHASE_FINISH = 6;
    private static final int PHASE_MERGE_DOWN = 7;
    private static final int PHASE_MERGE_UP_DEL = 11;
    private static final int PHASE_MERGE_UP_ADD = 12;
    private static final int PHASE_MERGE_UP_CHANGE = 13;
    private static final int PHASE_COMPLETE = 14;
    private static final int PHASE_FAIL = 15;
    /**
     * Terminal marker: once a phase handler inside execute leaves this value, execute refreshes
     * pinyin and removes the transaction from the engine in the same call.
     */
    private static final int PHASE_IGNORE = 16;
    /**
     * Limit for initAttempts. Only PHASE_RE_INIT requests are counted, so the first PHASE_INIT
     * request is not counted against it.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Limit for reloginAttempts. The counter is zeroed only in create, so all silent re-logins in
     * one run share this budget.
     */
    private static final int MAX_RECONNECT = 5;
    /**
     * Upper bound for processSize and for the number of items gathered or sent in one round.
     */
    private static final int MAX_PROCESS_SIZE = 200;
    private static final String CODEC_NAME = "ContactSyncTransaction";
    /**
     * 1010 merge, 1011 download, 1012 upload. Any other value makes execute run no phase after the
     * key request, and makes checkStatus return 0 for replies.
     */
    private int syncType;
    /**
     * Holds one of the PHASE_ constants. Both checkStatus overloads and every phase handler read
     * and rewrite it, so it is the only record of how far the run has got.
     */
    private int phase;
    /**
     * Counts PHASE_RE_INIT key requests and is checked against MAX_RETRY in execute.
     */
    private int initAttempts;
    private String deviceId;
    private String accountId;
    /**
     * Paging key sent in field 1 of every sync request. It starts at "0" for download and upload,
     * and at the stored account key for merge. Each reply's key replaces it and is saved with
     * setSyncKey.
     */
    private String syncKey;
    /**
     * An empty stored key makes create start at PHASE_INIT. resetState sets it to null before the
     * key is requested again.
     */
    private String policyKey;
    /**
     * Read only for merge. It is sent in field 3 of most merge requests, and a value of 1 lets a
     * server change overwrite a contact that also changed locally.
     */
    private int retainMode;
    /**
     * Number of ids per local read and contacts per vCard export write, set in PHASE_FIRST_PREREAD
     * to one tenth of the id count and never below 1.
     */
    private int batchSize;
    /**
     * Number of items per local write batch while replies are handled. The value passed to create
     * is only a starting input; the pre-read phase replaces it with a derived, capped value.
     */
    private int processSize;
    /**
     * Local raw contact ids of the account. Download and merge consume the vector from its end
     * during pre-read. Upload leaves it intact during pre-read, then shrinks it as upload replies
     * arrive.
     */
    private Vector rawContactIds;
    /**
     * Contacts read in the current pre-read round. In upload, it also holds the contacts sent in
     * the current FINISH round, so the reply handler can look up their versions.
     */
    private Vector pendingContacts;
    /**
     * Download and merge add the number of contacts actually returned. Upload adds the number of
     * ids requested and uses the total as its read cursor into rawContactIds.
     */
    private int readCount;
    /**
     * Running count of contacts appended to tmp.vcf. It is sent to listeners during the export
     * phases.
     */
    private int exportedCount;
    /**
     * Running count of items written locally or confirmed by the server. It feeds progress
     * notifications and the history entry.
     */
    private int processedCount;
    /**
     * Merge-only history entry. Its email fields count local-side changes to upload and its phone
     * fields count server-side changes applied locally; reply handlers adjust both downward.
     */
    private ContactEntry syncStats;
    /**
     * Merge: server ids that have a local record but no matching local contact. It starts as every
     * recorded server id, and pre-read removes each id it finds on a local contact.
     */
    private Vector localDeletedIds;
    /**
     * Merge: raw contact ids read locally that have no server record, queued for upload as
     * additions.
     */
    private Vector localAddedIds;
    /**
     * Merge: maps server id to raw contact id for contacts whose local version is above the
     * recorded version, queued for upload as changes.
     */
    private Hashtable changedIdMap;
    /**
     * Merge upload rounds: the server ids, add records and change records sent in the current
     * round. The matching reply handler reads them to update records and to clear the queues
     * above.
     */
    private Vector deleteIds;
    private Vector addItems;
    private Vector changeItems;
    /**
     * Server time taken from the first reply that carries one, and 0 until then. It names the
     * snapshot file and the history entry.
     */
    private long startTime;
    /**
     * The one pending timeout task, or null. onStart replaces it and stopTimeoutTimer cancels it.
     */
    private ContactSyncTimeoutTask timeoutTimer;
    /**
     * Counts silent re-logins started by checkStatus(int) for error -1.
     */
    private int reloginAttempts;

    /**
     * Private so that callers go through create, which fills in the fields this constructor leaves
     * at their defaults.
     */
    private ContactSyncTransaction(TransactionEngine engine, int type) {
        super(engine, type);
    }


    /**
     * 创建事务
     * @param type 同步类型
     * @param engine 事务处理器
     * @param accountId 账户Id
     * @param processSize 业务处理步长
     */
    public static ContactSyncTransaction create(int type,
                                                TransactionEngine engine,
                                                String accountId,
                                                int processSize) {
        // Example: an empty stored policy key starts the run at PHASE_INIT, so the first execute
        // requests a key. A non-empty key skips that request, and the first execute reads local
        // contacts directly.
        ContactSyncTransaction transaction = new ContactSyncTransaction(engine, type);
        transaction.syncType = type;
        transaction.accountId = accountId;
        transaction.processSize = processSize;
        transaction.deviceId = AccountManager.getInstance().loadCurrentAccount().deviceId;
        transaction.policyKey = AccountManager.getInstance().loadCurrentAccount().policyKey;
        if (transaction.policyKey.length() <= 0) {
            transaction.phase = ContactSyncTransaction.PHASE_INIT;
        } else {
            transaction.phase = ContactSyncTransaction.PHASE_FIRST_PREREAD;
        }
        // 1010：合并
        if (type != 1010) {
            // Download and upload always page the server from "0", whatever key the account has
            // stored.
            transaction.syncKey = "0";
        } else {
            transaction.syncKey = AccountManager.getInstance().loadCurrentAccount().syncKey;
            // Merge resumes from the stored key and reads the retain preference once; resetState
            // reads both again after a re-key.
            transaction.retainMode = AccountPrefs.getRetainMode();

        }
        // A startTime of 0 means no reply has supplied it yet, so the first successful sync reply
        // fills it in.
        transaction.reloginAttempts = 0;
        transaction.startTime = 0;
        transaction.readCount = 0;
        transaction.exportedCount = 0;
        transaction.processedCount = 0;
        transaction.initAttempts = 0;
        return transaction;
    }

    // 日志中不输出策略key原文
    private static String maskKey(String key) {
        // Any non-null key, empty included, logs as "***", and null stays null, so the real key
        // never reaches the log text.
        return key == null ? null : "***";
    }

    /**
     * Sends a progress object with only phase and count set. subPhase and delta are left unset,
     * unlike in notifyProgressDetail. Listeners receive the transaction type and sequence id with
     * it.
     */
    private void notifyProgress(int phase, int count) {
        SyncProgress progress = new SyncProgress();
        progress.phase = phase;
        progress.count = count;
        this.notifyListener(this.getType(),
                this.getSequenceId(),
                progress);
    }

    /**
     * Detailed variant. delta is the size of the step just finished, and count is the running
     * total, so a listener can show both.
     */
    private void notifyProgressDetail(int phase, int subPhase, int count, int delta) {
        SyncProgress progress = new SyncProgress();
        progress.phase = phase;
        progress.subPhase = subPhase;
        progress.count = count;
        progress.delta = delta;
        this.notifyListener(this.getType(),
                this.getSequenceId(),
                progress);
    }

    // 按当前阶段执行同步，未初始化时先请求策略key
    @Override
    public final void execute() {
        // Any phase other than the two key phases runs the type's phase handler. That handler
        // either does local work and calls scheduleNext, or sends a request and waits for a
        // checkStatus callback.
        if (this.phase != ContactSyncTransaction.PHASE_INIT && this.phase != ContactSyncTransaction.PHASE_RE_INIT) {
            switch (this.syncType) {
                case 1010: // 合并
                    this.runMergePhase();
                    break;
                case 1011: // 下载
                    this.runDownloadPhase();
                    break;
                case 1012: // 上传
                    this.runUploadPhase();
                    break;
                default:
                    break;
            }
            // Only COMPLETE and FAIL handlers set PHASE_IGNORE, so removal happens in the same
            // execute call that finished or failed the run.
            if (this.phase == ContactSyncTransaction.PHASE_IGNORE) {
                AccountManager.getInstance().refreshPinyin();
                this.getEngine().remove(this);
            }
        } else {
            // 超过3次重试，reassign
            if (this.initAttempts >= ContactSyncTransaction.MAX_RETRY) {
                Logger.info(CODEC_NAME, "reinit reach MAX_RETRY, failed!!");
                // With the key retries used up, the run is failed rather than left waiting; the
                // next execute runs the type's FAIL branch.
                this.phase = ContactSyncTransaction.PHASE_FAIL;
                this.scheduleNext();
            } else {
                if (this.phase == ContactSyncTransaction.PHASE_RE_INIT) {
                    this.initAttempts++;    // 重新初始化才计数
                }
                Logger.info(CODEC_NAME, "need init!!");
                // Key request body: field 1 is the platform string and field 2 the OS version. It
                // is sent with the device and account ids only, because no policy key exists at
                // this point.
                PropertyMap reqMap = new PropertyMap();
                reqMap.putString(1, "android");
                reqMap.putString(2, PhoneUtil.getOsVersion());
                Logger.debug(CODEC_NAME, "doInit deviceid = " + deviceId);
                // Goes through onStart like every other request, so a timeout is armed for the key
                // request too.
                onStart(ProtocolFactory.getInstance().buildPacketWithMap(this.deviceId,
                                                                                     this.accountId,
                                                                                     reqMap));
            }
        }
    }

    /**
     * Called when a request fails with an error code. It always returns 1. Example: the first five
     * -1 errors each start a re-login (reloginAttempts 0 through 4), and the sixth sets
     * PHASE_FAIL.
     */
    @Override
    public final short checkStatus(int errcode) {
        Logger.debug(CODEC_NAME, "onPhaseResponseError errcode = " + errcode);
        // Cancelled first so the timeout cannot also fire while a re-login or failure is being
        // handled.
        this.stopTimeoutTimer();
        // 错误重试五次：
        // 1、只尝试重连，不尝试重新生成策略key。
        // 2、PHASE＿FAIL阶段不重连
        if (this.phase != ContactSyncTransaction.PHASE_FAIL
                && errcode == -1
                && this.reloginAttempts < ContactSyncTransaction.MAX_RECONNECT) {
            // The phase is left unchanged, so when restart runs after the re-login, the same step
            // is repeated.
            Logger.debug(CODEC_NAME, "doReLogin");
            ContactService.getInstance().startSession(this);
            this.reloginAttempts++;
        } else {
            // Any other error code, an exhausted re-login budget, or an error while already
            // failing ends here; the FAIL branch then notifies listeners and cleans up.
            Logger.debug(CODEC_NAME, "failed and reassign");
            this.phase = ContactSyncTransaction.PHASE_FAIL;
            this.scheduleNext();
        }
        // The phase has already been updated, so the return value does not depend on which branch
        // ran.
        return 1;
    }


    // Called by ContactService after the silent re-login; the current phase runs again.
    @Override
    public final void restart() {
        this.scheduleNext();
    }

    /**
     * Handles a reply. It returns 1 after key replies and after every typed handler, since each
     * handler always returns 1. It returns 0 only when syncType matches none of the three types.
     */
    @Override
    public final short checkStatus(Object response) {
        short ret = 1;
        this.stopTimeoutTimer();
        // A reply that arrives after a timeout or failure is ignored, because the FAIL branch has
        // already been scheduled.
        if (this.phase == ContactSyncTransaction.PHASE_FAIL) {
            ret = 1;
        } else {
            if (this.phase == ContactSyncTransaction.PHASE_INIT ||
                    this.phase == ContactSyncTransaction.PHASE_RE_INIT) {
                Packet packet = (Packet) response;
                // Only a header res of 200 is read as a policy key. Any other code, or an
                // exception while reading, falls through to the failure notification below.
                if (packet.getHeader().res == 200) {
                    try {
                        String policykey = packet.readString();
                        Logger.debug(CODEC_NAME, maskKey(policykey));
                        // 保存策略key
                        AccountManager.getInstance().setPolicyKey(policykey);
                        // The new key is stored both with AccountManager and on this transaction,
                        // so later requests in this run use it.
                        this.policyKey = policykey;

                        // 进入下个阶段
                        if (this.phase == ContactSyncTransaction.PHASE_INIT) {
                            // A first key request leads into the normal start of the run.
                            this.phase = ContactSyncTransaction.PHASE_FIRST_PREREAD;
                        } else if (this.phase == ContactSyncTransaction.PHASE_RE_INIT) {
                            // A re-key resumes after the local pre-read, because the queues built
                            // earlier are kept. Merge goes back to paging the server. Download and
                            // upload return to their PRE_CLEAN steps, which for download delete
                            // the local contacts again before paging from "0".
                            if (this.syncType == 1010) {
                                this.phase = ContactSyncTransaction.PHASE_MERGE_DOWN;
                            } else {
                                this.phase = ContactSyncTransaction.PHASE_PRE_CLEAN;
                            }
                        }
                        Logger.info(CODEC_NAME, "init complete!!");
                        return 1;
                    } catch (Exception ex) {
                        // Falls through to the failure path below instead of returning.
                        ex.printStackTrace();
                    }
                }
                // The argument order differs from progress notifications here: a code first, then
                // type and sequence id.
                this.notifyListener(-1005,
                                    this.getType(),
                                    this.getSequenceId());
                Logger.info(CODEC_NAME, "init fail!!");
                this.phase = ContactSyncTransaction.PHASE_FAIL;
                ret = 1;
            } else {
                // The default of 0 survives only for an unknown syncType.
                ret = 0;
                switch (this.syncType) {
                    case 1010: // 合并
                        ret = this.handleMergeResponse((Packet) response);
                        break;
                    case 1011: // 下载
                        ret = this.handleDownloadResponse((Packet) response);
                        break;
                    case 1012: // 上传
                        ret = this.handleUploadResponse((Packet) response);
                        break;
                    default:
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * Every request goes through this method. Any earlier timer is cancelled so that at most one
     * timeout task exists, and a fresh one is scheduled before the packet is handed to the
     * superclass.
     */
    @Override
    protected final void onStart(Object packet) {
        if (this.timeoutTimer != null) {
            TimerManager.getInstance().cancel(this.timeoutTimer);
            this.timeoutTimer = null;
        }
        // The task is given this transaction, which is how a timeout reaches onTimeout.
        this.timeoutTimer = new ContactSyncTimeoutTask(this);
        TimerManager.getInstance().schedule(this.timeoutTimer);
        Logger.debug(CODEC_NAME, "start time out timer!!!");
        super.onStart(packet);
    }


    /**
     * Marks the run failed and schedules the FAIL branch. A reply that arrives later is dropped by
     * checkStatus because the phase is already FAIL.
     */
    protected final void onTimeout() {
        this.phase = ContactSyncTransaction.PHASE_FAIL;
        this.scheduleNext();
        Logger.debug(CODEC_NAME, "time out!!!");
    }

    // 停止超时定时器
    private void stopTimeoutTimer() {
        // Safe to call twice; the second call finds no timer and does nothing. Both checkStatus
        // overloads call it before acting on a reply or error.
        if (this.timeoutTimer != null) {
            TimerManager.getInstance().cancel(this.timeoutTimer);
            this.timeoutTimer = null;
            Logger.debug(CODEC_NAME, "stop time out timer!!!");
        }
    }

    ///////////////////////////////////////////////下载//////////////////////////////////////////////////
    private void runDownloadPhase() {
        // Download pipeline: pre-read local ids, read contacts in rounds, export them to tmp.vcf,
        // pass all ids to batchDeleteContacts, then page the server with sync requests until the sync key
        // stops changing.
        switch (this.phase) {
            // Any leftover export from an earlier run is removed first, because the export rounds
            // only append to this file.
            case ContactSyncTransaction.PHASE_FIRST_PREREAD:
                // 查找数据，并保存ID。删除临时联系人文件
                String recoverPath = CaApp.getInstance().getRecoverPath();
                String recoverFileName = recoverPath + "tmp.vcf";
                File recoverFile = new File(recoverFileName);

                if (recoverFile.exists()) {
                    recoverFile.delete();
                }
                // Both queues are built here. Later phases assume pendingContacts is non-null
                // until the export rounds finish.
                this.pendingContacts = new Vector();
                // 获取所有联系人ID
                this.rawContactIds = AccountManager.getInstance().getRawContactIds(AccountPrefs.getAccountName(),
                                                                                   AccountPrefs.getAccountType());
                Logger.debug(CODEC_NAME, "doDownLoad PHASE_PREREAD mRawContactIdVec count = "
                                     + (this.rawContactIds == null ? 0 : this.rawContactIds.size()));
                // Example: 95 ids give a batchSize of 95 / 10 = 9. Ten ids or fewer, or a null
                // result, give 1.
                if (this.rawContactIds == null || this.rawContactIds.size() <= 10) {
                    this.batchSize = 1;
                } else {
                    this.batchSize = this.rawContactIds.size() / 10;
                }
                // Here processSize comes from the value passed to create. Example: 100 gives 100 /
                // 15 = 6, 4000 gives 266 capped to 200, and 15 or less gives 1.
                if (this.processSize <= 15) {
                    this.processSize = 1;
                } else {
                    this.processSize = this.processSize / 15;
                    if (this.processSize > ContactSyncTransaction.MAX_PROCESS_SIZE) {
                        this.processSize = ContactSyncTransaction.MAX_PROCESS_SIZE;
                    }
                }
                Logger.debug(CODEC_NAME, "doDownLoad mProcessSize = " + this.processSize);
                // Progress starts at 0 before any contact is read.
                this.notifyProgress(3, 0);
                this.phase = ContactSyncTransaction.PHASE_PRE_DOWN;
                this.scheduleNext();
                break;
            // Fills pendingContacts batch by batch until the ids run out or the round reaches
            // MAX_PROCESS_SIZE. The size check happens before each batch, so one batch can carry
            // the round past that limit.
            case ContactSyncTransaction.PHASE_PRE_DOWN:
                // 分批从系统中读取联系人
                this.pendingContacts.clear();
                while (this.rawContactIds != null
                        && this.rawContactIds.size() > 0
                        && this.pendingContacts.size() < ContactSyncTransaction.MAX_PROCESS_SIZE) {
                    // The last batch takes whatever is left. Example: 7 ids left with a batchSize
                    // of 9 gives an array of 7.
                    int ids_len = this.rawContactIds.size() > this.batchSize ? this.batchSize : this.rawContactIds.size();
                    long[] ids = new long[ids_len];
                    int index = 0;
                    // Takes ids from the end and removes each one. Removing at index i leaves the
                    // lower indices unchanged, so the walk stays valid, and rawContactIds shrinks
                    // by one batch per pass.
                    for (int i = this.rawContactIds.size() - 1; i >= 0; i--) {
                        ids[index] = (Long) this.rawContactIds.get(i);
                        this.rawContactIds.remove(i);
                        index++;
                        if (index >= ids.length) {
                            break;
                        }
                    }
                    // The ids are already removed from the queue, so a null result still moves the
                    // loop forward instead of repeating the same ids.
                    Vector vec = AccountManager.getInstance().getContactsWithEntities(ids);
                    if (vec != null) {
                        // 获取account_ids中与contact_ids对应的account_id
                        Iterator iter = vec.iterator();
                        while (iter.hasNext()) {
                            Contact next = (Contact) iter.next();
                            // The server id is attached so that the exported vCard carries it with
                            // each contact.
                            AccountRecord record = AccountManager.getInstance()
                                                                 .findServerRecord(next.id);
                            if (record != null) {
                                next.serverId = record.serverId;
                            }
                        }
                        // Counts contacts returned, not ids requested, so it can differ from the
                        // number of ids consumed.
                        this.readCount += vec.size();
                        this.pendingContacts.addAll(vec);
                        this.notifyProgress(3, this.readCount);
                    }
                }
                this.phase = ContactSyncTransaction.PHASE_DO_DOWN;
                this.scheduleNext();
                break;
            // Writes the round's contacts to tmp.vcf in groups of batchSize. Example: 25 contacts
            // with a batchSize of 10 are written as 10, 10 and 5, the last group triggered by the
            // final index.
            case ContactSyncTransaction.PHASE_DO_DOWN:
                // 分批次导出联系人
                if (this.pendingContacts != null && this.pendingContacts.size() > 0) {
                    Vector tmp = new Vector();
                    // Holds every id from this round; after the export they are passed together to
                    // batchDeleteContacts and deleteServerRecords.
                    long[] pendingIds = new long[this.pendingContacts.size()];

                    // pendingIds is filled in the same pass as the export, so it covers every
                    // contact in the round once the loop ends.
                    for (int i = 0; i < this.pendingContacts.size(); i++) {
                        tmp.add(this.pendingContacts.get(i));
                        pendingIds[i] = ((Contact) this.pendingContacts.get(i)).id;
                        if (tmp.size() == this.batchSize || i == this.pendingContacts.size() - 1) {
                            Contact[] contacts = (Contact[]) tmp.toArray(new Contact[0]);
                            String vcard = VCardCodec.toVCard(contacts);
                            // 追加写入临时文件
                            recoverPath = CaApp.getInstance().getRecoverPath();
                            recoverFileName = recoverPath + "tmp.vcf";
                            try {
                                // The second argument opens the file in append mode, so each group
                                // adds to the previous rounds. A failed write is only logged, and
                                // the counts below still advance.
                                FileOutputStream fos = new FileOutputStream(recoverFileName, true);
                                try {
                                    // Uses the platform default charset for the vCard text.
                                    fos.write(vcard.getBytes());
                                } finally {
                                    fos.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Logger.error(CODEC_NAME, "new FileOutputStream fail!");
                            }
                            // delta is the group just written, and count is the running export
                            // total.
                            this.exportedCount += tmp.size();
                            this.notifyProgressDetail(4,
                                                      4,
                                                      this.exportedCount,
                                                      tmp.size());
                            tmp.clear();
                        }
                    }
                    // Once exported, this round's local contacts are deleted, and their server
                    // records dropped, so the rows no longer point at missing contacts. The only
                    // local copy left is in tmp.vcf.
                    AccountManager.getInstance().batchDeleteContacts(pendingIds);

                    AccountManager.getInstance().deleteServerRecords(pendingIds);
                } else {
                    // An empty round still reports progress, with a delta of 0.
                    this.notifyProgressDetail(4,
                                              4,
                                              this.exportedCount,
                                              0);
                }

                // A round below MAX_PROCESS_SIZE can only end because the id queue ran out. A full
                // round loops back, and if the queue happened to be empty then, the next round is
                // empty and comes back here.
                if (this.pendingContacts != null &&
                        this.pendingContacts.size() >= ContactSyncTransaction.MAX_PROCESS_SIZE) {
                    this.phase = ContactSyncTransaction.PHASE_PRE_DOWN;
                } else {
                    // 完成首次预读
                    this.rawContactIds = null;
                    this.pendingContacts = null;
                    this.phase = ContactSyncTransaction.PHASE_PRE_CLEAN;
                }
                this.scheduleNext();
                break;
            // Re-reads the account's ids and deletes whatever is still there in groups of 300, so
            // the server download starts from an empty local account.
            case ContactSyncTransaction.PHASE_PRE_CLEAN:
                // 进度通知
                this.notifyProgress(6, this.processedCount);
                // 每300个一批处理全部联系人id
                Vector rawIds = AccountManager.getInstance().getRawContactIds(AccountPrefs.getAccountName(),
                                                                                   AccountPrefs.getAccountType());
                // A null or empty result skips the deletes and still moves on to FINISH.
                if (rawIds != null && rawIds.size() > 0) {
                    Vector tmp = new Vector();
                    for (int i = 0; i < rawIds.size(); i++) {
                        tmp.add(rawIds.get(i));
                        // Example: 650 ids go to batchDeleteContacts as 300, 300 and then 50 in the block
                        // below.
                        if (tmp.size() >= 300) {
                            long[] ids = new long[tmp.size()];
                            for (int j = 0; j < tmp.size(); j++) {
                                ids[j] = (Long) tmp.get(j);
                            }
                            AccountManager.getInstance().batchDeleteContacts(ids);
                            tmp.clear();
                        }
                    }
                    if (tmp.size() > 0) {
                        long[] ids = new long[tmp.size()];
                        for (int j = 0; j < tmp.size(); j++) {
                            ids[j] = (Long) tmp.get(j);
                        }
                        AccountManager.getInstance().batchDeleteContacts(ids);
                        tmp.clear();
                    }
                }
                // Called after the bulk deletes and before paging begins.
                AccountManager.getInstance().refreshPinyin();
                this.phase = ContactSyncTransaction.PHASE_FINISH;
                this.scheduleNext();
                break;
            // One paging request: field 1 is the current syncKey and field 2 a fixed 200, with an
            // empty payload. The reply handler sends the run back here while the key keeps
            // changing.
            case ContactSyncTransaction.PHASE_FINISH:
                PropertyMap initReqMap = new PropertyMap();
                initReqMap.putString(1, "android");
                initReqMap.putString(2, PhoneUtil.getOsVersion());
                // syncKey对应的请求
                PropertyMap syncReqMap = new PropertyMap();
                syncReqMap.putString(1, this.syncKey);
                syncReqMap.putInt(2, 200);
                Logger.debug(CODEC_NAME, "Sync Key = " + this.syncKey);

                Logger.debug(CODEC_NAME, "doDownLoad deviceid = " + this.deviceId + " policykey = " + maskKey(this.policyKey));
                // This variant carries the policy key along with the two property maps.
                onStart(ProtocolFactory.getInstance().buildPacketWithMaps(this.deviceId,
                                                                                      this.accountId,
                                                                                      this.policyKey,
                                                                                      initReqMap,
                                                                                      syncReqMap,
                                                                                      ""));
                break;
            // Writes the history entry and keeps the export as a snapshot file named after
            // startTime.
            case ContactSyncTransaction.PHASE_COMPLETE:
                // 记录日志
                ContactEntry working = new ContactEntry();
                // Download history counts every contact written from the server as a phone
                // addition, both here and in totalSync; all other counts are 0.
                Date date = new Date(this.startTime);
                // Formats startTime in the device's default time zone for the entry title.
                SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                working.title = sFormatter.format(date);
                working.syncAccountId = AccountManager.getInstance().loadCurrentAccount().id;
                working.serverTime = this.startTime;
                // 联系人总数
                working.phoneAdd = this.processedCount;
                working.totalSync = working.phoneAdd;
                working.phoneDelete = 0;
                working.phoneUpdate = 0;
                working.emailAdd = 0;
                working.emailDelete = 0;
                working.emailUpdate = 0;
                working.operation = "Download";
                AccountManager.getInstance().insertHistory(working);

                // 把联系人写入历史记录
                try {
                    recoverPath = CaApp.getInstance().getRecoverPath();
                    recoverFileName = recoverPath + "tmp.vcf";
                    // Example: a startTime of 12345 turns tmp.vcf into "12345.vcf" in the same
                    // recover directory.
                    String backPath = CaApp.getInstance().getRecoverPath() + this.startTime
                                      + ".vcf";

                    File recoverFileTmp = new File(recoverFileName);
                    // An empty file is created when nothing was exported, so the rename still
                    // produces a snapshot. The result of renameTo is not checked.
                    if (!recoverFileTmp.exists()) {
                        recoverFileTmp.createNewFile();
                    }

                    File snapshotFile = new File(backPath);
                    recoverFileTmp.renameTo(snapshotFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.error(CODEC_NAME, "doDownLoad history file save error!");
                }

                // Completion is reported before the phase moves to IGNORE and the transaction is
                // removed.
                this.notifyProgress(14, 0);
                Logger.info(CODEC_NAME, "download success complete!!");
                this.phase = ContactSyncTransaction.PHASE_IGNORE;
                this.scheduleNext();
                break;
            // The partial export is deleted so that a failed run leaves no tmp.vcf behind, even
            // though local contacts may already have been deleted by then.
            case ContactSyncTransaction.PHASE_FAIL:
                // 下载失败，删除临时文件
                recoverPath = CaApp.getInstance().getRecoverPath();
                recoverFileName = recoverPath + "tmp.vcf";
                recoverFile = new File(recoverFileName);
                if (recoverFile.exists()) {
                    recoverFile.delete();
                }

                // Failure code first, then type and sequence id, the same order as the key failure
                // notification.
                this.notifyListener(-1007,
                                    this.getType(),
                                    this.getSequenceId());
                Logger.error(CODEC_NAME, "download process fail!!");
                this.phase = ContactSyncTransaction.PHASE_IGNORE;
                this.scheduleNext();
                break;
            default:
                break;
        }
    }

    /**
     * Reads one page of the server sync reply. It expects, in order, a map with the new key in
     * field 1, a result in field 2 and a long, then a nested map and a vCard string. Every path
     * returns 1, and the phase set here decides what runs next.
     */
    private short handleDownloadResponse(Packet packet) {
        short ret = 1;
        // Only 200 is parsed. 2000 triggers a re-key, and every other code falls to PHASE_FAIL at
        // the end.
        if (packet.getHeader().res == 200) {
            try {
                PropertyMap respMap = packet.readMap();
                String newSyncKey = respMap.getString(1);
                int syncResult = respMap.getInt(2);
                // Any result other than 1 throws, which the catch turns into PHASE_FAIL.
                if (syncResult != 1) {
                    Logger.error(CODEC_NAME, "doProcessDownloadResponse syncCtrl status = "
                                         + syncResult);
                    throw new Exception("doProcessDownloadResponse syncCtrl status = "
                                        + syncResult);
                } else {
                    // Only the first successful page sets startTime, so all pages share one
                    // snapshot name.
                    if (this.startTime == 0) {
                        this.startTime = respMap.getLong();
                    }
                    // The nested map is read and discarded; the vCard string follows it.
                    packet.readNestedMap();
                    String vcardString = packet.readLongString();
                    // 解析vcard
                    Vector serverChange = VCardCodec.parseVCard(vcardString);
                    Logger.info(CODEC_NAME, "doProcessDownloadResponse serverChange count = "
                                         + (serverChange == null ? 0 : serverChange.size()));
                    if (serverChange != null && serverChange.size() > 0) {
                        // 批量写入系统，批量保存account与contact
                        Vector tmp = new Vector();
                        // A null or empty parse result skips the writes, but the key comparison
                        // below still decides whether to page again.
                        for (int i = 0; i < serverChange.size(); i++) {
                            tmp.add(serverChange.get(i));
                            // Example: 13 server contacts with a processSize of 5 are written as
                            // 5, 5 and 3.
                            if (tmp.size() == this.processSize
                                    || i == serverChange.size() - 1) {
                                Contact[] batchAddContacts = (Contact[]) tmp.toArray(new Contact[0]);
                                // 批量写入并取回id
                                long[] rawIds =
                                        AccountManager.getInstance().batchAddContacts(
                                                batchAddContacts,
                                                AccountPrefs.getAccountName(),
                                                AccountPrefs.getAccountType());
                                // 批量添加account
                                AccountRecord[] accRecords = new AccountRecord[rawIds.length];
                                for (int j = 0; j < rawIds.length; j++) {
                                    accRecords[j] = new AccountRecord();
                                    accRecords[j].rawContactId = rawIds[j];
                                    // Pairs rawIds[j] with tmp.get(j), which relies on
                                    // batchAddContacts returning ids in the same order as the
                                    // contacts passed in.
                                    accRecords[j].serverId = ((Contact) tmp.get(j)).serverId;
                                    accRecords[j].syncAccountId = AccountManager.getInstance()
                                                                            .loadCurrentAccount().id;
                                }
                                // Returns a flat array of (raw id, version) pairs. Matching by raw
                                // id means pair order does not matter, and a record with no pair
                                // keeps its default version.
                                long[]
                                        idPair = AccountManager.getInstance()
                                                               .getRawContactVersionsByIds(rawIds);
                                for (int k = 0; k < (idPair.length / 2); k++) {
                                    for (int m = 0; m < accRecords.length; m++) {
                                        if (idPair[k * 2] == accRecords[m].rawContactId) {
                                            accRecords[m].version = (int) idPair[k * 2 + 1];
                                            break;
                                        }
                                    }
                                }

                                // 保存account
                                AccountManager.getInstance().insertServerRecords(accRecords);
                                // Progress is reported once per written batch, with the running
                                // total.
                                this.processedCount += tmp.size();
                                this.notifyProgress(6,
                                                    this.processedCount);
                                tmp.clear();
                            }
                        }
                    }

                    // An unchanged key means the server has nothing more, so the run completes.
                    // Example: a request sent with key "7" and answered with "7" completes, while
                    // an answer of "8" stores "8" and goes back to FINISH.
                    if (this.syncKey.equals(newSyncKey)) {
                        this.notifyProgress(6, this.processedCount);
                        Logger.info(CODEC_NAME, "download process complete!!");
                        this.phase = ContactSyncTransaction.PHASE_COMPLETE;
                        ret = 1;
                    } else {
                        // 继续请求下次
                        this.syncKey = newSyncKey;
                        // The new key is saved before the next request, so the stored key matches
                        // the page already applied.
                        AccountManager.getInstance().setSyncKey(this.syncKey);
                        this.phase = ContactSyncTransaction.PHASE_FINISH;
                        ret = 1;
                    }
                    return ret;
                }
            } catch (Exception ex) {
                // A parse error, a bad result or a write failure all end as PHASE_FAIL below.
                ex.printStackTrace();
                Logger.error(CODEC_NAME, ex.getMessage());
            }
        } else if (packet.getHeader().res == 2000) {
            // 收到数据错误码，表示策略key过期，重新初始化
            Logger.info(CODEC_NAME, "download policykey invalid, need reinit!");
            // After resetState, the next execute sends a counted key request; a successful key
            // reply then resumes at PRE_CLEAN with the key back at "0".
            resetState();
            ret = 1;
            return ret;
        }
        // Reached by every non-200, non-2000 code and every exception in the block above.
        this.phase = ContactSyncTransaction.PHASE_FAIL;
        ret = 1;
        return ret;
    }
    ///////////////////////////////////////////////下载//////////////////////////////////////////////////

    ///////////////////////////////////////////////上传//////////////////////////////////////////////////
    private void runUploadPhase() {
        // Upload pipeline: export the local contacts to tmp.vcf, drop their server records, ask
        // the server to clear, then send up to MAX_PROCESS_SIZE contacts per round until the id
        // queue is empty or the key stops changing.
        switch (this.phase) {
            case ContactSyncTransaction.PHASE_FIRST_PREREAD:
                // 查找联系人，并保存ID。删除临时联系人文件
                String recoverPath = CaApp.getInstance().getRecoverPath();
                String recoverFileName = recoverPath + "tmp.vcf";
                File recoverFile = new File(recoverFileName);
                // Any stale export is removed because the rounds below append.
                if (recoverFile.exists()) {
                    recoverFile.delete();
                }

                this.pendingContacts = new Vector();
                // 获取所有联系人ID
                this.rawContactIds = AccountManager.getInstance().getRawContactIds(AccountPrefs.getAccountName(),
                                                                                   AccountPrefs.getAccountType());
                Logger.debug(CODEC_NAME, "doUpLoad PHASE_PREREAD mRawContactIdVec count = "
                                     + (this.rawContactIds == null ? 0 : this.rawContactIds.size()));
                if (this.rawContactIds == null || this.rawContactIds.size() <= 10) {
                    this.batchSize = 1;
                } else {
                    this.batchSize = this.rawContactIds.size() / 10;
                }
                // Unlike download and merge, processSize is derived from the local id count, and
                // the value passed to create is ignored. Example: 300 ids give 20, and 15 or fewer
                // give 1.
                if (this.rawContactIds == null || this.rawContactIds.size() <= 15) {
                    this.processSize = 1;
                } else {
                    this.processSize = this.rawContactIds.size() / 15;
                    if (this.processSize > ContactSyncTransaction.MAX_PROCESS_SIZE) {
                        this.processSize = ContactSyncTransaction.MAX_PROCESS_SIZE;
                    }
                }
                Logger.debug(CODEC_NAME, "doUpLoad mProcessSize = " + this.processSize);

                this.notifyProgress(3, 0);
                this.phase = ContactSyncTransaction.PHASE_PRE_DOWN;
                this.scheduleNext();
                break;
            // Reads contacts without removing ids, because rawContactIds must survive for the
            // upload rounds. readCount acts as the cursor into it.
            case ContactSyncTransaction.PHASE_PRE_DOWN:
                // 分批从系统中读取联系人
                this.pendingContacts.clear();
                // Stops when the cursor reaches the end of the ids or the round reaches
                // MAX_PROCESS_SIZE.
                while (this.rawContactIds != null
                        && this.rawContactIds.size() > this.readCount
                        && this.pendingContacts.size() < ContactSyncTransaction.MAX_PROCESS_SIZE) {
                    int ids_len;
                    if (this.rawContactIds.size() - this.readCount > this.batchSize) {
                        ids_len = this.batchSize;
                    } else {
                        ids_len = this.rawContactIds.size() - this.readCount;
                    }
                    long[] ids = new long[ids_len];

                    int index = 0;
                    // Copies ids forward from the cursor. Example: 25 ids, a batchSize of 2 and a
                    // readCount of 24 copy just index 24.
                    for (int i = this.readCount; i < this.rawContactIds.size(); i++) {
                        ids[index] = (Long) this.rawContactIds.get(i);
                        index++;

                        if (index >= ids.length) {
                            break;
                        }
                    }
                    // Advances by ids requested, not contacts returned, so the cursor never
                    // re-reads an id even if the query drops some.
                    this.readCount += ids_len;
                    Vector quried_contacts = AccountManager.getInstance().getContactsWithEntities(ids);
                    if (quried_contacts != null) {
                        // 获取account_ids中与contact_ids对应的account_id
                        Iterator iter = quried_contacts.iterator();
                        while (iter.hasNext()) {
                            Contact next = (Contact) iter.next();
                            AccountRecord record = AccountManager.getInstance()
                                                                 .findServerRecord(next.id);
                            if (record != null) {
                                next.serverId = record.serverId;
                            }
                        }
                        this.pendingContacts.addAll(quried_contacts);
                        this.notifyProgress(3, this.readCount);
                    }
                }
                this.phase = ContactSyncTransaction.PHASE_DO_DOWN;
                this.scheduleNext();
                break;
            // Same grouped append export as download. Example: 25 contacts with a batchSize of 10
            // are written as 10, 10 and 5.
            case ContactSyncTransaction.PHASE_DO_DOWN:
                // 分批次导出联系人
                if (this.pendingContacts != null && this.pendingContacts.size() > 0) {
                    Vector tmp = new Vector();
                    long[] pendingIds = new long[this.pendingContacts.size()];

                    for (int i = 0; i < this.pendingContacts.size(); i++) {
                        tmp.add(this.pendingContacts.get(i));
                        pendingIds[i] = ((Contact) this.pendingContacts.get(i)).id;
                        if (tmp.size() == this.batchSize || i == this.pendingContacts.size() - 1) {
                            Contact[] batchContacts = (Contact[]) tmp.toArray(new Contact[0]);
                            String vcard = VCardCodec.toVCard(batchContacts);
                            // 追加写入临时文件
                            recoverPath = CaApp.getInstance().getRecoverPath();
                            recoverFileName = recoverPath + "tmp.vcf";
                            try {
                                FileOutputStream fos = new FileOutputStream(recoverFileName, true);
                                try {
                                    fos.write(vcard.getBytes());
                                } finally {
                                    fos.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Logger.error(CODEC_NAME, "new FileOutputStream fail!");
                            }
                            this.exportedCount += tmp.size();
                            this.notifyProgressDetail(4,
                                                      4,
                                                      this.exportedCount,
                                                      tmp.size());
                            tmp.clear();
                        }
                    }
                    // Only the server records of this round are dropped. The local contacts stay,
                    // because they are about to be uploaded again as new additions.
                    AccountManager.getInstance().deleteServerRecords(pendingIds);
                } else {
                    this.notifyProgressDetail(4,
                                              4,
                                              this.exportedCount,
                                              0);
                }

                // A full round loops back for more. A short round means the cursor reached the
                // end, so the run moves on to the clear request.
                if (this.pendingContacts != null
                        && this.pendingContacts.size() >= ContactSyncTransaction.MAX_PROCESS_SIZE) {
                    this.phase = ContactSyncTransaction.PHASE_PRE_DOWN;
                } else {
                    // 完成首次预读
                    this.pendingContacts = null;
                    this.phase = ContactSyncTransaction.PHASE_PRE_CLEAN;
                }
                this.scheduleNext();
                break;
            // The clear request's reply carries the start time and moves the run to FINISH.
            case ContactSyncTransaction.PHASE_PRE_CLEAN:
                // 进度通知
                this.notifyProgress(6, this.processedCount);
                // Called before the clear request is sent.
                AccountManager.getInstance().refreshPinyin();
                // 请求清理，应答后进入上传阶段
                onStart(ProtocolFactory.getInstance().buildNamePacket(this.accountId));
                break;
            // Each round sends the first MAX_PROCESS_SIZE ids, or fewer, from the front of
            // rawContactIds. The reply handler removes the ones that were sent, so the next round
            // starts further on.
            case ContactSyncTransaction.PHASE_FINISH:
                // 上传每个Contact
                if (this.rawContactIds != null && this.rawContactIds.size() > 0) {
                    // Example: 450 ids remaining give a count of 200, and 37 remaining give 37.
                    int count = this.rawContactIds.size() > ContactSyncTransaction.MAX_PROCESS_SIZE ? ContactSyncTransaction.MAX_PROCESS_SIZE : this.rawContactIds.size();
                    long[] ids = new long[count];
                    int index = 0;
                    for (int i = 0; i < this.rawContactIds.size(); i++) {
                        ids[index] = (Long) this.rawContactIds.get(i);
                        index++;

                        if (index >= ids.length) {
                            break;
                        }
                    }
                    // Kept in pendingContacts so that the reply handler can match versions and
                    // remove ids for exactly what was sent.
                    this.pendingContacts = AccountManager.getInstance().getContactsWithEntities(ids);
                    String vcard = null;
                    // With a null result, vcard stays null and the request is still sent.
                    if (this.pendingContacts != null) {

                        Iterator iter = this.pendingContacts.iterator();
                        while (iter.hasNext()) {
                            Contact element = (Contact) iter.next();
                            // Every contact is sent as an addition, because all their server
                            // records were dropped in the export step.
                            element.action = "Add";
                        }
                        vcard = VCardCodec.toVCard((Contact[]) this.pendingContacts.toArray(new Contact[0]));

                    }

                    PropertyMap initReqMapUP = new PropertyMap();
                    initReqMapUP.putString(1, "android");
                    initReqMapUP.putString(2, PhoneUtil.getOsVersion());
                    // syncKey对应的请求
                    PropertyMap syncReqMapUP = new PropertyMap();
                    syncReqMapUP.putString(1, this.syncKey);
                    syncReqMapUP.putInt(2, 200);
                    Logger.info(CODEC_NAME, "doUpLoad contact count = "
                                         + (this.pendingContacts == null ? 0 : this.pendingContacts.size()));
                    Logger.debug(CODEC_NAME, "Sync Key = " + this.syncKey);

                    Logger.debug(CODEC_NAME, "doUpLoad deviceid = " + this.deviceId + " policykey = " + maskKey(this.policyKey));
                    onStart(ProtocolFactory.getInstance().buildPacketWithMaps(this.deviceId,
                                                                                          this.accountId,
                                                                                          this.policyKey,
                                                                                          initReqMapUP,
                                                                                          syncReqMapUP,
                                                                                          vcard));
                } else {
                    // An empty queue ends the upload without another request.
                    Logger.info(CODEC_NAME, "upload process complete!!");
                    this.phase = ContactSyncTransaction.PHASE_COMPLETE;
                    this.scheduleNext();
                }
                break;
            // Upload history counts uploaded contacts as email additions and in totalSync; the
            // phone counts stay 0.
            case ContactSyncTransaction.PHASE_COMPLETE:
                ContactEntry working = new ContactEntry();
                Date date = new Date(this.startTime);
                SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                working.title = sFormatter.format(date);
                working.syncAccountId = AccountManager.getInstance().loadCurrentAccount().id;
                working.serverTime = this.startTime;
                working.phoneAdd = 0;
                working.phoneDelete = 0;
                working.phoneUpdate = 0;
                // processedCount here counts records confirmed by the server and stored, not
                // contacts sent.
                working.emailAdd = this.processedCount;
                working.totalSync = working.emailAdd;
                working.emailDelete = 0;
                working.emailUpdate = 0;
                working.operation = "Upload";
                AccountManager.getInstance().insertHistory(working);

                try {
                    recoverPath = CaApp.getInstance().getRecoverPath();
                    recoverFileName = recoverPath + "tmp.vcf";
                    String backPath = CaApp.getInstance().getRecoverPath() + this.startTime
                                      + ".vcf";

                    File recoverFileTmp = new File(recoverFileName);
                    if (!recoverFileTmp.exists()) {
                        recoverFileTmp.createNewFile();
                    }

                    File snapshotFile = new File(backPath);
                    recoverFileTmp.renameTo(snapshotFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.error(CODEC_NAME, "doUpLoad history file save error!");
                }

                this.notifyProgress(14, 0);
                Logger.info(CODEC_NAME, "upload success complete!!");
                this.phase = ContactSyncTransaction.PHASE_IGNORE;
                this.scheduleNext();
                break;
            // Deletes the partial export and reports the failure with its own code, then ends the
            // run.
            case ContactSyncTransaction.PHASE_FAIL:
                // 上传失败，删除临时文件
                recoverPath = CaApp.getInstance().getRecoverPath();
                recoverFileName = recoverPath + "tmp.vcf";
                recoverFile = new File(recoverFileName);
                if (recoverFile.exists()) {
                    recoverFile.delete();
                }
                this.notifyListener(-1008,
                                    this.getType(),
                                    this.getSequenceId());
                Logger.error(CODEC_NAME, "upload process fail!!");
                this.phase = ContactSyncTransaction.PHASE_IGNORE;
                this.scheduleNext();
                break;
            default:
                break;
        }
    }

    /**
     * Handles two reply kinds. During PRE_CLEAN it reads only a start time. During FINISH it reads
     * the map, a nested map of per-contact results keyed by raw contact id, and a vCard string
     * that is skipped. Every path returns 1.
     */
    private short handleUploadResponse(Packet packet) {
        short ret = 1;
        if (packet.getHeader().res == 200) {
            try {
                // The clear reply is the first upload reply, so startTime is normally taken here.
                if (this.phase == ContactSyncTransaction.PHASE_PRE_CLEAN) {
                    if (this.startTime == 0) {
                        this.startTime = packet.readLong();
                        Logger.debug(CODEC_NAME, "first time = " + this.startTime);
                    }
                    // 执行上传
                    this.phase = ContactSyncTransaction.PHASE_FINISH;
                    // Returning here skips the FAIL assignment at the end.
                    Logger.info(CODEC_NAME, "upload clean complete!!");
                    return 1;
                } else {
                    // Same control map as in download, with the new key in field 1 and the result
                    // in field 2.
                    PropertyMap respMap = packet.readMap();
                    String newSyncKey = respMap.getString(1);
                    int syncResult = respMap.getInt(2);
                    if (syncResult != 1) {
                        Logger.error(CODEC_NAME, "doProcessUploadResponse syncCtrl status = "
                                             + syncResult);
                        throw new Exception("doProcessUploadResponse syncCtrl status = "
                                            + syncResult);
                    } else {
                        // 保存account数据
                        Vector serverId_accountId_set = new Vector();
                        // Each entry's key is a raw contact id string. Field 1 holds the server id
                        // and field 2 the per-contact status, where 1 means stored.
                        NestedPropertyMap updateMap = packet.readNestedMap();
                        if (updateMap.items.size() > 0) {
                            Enumeration keys = updateMap.items.keys();
                            while (keys.hasMoreElements()) {
                                String key = (String) keys.nextElement();
                                PropertyMap propertyList = updateMap.get(key);
                                // A failed entry is only logged; its contact gets no server
                                // record.
                                int st = propertyList.getInt(2);
                                if (st != 1) {
                                    // 更新没成功，不保存
                                    Logger.error(CODEC_NAME, "doProcessUploadResponse newItems statu = "
                                                         + st + "  id = " + key);
                                } else {
                                    AccountRecord tmp = new AccountRecord();
                                    tmp.syncAccountId = AccountManager.getInstance().loadCurrentAccount().id;
                                    // A key that is not a number throws, and the catch turns the
                                    // whole reply into PHASE_FAIL.
                                    tmp.rawContactId = Long.parseLong(key);
                                    tmp.serverId = propertyList.getString(1);

                                    // 更新联系人的版本号
                                    Iterator iter = this.pendingContacts.iterator();
                                    // The version comes from the contact as read this round, so
                                    // the record matches what the server received. With no match,
                                    // the version keeps its default.
                                    while (iter.hasNext()) {
                                        Contact element = (Contact) iter.next();
                                        if (element.id == tmp.rawContactId) {
                                            tmp.version = element.version;
                                            break;
                                        }
                                    }
                                    serverId_accountId_set.add(tmp);
                                }
                            }
                        }

                        // The reply's vCard string is read and not used.
                        packet.readLongString();

                        // 写入account表中
                        if (serverId_accountId_set.size() > 0) {
                            // Records are stored in groups of processSize. Example: 45 confirmed
                            // records with a processSize of 20 are stored as 20, 20 and 5.
                            Vector tmp = new Vector();
                            for (int i = 0; i < serverId_accountId_set.size(); i++) {
                                tmp.add(serverId_accountId_set.get(i));
                                if (tmp.size() == this.processSize
                                        || i == serverId_accountId_set.size() - 1) {
                                    AccountRecord[] batchAddRecords = (AccountRecord[]) tmp.toArray(new AccountRecord[0]);
                                    // Records go to insertServerRecords in groups of processSize.
                                    AccountManager.getInstance().insertServerRecords(batchAddRecords);
                                    // Removal is by Long value, so each id sent this round leaves
                                    // rawContactIds. The first group removes them all, and later
                                    // groups find them already gone.
                                    Iterator iter = this.pendingContacts.iterator();
                                    while (iter.hasNext()) {
                                        Contact element = (Contact) iter.next();
                                        // 从待上传id中删除已同步的
                                        this.rawContactIds.remove(Long.valueOf(element.id));
                                    }

                                    // Counts stored records, not contacts sent, so entries
                                    // rejected by the server are not counted.
                                    this.processedCount += tmp.size();
                                    // 更新进度
                                    this.notifyProgress(6,
                                                        this.processedCount);
                                    tmp.clear();
                                }
                            }
                        }

                        // An unchanged key completes the upload even if ids remain. A changed key
                        // goes back to FINISH, which completes by itself once rawContactIds is
                        // empty.
                        if (this.syncKey.equals(newSyncKey)) {
                            this.notifyProgress(6, this.processedCount);
                            Logger.info(CODEC_NAME, "upload process complete!!");
                            this.phase = ContactSyncTransaction.PHASE_COMPLETE;
                            ret = 1;
                        } else {
                            // The phase is set before the key is saved; both happen before the
                            // next execute call.
                            this.phase = ContactSyncTransaction.PHASE_FINISH;
                            // 继续请求下次
                            this.syncKey = newSyncKey;
                            AccountManager.getInstance().setSyncKey(this.syncKey);
                            ret = 1;
                        }
                        return ret;
                    }
                }
            } catch (Exception ex) {
                // Any exception, a non-1 result included, ends in PHASE_FAIL below.
                ex.printStackTrace();
                Logger.error(CODEC_NAME, ex.getMessage());
            }
        } else if (packet.getHeader().res == 2000) {
            // 收到数据错误码，表示策略key过期，重新初始化
            Logger.info(CODEC_NAME, "upload policykey invalid, need reinit!");
            // Merge and download take the same path here. For upload, the re-key resumes at the
            // clear request with processedCount back at 0.
            resetState();
            ret = 1;
            return ret;
        }
        this.phase = ContactSyncTransaction.PHASE_FAIL;
        ret = 1;
        return ret;
    }
    ///////////////////////////////////////////////上传//////////////////////////////////////////////////

    ///////////////////////////////////////////////合并//////////////////////////////////////////////////
    private void runMergePhase() {
        // Merge pipeline: read local contacts and sort them against recorded server ids into
        // added, changed and deleted. Then export them, page server changes into the local store,
        // and upload local deletes, adds and changes in rounds of up to MAX_PROCESS_SIZE.
        switch (this.phase) {
            case ContactSyncTransaction.PHASE_FIRST_PREREAD:
                // 查找联系人，并保存ID。删除临时联系人文件
                String recoverPath = CaApp.getInstance().getRecoverPath();
                String recoverFileName = recoverPath + "tmp.vcf";
                File recoverFile = new File(recoverFileName);
                // The export file is rebuilt from scratch on every merge, because later writes
                // append.
                if (recoverFile.exists()) {
                    recoverFile.delete();
                }
                // All merge queues and the stats entry are created here. The reply handlers later
                // assume they are non-null.
                this.syncStats = new ContactEntry();
                this.localAddedIds = new Vector();
                this.changedIdMap = new Hashtable();
                this.localDeletedIds = new Vector();
                this.pendingContacts = new Vector();
                // 获取所有联系人ID
                this.rawContactIds = AccountManager.getInstance().getRawContactIds(AccountPrefs.getAccountName(),
                                                                                   AccountPrefs.getAccountType());
                if (this.rawContactIds == null || this.rawContactIds.size() <= 10) {
                    this.batchSize = 1;
                } else {
                    this.batchSize = this.rawContactIds.size() / 10;
                }
                // Unlike download, the id count is added to the passed value before dividing.
                // Example: 100 passed plus 200 ids gives 300 / 15 = 20, and any total of 15 or
                // less gives 1.
                if (this.rawContactIds != null) {
                    this.processSize += this.rawContactIds.size();
                }
                if (this.processSize <= 15) {
                    this.processSize = 1;
                } else {
                    this.processSize = this.processSize / 15;
                    if (this.processSize > ContactSyncTransaction.MAX_PROCESS_SIZE) {
                        this.processSize = ContactSyncTransaction.MAX_PROCESS_SIZE;
                    }
                }
                Logger.debug(CODEC_NAME, "doMerge mProcessSize = " + this.processSize);
                // The full list of recorded server ids seeds the deletion set, and pre-read then
                // removes each one it finds.
                Vector idsVec = AccountManager.getInstance().getServerIds();
                // 已记录的服务器id，预读后剩下的即为本地已删除的
                if (idsVec != null) {
                    this.localDeletedIds.addAll(idsVec);
                }

                this.notifyProgress(3, 0);
                this.phase = ContactSyncTransaction.PHASE_PRE_DOWN;
                this.scheduleNext();
                break;
            // Reads contacts from the end of the id queue, removing ids as in download, and sorts
            // each one against its server record.
            case ContactSyncTransaction.PHASE_PRE_DOWN:
                // 分批从系统中读取联系人
                this.pendingContacts.clear();
                while (this.rawContactIds != null
                        && this.rawContactIds.size() > 0
                        && this.pendingContacts.size() < ContactSyncTransaction.MAX_PROCESS_SIZE) {
                    int ids_len;
                    if (this.rawContactIds.size() > this.batchSize) {
                        ids_len = this.batchSize;
                    } else {
                        ids_len = this.rawContactIds.size();
                    }
                    long[] ids = new long[ids_len];

                    int index = 0;
                    // Walking backwards lets remove(i) run without shifting the indices still to
                    // be read.
                    for (int i = this.rawContactIds.size() - 1; i >= 0; i--) {
                        ids[index] = (Long) this.rawContactIds.get(i);
                        this.rawContactIds.remove(i);
                        index++;

                        if (index >= ids.length) {
                            break;
                        }
                    }
                    // A null result still consumes the ids, so those contacts are neither exported
                    // nor classified.
                    Vector quried_contacts = AccountManager.getInstance().getContactsWithEntities(ids);
                    if (quried_contacts != null) {
                        Iterator iter = quried_contacts.iterator();
                        while (iter.hasNext()) {
                            Contact next = (Contact) iter.next();
                            AccountRecord record = AccountManager.getInstance()
                                                                 .findServerRecord(next.id);
                            // A record means the contact is known to the server: it is not a
                            // deletion, and it is a change only if its version moved on.
                            if (record != null) {
                                // 获取account_ids中与contact_ids对应的account_id
                                next.serverId = record.serverId;
                                // Example: a recorded version of 3 and a current version of 5
                                // queue the contact as changed; equal versions leave it out.
                                if (next.version > record.version) {
                                    this.changedIdMap.put(next.serverId, next.id);
                                }
                                // Whatever is still in localDeletedIds after all rounds has no
                                // local contact left.
                                this.localDeletedIds.remove(next.serverId);
                            } else {
                                // With no record, the contact is new locally and is queued for
                                // upload as an addition.
                                this.localAddedIds.add(next.id);
                            }
                        }
                        // Counts contacts returned, so progress reflects what was actually read.
                        this.readCount += quried_contacts.size();
                        this.pendingContacts.addAll(quried_contacts);
                        this.notifyProgress(3, this.readCount);
                    }
                }
                this.phase = ContactSyncTransaction.PHASE_DO_DOWN;
                this.scheduleNext();

                break;
            // Merge only exports here; unlike download and upload, no local contacts or server
            // records are deleted.
            case ContactSyncTransaction.PHASE_DO_DOWN:
                // 分批次导出联系人
                if (this.pendingContacts != null && this.pendingContacts.size() > 0) {
                    Vector tmp = new Vector();
                    for (int i = 0; i < this.pendingContacts.size(); i++) {
                        tmp.add(this.pendingContacts.get(i));
                        if (tmp.size() == this.batchSize || i == this.pendingContacts.size() - 1) {
                            Contact[] batchContacts = (Contact[]) tmp.toArray(new Contact[0]);
                            String vcard = VCardCodec.toVCard(batchContacts);
                            // 追加写入临时文件
                            recoverPath = CaApp.getInstance().getRecoverPath();
                            recoverFileName = recoverPath + "tmp.vcf";
                            try {
                                FileOutputStream fos = new FileOutputStream(recoverFileName, true);
                                try {
                                    fos.write(vcard.getBytes());
                                } finally {
                                    fos.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Logger.error(CODEC_NAME, "new FileOutputStream fail!");
                            }
                            this.exportedCount += tmp.size();
                            // Progress carries no subPhase or delta in merge export, unlike the
                            // other two types.
                            this.notifyProgress(4, this.exportedCount);
                            tmp.clear();
                        }
                    }
                } else {
                    this.notifyProgress(4, this.exportedCount);
                }

                // When pre-read ends, the queue sizes become the initial local-side counts in
                // syncStats. The reply handlers lower them as items are cancelled or fail.
                if (this.pendingContacts != null &&
                        this.pendingContacts.size() >= ContactSyncTransaction.MAX_PROCESS_SIZE) {
                    this.phase = ContactSyncTransaction.PHASE_PRE_DOWN;
                } else {
                    // 完成首次预读
                    this.rawContactIds = null;
                    this.pendingContacts = null;
                    // Set once, so items added to the queues later by server paging are not
                    // counted here.
                    this.syncStats.emailAdd = this.localAddedIds.size();
                    this.syncStats.emailDelete = this.localDeletedIds.size();
                    this.syncStats.emailUpdate = this.changedIdMap.size();
                    this.phase = ContactSyncTransaction.PHASE_MERGE_DOWN;
                }
                this.scheduleNext();
                break;
            // One server paging request, sent again while the key keeps changing; the reply
            // handler applies the server's deletes, adds and changes locally.
            case ContactSyncTransaction.PHASE_MERGE_DOWN:
                this.notifyProgressDetail(6,
                                          7,
                                          this.processedCount,
                                          0);
                PropertyMap initReqMap = new PropertyMap();
                initReqMap.putString(1, "android");
                initReqMap.putString(2, PhoneUtil.getOsVersion());
                // syncKey对应的请求
                PropertyMap syncReqMap = new PropertyMap();
                syncReqMap.putString(1, this.syncKey);
                syncReqMap.putInt(2, 200);
                // Field 3 carries the retain preference alongside the key and the fixed 200.
                syncReqMap.putInt(3, this.retainMode);
                Logger.debug(CODEC_NAME, "Sync Key = " + this.syncKey);

                Logger.debug(CODEC_NAME, "doMerge PHASE_MERGE_DOWN deviceid = " + this.deviceId
                                     + " policykey = " + maskKey(this.policyKey));
                // The payload is empty because this request only fetches server changes.
                onStart(ProtocolFactory.getInstance().buildPacketWithMaps(this.deviceId,
                                                                                      this.accountId,
                                                                                      this.policyKey,
                                                                                      initReqMap,
                                                                                      syncReqMap,
                                                                                      ""));
                break;
            // Each round sends up to MAX_PROCESS_SIZE server ids from the front of
            // localDeletedIds. The reply removes them, so the phase repeats until the set is empty
            // and then moves to UP_ADD.
            case ContactSyncTransaction.PHASE_MERGE_UP_DEL:
                // 上传本地删除
                if (this.deleteIds == null) {
                    this.deleteIds = new Vector();
                } else {
                    this.deleteIds.clear();
                }
                // Example: 450 deletions are sent as 200, 200 and 50, then an empty set moves on
                // without a request.
                if (this.localDeletedIds.size() > 0) {
                    int count =
                            this.localDeletedIds.size() > ContactSyncTransaction.MAX_PROCESS_SIZE
                            ? ContactSyncTransaction.MAX_PROCESS_SIZE : this.localDeletedIds.size();
                    Logger.debug(CODEC_NAME, "PHASE_MERGE_UP_DEL begin size = " + count);
                    // Delete entries are built from server ids alone, since no local contact
                    // exists for them.
                    Contact[] updateContacts = new Contact[count];
                    int index = 0;
                    for (int i = 0; i < this.localDeletedIds.size(); i++) {
                        updateContacts[index] = new Contact();
                        updateContacts[index].action = "Delete";
                        // id is only the position in this batch, 0 to count-1. These server
                        // ids matched no local contact, so the server id identifies them.
                        updateContacts[index].id = index;
                        updateContacts[index].serverId = (String) this.localDeletedIds.get(i);
                        // deleteIds remembers exactly this round's ids, so the reply handler
                        // clears only what was sent.
                        this.deleteIds.add(this.localDeletedIds.get(i));
                        index++;
                        if (index >= count) {
                            break;
                        }

                    }
                    // The vCard holds delete entries only, each carrying its server id.
                    String vcard = VCardCodec.toVCard(updateContacts);

                    PropertyMap initReqMapUP = new PropertyMap();
                    initReqMapUP.putString(1, "android");
                    initReqMapUP.putString(2, PhoneUtil.getOsVersion());
                    PropertyMap syncReqMapUP = new PropertyMap();
                    syncReqMapUP.putString(1, this.syncKey);
                    syncReqMapUP.putInt(2, 200);
                    syncReqMapUP.putInt(3, this.retainMode);
                    Logger.debug(CODEC_NAME, "Sync Key = " + this.syncKey);

                    Logger.debug(CODEC_NAME, "doMerge PHASE_MERGE_UP_DEL deviceid = " + this.deviceId
                                         + " policykey = " + maskKey(this.policyKey));
                    onStart(ProtocolFactory.getInstance().buildPacketWithMaps(this.deviceId,
                                                                                          this.accountId,
                                                                                          this.policyKey,
                                                                                          initReqMapUP,
                                                                                          syncReqMapUP,
                                                                                          vcard));
                } else {
                    // No request is sent when there is nothing to delete; the next phase is
                    // scheduled directly.
                    this.phase = ContactSyncTransaction.PHASE_MERGE_UP_ADD;
                    this.scheduleNext();
                }

                break;
            // Each round sends up to MAX_PROCESS_SIZE contacts from the front of localAddedIds as
            // additions. Their records are prepared here, and the reply fills in server ids.
            case ContactSyncTransaction.PHASE_MERGE_UP_ADD:
                // 上传本地新增
                if (this.addItems == null) {
                    this.addItems = new Vector();
                } else {
                    this.addItems.clear();
                }
                long[] ids_new;
                if (this.localAddedIds.size() > 0) {
                    // Example: 230 added ids give an array of 200 this round, and the remaining 30
                    // go in the next round.
                    if (this.localAddedIds.size() >= ContactSyncTransaction.MAX_PROCESS_SIZE) {
                        ids_new = new long[ContactSyncTransaction.MAX_PROCESS_SIZE];
                    } else {
                        ids_new = new long[this.localAddedIds.size()];
                    }
                    Logger.debug(CODEC_NAME, "PHASE_MERGE_UP_ADD begin size = " + ids_new.length);
                    int index = 0;
                    for (int i = 0; i < this.localAddedIds.size(); i++) {
                        ids_new[index] = (Long) this.localAddedIds.get(i);
                        // Each record starts with the raw id and account id; the version is set
                        // below and the server id comes from the reply.
                        AccountRecord tmp = new AccountRecord();
                        tmp.rawContactId = ids_new[index];
                        tmp.syncAccountId = AccountManager.getInstance().loadCurrentAccount().id;
                        this.addItems.add(tmp);
                        index++;
                        // The same cap as the ids_new length above, so index stays inside the array.
                        if (index >= ContactSyncTransaction.MAX_PROCESS_SIZE) {
                            break;
                        }
                    }
                    // The version of each contact read here is copied to its record, so the stored
                    // version matches what is uploaded.
                    Contact[] tmp = AccountManager.getInstance().getContactsByIds(ids_new);
                    for (int j = 0; j < tmp.length; j++) {
                        Contact element = tmp[j];
                        element.action = "Add";

                        // 保存版本号
                        Iterator iter = this.addItems.iterator();
                        // Matches by raw id, not by position, so the lookup does not depend on the
                        // order getContactsByIds returns.
                        while (iter.hasNext()) {
                            AccountRecord element1 = (AccountRecord) iter.next();
                            if (element.id == element1.rawContactId) {
                                element1.version = element.version;
                                break;
                            }
                        }
                    }
                    // The vCard holds only this round's additions.
                    String vcard = VCardCodec.toVCard(tmp);

                    PropertyMap initReqMapUP = new PropertyMap();
                    initReqMapUP.putString(1, "android");
                    initReqMapUP.putString(2, PhoneUtil.getOsVersion());
                    PropertyMap syncReqMapUP = new PropertyMap();
                    syncReqMapUP.putString(1, this.syncKey);
                    syncReqMapUP.putInt(2, 200);
                    syncReqMapUP.putInt(3, this.retainMode);
                    Logger.debug(CODEC_NAME, "Sync Key = " + this.syncKey);

                    Logger.debug(CODEC_NAME, "doMerge PHASE_MERGE_UP_ADD deviceid = " + this.deviceId
                                         + " policykey = " + maskKey(this.policyKey));
                    onStart(ProtocolFactory.getInstance().buildPacketWithMaps(this.deviceId,
                                                                                          this.accountId,
                                                                                          this.policyKey,
                                                                                          initReqMapUP,
                                                                                          syncReqMapUP,
                                                                                          vcard));

                } else {
                    // No additions to send, so change uploads start without a request.
                    this.phase = ContactSyncTransaction.PHASE_MERGE_UP_CHANGE;
                    this.scheduleNext();
                }
                break;
            // Each round sends up to MAX_PROCESS_SIZE entries from changedIdMap. The Hashtable's
            // enumeration order decides which ones, and the reply removes them, so the phase
            // repeats until the map is empty.
            case ContactSyncTransaction.PHASE_MERGE_UP_CHANGE:
                // 上传本地修改
                if (this.changeItems == null) {
                    this.changeItems = new Vector();
                } else {
                    this.changeItems.clear();
                }
                long[] ids_change;
                // Example: 250 changed contacts give an array of 200 this round and 50 in the
                // next.
                if (this.changedIdMap.size() > 0) {
                    if (this.changedIdMap.size() >= ContactSyncTransaction.MAX_PROCESS_SIZE) {
                        ids_change = new long[ContactSyncTransaction.MAX_PROCESS_SIZE];
                    } else {
                        ids_change = new long[this.changedIdMap.size()];
                    }
                    Logger.debug(CODEC_NAME, "PHASE_MERGE_UP_CHANGE begin size = " + ids_change.length);
                    Enumeration keys = this.changedIdMap.keys();
                    int index = 0;
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        ids_change[index] = (Long) this.changedIdMap.get(key);
                        AccountRecord tmp = new AccountRecord();
                        // The server id is kept on the record so the reply handler can remove the
                        // entry from changedIdMap by its key.
                        tmp.serverId = key;
                        tmp.rawContactId = ids_change[index];
                        tmp.syncAccountId = AccountManager.getInstance().loadCurrentAccount().id;
                        this.changeItems.add(tmp);
                        index++;
                        // The same cap as the ids_change length above, so index stays inside the
                        // array.
                        if (index >= ContactSyncTransaction.MAX_PROCESS_SIZE) {
                            break;
                        }
                    }
                    // Contacts are read fresh so that the latest local edits and version are sent.
                    Contact[] tmp = AccountManager.getInstance().getContactsByIds(ids_change);
                    for (int j = 0; j < tmp.length; j++) {
                        Contact element = tmp[j];
                        // Each contact gets its server id back from the record, so the server
                        // knows which entry each change replaces.
                        element.action = "Change";
                        // 保存版本号
                        Iterator iter = this.changeItems.iterator();
                        while (iter.hasNext()) {
                            AccountRecord element1 = (AccountRecord) iter.next();
                            if (element.id == element1.rawContactId) {
                                // Both directions are set in one match: the contact receives the
                                // server id, and the record receives the version being sent.
                                element.serverId = element1.serverId;
                                element1.version = element.version;
                                break;
                            }
                        }
                    }
                    // The vCard holds only this round's changes.
                    String vcard = VCardCodec.toVCard(tmp);

                    PropertyMap initReqMapUP = new PropertyMap();
                    initReqMapUP.putString(1, "android");
                    initReqMapUP.putString(2, PhoneUtil.getOsVersion());
                    PropertyMap syncReqMapUP = new PropertyMap();
                    syncReqMapUP.putString(1, this.syncKey);
                    syncReqMapUP.putInt(2, 200);
                    // This round sends 0 in field 3, not retainMode as the other merge requests
                    // do.
                    syncReqMapUP.putInt(3, 0);
                    Logger.debug(CODEC_NAME, "Sync Key = " + this.syncKey);

                    Logger.debug(CODEC_NAME, "doMerge PHASE_MERGE_UP_CHANGE deviceid = " + this.deviceId
                                         + " policykey = " + maskKey(this.policyKey));
                    onStart(ProtocolFactory.getInstance().buildPacketWithMaps(this.deviceId,
                                                                                          this.accountId,
                                                                                          this.policyKey,
                                                                                          initReqMapUP,
                                                                                          syncReqMapUP,
                                                                                          vcard));

                } else {
                    // With no changes left, the merge completes without another request.
                    this.phase = ContactSyncTransaction.PHASE_COMPLETE;
                    this.scheduleNext();
                }
                break;
            // Finishes syncStats with the title, account, server time and current local total,
            // then stores it as the merge history entry and snapshots the export.
            case ContactSyncTransaction.PHASE_COMPLETE:
                Date date = new Date(this.startTime);
                SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                this.syncStats.title = sFormatter.format(date);
                this.syncStats.syncAccountId = AccountManager.getInstance().loadCurrentAccount().id;
                this.syncStats.serverTime = this.startTime;
                // totalSync is the number of raw contacts under the account at the end, not the
                // number of items exchanged.
                this.syncStats.totalSync = AccountManager.getInstance().countRawContacts(AccountPrefs.getAccountName(),
                                                                                     AccountPrefs.getAccountType());
                this.syncStats.operation = "Merge";
                // The email and phone counts were adjusted throughout the run, so this entry
                // reflects the net work done.
                AccountManager.getInstance().insertHistory(this.syncStats);

                try {
                    recoverPath = CaApp.getInstance().getRecoverPath();
                    recoverFileName = recoverPath + "tmp.vcf";
                    String backPath = CaApp.getInstance().getRecoverPath() + this.startTime
                                      + ".vcf";

                    File recoverFileTmp = new File(recoverFileName);
                    if (!recoverFileTmp.exists()) {
                        recoverFileTmp.createNewFile();
                    }
                    File snapshotFile = new File(backPath);
                    recoverFileTmp.renameTo(snapshotFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.error(CODEC_NAME, "doMerge history file save error!");
                }

                this.notifyProgress(14, 0);
                Logger.info(CODEC_NAME, "merge success complete!!");
                this.phase = ContactSyncTransaction.PHASE_IGNORE;
                this.scheduleNext();
                break;
            // Deletes the export, reports the merge failure code and ends the run. Local changes
            // already applied stay in place.
            case ContactSyncTransaction.PHASE_FAIL:
                // 合并失败，删除临时文件
                recoverPath = CaApp.getInstance().getRecoverPath();
                recoverFileName = recoverPath + "tmp.vcf";
                recoverFile = new File(recoverFileName);
                if (recoverFile.exists()) {
                    recoverFile.delete();
                }
                // Failure code first, then type and sequence id.
                this.notifyListener(-1006,
                                    this.getType(),
                                    this.getSequenceId());
                Logger.error(CODEC_NAME, "merge process fail!!");
                this.phase = ContactSyncTransaction.PHASE_IGNORE;
                this.scheduleNext();
                break;
            default:
                break;
        }
    }

    /**
     * Handles four reply kinds, chosen by the phase that sent the request. Paging replies apply
     * server deletes, adds and changes; upload replies clear the queues for what the server
     * accepted. Every path returns 1.
     */
    private short handleMergeResponse(Packet packet) {
        short ret = 1;
        if (packet.getHeader().res == 200) {
            try {
                // Paging reply: apply the server's changes locally, then either page again or
                // start uploading.
                if (this.phase == ContactSyncTransaction.PHASE_MERGE_DOWN) {
                    PropertyMap respMap = packet.readMap();
                    String newSyncKey = respMap.getString(1);
                    int syncResult = respMap.getInt(2);
                    if (syncResult != 1) {
                        Logger.error(CODEC_NAME, "PHASE_MERGE_DOWN syncCtrl status = " + syncResult);
                        throw new Exception("PHASE_MERGE_DOWN syncCtrl status = " + syncResult);
                    } else {
                        // The first reply in any merge phase may supply startTime; later replies
                        // leave it unchanged.
                        if (this.startTime == 0) {
                            this.startTime = respMap.getLong();
                        }
                        packet.readNestedMap();
                        String vcardString = packet.readLongString();
                        // 解析vcard
                        Vector serverChange = VCardCodec.parseVCard(vcardString);
                        Logger.info(CODEC_NAME, "PHASE_MERGE_DOWN serverChange count = " +
                                (serverChange == null ? 0 : serverChange.size()));
                        // An empty page still reaches the key comparison below.
                        if (serverChange != null && serverChange.size() > 0) {
                            // 保存删除、添加及修改的id及contact
                            Vector
                                    deleteVec =
                                    new Vector();
                            Vector
                                    addVec =
                                    new Vector();
                            Vector
                                    changeVec =
                                    new Vector();
                            // Sorts by action string. Entries with any other action are ignored.
                            Iterator iter = serverChange.iterator();
                            while (iter.hasNext()) {
                                Contact next = (Contact) iter.next();
                                if (next.action.equals("Add")) {
                                    addVec.add(next);
                                } else if (next.action.equals("Delete")) {
                                    deleteVec.add(next);
                                } else if (next.action.equals("Change")) {
                                    changeVec.add(next);
                                }
                            }
                            // 同步统计
                            this.syncStats.phoneAdd += addVec.size();    // 本地自动添加
                            // Phone counts start at the server totals and are lowered below for
                            // entries that need no local work.
                            this.syncStats.phoneDelete += deleteVec.size();
                            this.syncStats.phoneUpdate += changeVec.size();

                            // 处理删除
                            if (deleteVec.size() > 0) {
                                Logger.debug(CODEC_NAME, "PHASE_MERGE_DOWN process del begin size = "
                                                     + deleteVec.size());
                                // tmp collects server ids; each group is turned into local ids in
                                // one lookup.
                                Vector tmp = new Vector();
                                // 本批中本地尚未删除的数量
                                int deleteCount = 0;
                                // deleteCount tracks the entries in the current group that still
                                // existed locally. It is reported as the delta, while
                                // processedCount counts the whole group.
                                for (int i = 0; i < deleteVec.size(); i++) {
                                    tmp.add(((Contact) deleteVec.get(i)).serverId);
                                    deleteCount++;
                                    // A contact deleted on both sides needs no work on either
                                    // side. It leaves both counts and localDeletedIds, so UP_DEL
                                    // will not send it.
                                    if (this.localDeletedIds.contains(((Contact) deleteVec.get(i)).serverId)) {
                                        this.syncStats.phoneDelete--;
                                        this.syncStats.emailDelete--;
                                        deleteCount--;
                                        this.localDeletedIds.remove(((Contact) deleteVec.get(i)).serverId);
                                    }
                                    // A server deletion wins over a local edit: the contact is
                                    // dropped from the change queue and its update count, and the
                                    // local contact is deleted below.
                                    if (this.changedIdMap.containsKey(((Contact) deleteVec.get(i)).serverId)) {
                                        this.syncStats.emailUpdate--;
                                        this.changedIdMap.remove(((Contact) deleteVec.get(i)).serverId);
                                    }

                                    // Example: 12 server deletions with a processSize of 5 are
                                    // looked up and deleted as 5, 5 and 2.
                                    if (tmp.size() == this.processSize
                                            || i == deleteVec.size() - 1) {
                                        // 查找服务器id对应的本地id
                                        long[] idsDel =
                                                AccountManager.getInstance()
                                                              .getRawContactIdsByServerId((String[]) tmp.toArray(new String[0]));
                                        // The local ids found for these server ids are passed to
                                        // batchDeleteContacts and then deleteServerRecords.
                                        AccountManager.getInstance().batchDeleteContacts(idsDel);
                                        AccountManager.getInstance().deleteServerRecords(idsDel);

                                        // The whole group is counted as processed, including ids
                                        // that were already deleted locally.
                                        this.processedCount += tmp.size();
                                        this.notifyProgressDetail(6,
                                                                  8,
                                                                  this.processedCount,
                                                                  deleteCount);
                                        tmp.clear();
                                        deleteCount = 0;
                                    }
                                }
                                Logger.debug(CODEC_NAME, "PHASE_MERGE_DOWN process del end");
                            }

                            // 处理添加
                            if (addVec.size() > 0) {
                                // Adds server contacts locally in processSize groups, then records
                                // the new raw ids against their server ids.
                                Logger.debug(CODEC_NAME, "PHASE_MERGE_DOWN process add begin size = "
                                                     + addVec.size());
                                Vector tmp = new Vector();
                                // Example: 7 additions with a processSize of 3 are written as 3, 3
                                // and 1.
                                for (int i = 0; i < addVec.size(); i++) {
                                    tmp.add(addVec.get(i));
                                    if (tmp.size() == this.processSize || i == addVec.size() - 1) {
                                        // 添加至android系统,批量添加源捆绑id
                                        Contact[] batchAddContacts = (Contact[]) tmp.toArray(new Contact[0]);
                                        long[]
                                                rawIds =
                                                AccountManager.getInstance().batchAddContacts(
                                                        batchAddContacts,
                                                        AccountPrefs.getAccountName(),
                                                        AccountPrefs.getAccountType());
                                        // Relies on batchAddContacts returning ids in the same
                                        // order as the contacts passed in.
                                        for (int j = 0; j < tmp.size(); j++) {
                                            ((Contact) tmp.get(j)).id = rawIds[j];
                                        }
                                        // Versions are read back after the insert, so the new
                                        // records match the stored contacts.
                                        long[]
                                                idPair = AccountManager.getInstance()
                                                                       .getRawContactVersionsByIds(rawIds);
                                        // One record per returned pair, so the record count
                                        // follows what getRawContactVersionsByIds returns.
                                        AccountRecord[]
                                                accRecords =
                                                new AccountRecord[idPair.length / 2];
                                        for (int j = 0; j < (idPair.length / 2); j++) {
                                            accRecords[j] = new AccountRecord();
                                            accRecords[j].rawContactId = idPair[j * 2];
                                            accRecords[j].version = (int) idPair[j * 2 + 1];
                                            accRecords[j].syncAccountId = AccountManager.getInstance()
                                                                                    .loadCurrentAccount().id;

                                            // 获取服务器id
                                            Iterator iter1 = tmp.iterator();
                                            // The raw ids assigned just above let each record find
                                            // its contact's server id.
                                            while (iter1.hasNext()) {
                                                Contact element = (Contact) iter1.next();
                                                if (element.id == accRecords[j].rawContactId) {
                                                    accRecords[j].serverId = element.serverId;
                                                    break;
                                                }
                                            }
                                        }
                                        // 保存Account
                                        AccountManager.getInstance().insertServerRecords(accRecords);

                                        // 通知到UI
                                        this.processedCount += tmp.size();
                                        // Sub-phase 9 marks local additions in the detailed
                                        // progress.
                                        this.notifyProgressDetail(6,
                                                                  9,
                                                                  this.processedCount,
                                                                  tmp.size());
                                        tmp.clear();
                                    }
                                }
                                Logger.debug(CODEC_NAME, "PHASE_MERGE_DOWN process add end");
                            }

                            // 处理修改
                            if (changeVec.size() > 0) {
                                // Applies server changes. A change the local side also made is
                                // resolved by retainMode, and entries with no local match are
                                // dropped from the count.
                                Logger.debug(CODEC_NAME, "PHASE_MERGE_DOWN process change begin size = "
                                                     + changeVec.size());
                                Vector tmp = new Vector();
                                // Example: 6 changes with a processSize of 4 are handled as 4 then
                                // 2, with one progress notification per group.
                                for (int i = 0; i < changeVec.size(); i++) {
                                    tmp.add(changeVec.get(i));
                                    if (tmp.size() == this.processSize || i == changeVec.size() - 1) {
                                        // 更新至android系统
                                        Iterator iter1 = tmp.iterator();
                                        // Each change is looked up by server id, because the
                                        // server knows nothing of local ids.
                                        while (iter1.hasNext()) {
                                            Contact element = (Contact) iter1.next();

                                            // 获取对应的id
                                            AccountRecord
                                                    record =
                                                    AccountManager.getInstance().findServerRecordByServerId(
                                                            element.serverId);
                                            if (record != null) {
                                                // The local id is copied onto the server contact so
                                                // that updateContact targets the right local
                                                // contact.
                                                element.id = record.rawContactId;
                                                // getRawContactVersion gives the current local version, and
                                                // -1 when there is none. Comparing it with the
                                                // recorded version shows whether the contact also
                                                // changed locally.
                                                long updateItemVersion =
                                                        AccountManager.getInstance().getRawContactVersion(
                                                                record.rawContactId);
                                                // A higher local version means the contact changed
                                                // on both sides since the last sync.
                                                if (updateItemVersion != -1L) {
                                                    // 对比版本
                                                    if (updateItemVersion > record.version) {
                                                        // Sync选项的处理
                                                        if (this.retainMode == 1) {
                                                            // 覆盖
                                                            // 更新Contact
                                                            AccountManager.getInstance()
                                                                          .updateContact(element);
                                                            // 保存account
                                                            record.version =
                                                                    (int) AccountManager.getInstance()
                                                                                        .getRawContactVersion(
                                                                                                element.id);
                                                            // The version read back after the update becomes the
                                                            // recorded one, so the contact is not seen as
                                                            // locally changed on the next merge.
                                                            AccountManager.getInstance()
                                                                          .updateServerVersions(new AccountRecord[]{record});
                                                            // Only applied updates are counted as processed.
                                                            this.processedCount++;
                                                            // The server copy overwrote the local edit, so the
                                                            // local change is no longer uploaded or counted.
                                                            this.changedIdMap.remove(element.serverId);
                                                            this.syncStats.emailUpdate--;
                                                        } else {
                                                            // 不覆盖
                                                            this.syncStats.phoneUpdate--;
                                                        }
                                                    } else {
                                                        // 直接覆盖
                                                        AccountManager.getInstance().updateContact(
                                                                element);
                                                        // The local side had not changed, so the server copy
                                                        // is applied without consulting retainMode.
                                                        record.version =
                                                                (int) AccountManager.getInstance()
                                                                                    .getRawContactVersion(
                                                                                            element.id);
                                                        AccountManager.getInstance()
                                                                      .updateServerVersions(new AccountRecord[]{record});
                                                        this.processedCount++;
                                                    }
                                                } else {
                                                    // With no local version, the change is skipped and
                                                    // not counted.
                                                    this.syncStats.phoneUpdate--;
                                                }
                                            } else {
                                                // No local record for this server id, so the change
                                                // is skipped and not counted.
                                                this.syncStats.phoneUpdate--;
                                            }
                                        }
                                        // delta is the group size, including entries skipped
                                        // above.
                                        this.notifyProgressDetail(6,
                                                                  10,
                                                                  this.processedCount,
                                                                  tmp.size());
                                        tmp.clear();
                                    }
                                }
                                Logger.debug(CODEC_NAME, "PHASE_MERGE_DOWN process change end");
                            }
                        }

                        // An unchanged key ends paging and starts the upload of local deletions; a
                        // new key is stored and the same phase runs again.
                        if (this.syncKey.equals(newSyncKey)) {
                            this.phase = ContactSyncTransaction.PHASE_MERGE_UP_DEL;
                            ret = 1;
                        } else {
                            // Saved before the next page, so the stored key matches the changes
                            // already applied.
                            this.syncKey = newSyncKey;
                            AccountManager.getInstance().setSyncKey(this.syncKey);
                            this.phase = ContactSyncTransaction.PHASE_MERGE_DOWN;
                            ret = 1;
                        }
                        return ret;
                    }
                } else if (this.phase == ContactSyncTransaction.PHASE_MERGE_UP_DEL) {
                    // UP_DEL reply. Every id sent this round is treated as accepted; the nested
                    // map is not checked.
                    PropertyMap respMap = packet.readMap();
                    String newSyncKey = respMap.getString(1);
                    int syncResult = respMap.getInt(2);
                    if (syncResult != 1) {
                        Logger.error(CODEC_NAME, "PHASE_MERGE_UP_DEL syncCtrl status = " + syncResult);
                        throw new Exception("PHASE_MERGE_UP_DEL syncCtrl status = " + syncResult);
                    } else {
                        // Covers runs where no earlier merge reply set startTime.
                        if (this.startTime == 0) {
                            this.startTime = respMap.getLong();
                        }
                        // The nested map is skipped and the vCard string is parsed only for the
                        // log line.
                        packet.readNestedMap();
                        String vcardString = packet.readLongString();
                        // 解析vcard
                        Vector serverChange = VCardCodec.parseVCard(vcardString);
                        Logger.info(CODEC_NAME, "PHASE_MERGE_UP_DEL serverChange count = " +
                                (serverChange == null ? 0 : serverChange.size()));

                        // Example: 200 sent ids with a processSize of 20 clear their records in
                        // ten groups of 20.
                        if (this.deleteIds != null && this.deleteIds.size() > 0) {
                            Vector tmp = new Vector();
                            for (int i = 0; i < this.deleteIds.size(); i++) {
                                tmp.add(this.deleteIds.get(i));
                                // Groups of processSize are cleared from the server records and
                                // from the pending set together.
                                if (tmp.size() == this.processSize
                                        || i == this.deleteIds.size() - 1) {
                                    String[] tmpIds = (String[]) tmp.toArray(new String[0]);
                                    // Server ids the server has accepted as deleted are passed to
                                    // deleteServerRecordsByServerId and cleared from the queue, so the next
                                    // round sends the rest.
                                    AccountManager.getInstance().deleteServerRecordsByServerId(tmpIds);
                                    Iterator iter = tmp.iterator();
                                    while (iter.hasNext()) {
                                        String element = (String) iter.next();
                                        // 从全量删除vec中清除
                                        this.localDeletedIds.remove(element);
                                    }
                                    // processedCount grows by each group cleared.
                                    this.processedCount += tmp.size();
                                    this.notifyProgressDetail(6,
                                                              11,
                                                              this.processedCount,
                                                              tmp.size());
                                    tmp.clear();
                                }
                            }

                        }

                        Logger.debug(CODEC_NAME, "PHASE_MERGE_UP_DEL end");
                        // Unlike paging, the key is always replaced, whether or not it changed.
                        this.syncKey = newSyncKey;
                        AccountManager.getInstance().setSyncKey(this.syncKey);
                        // Staying in UP_DEL makes the next execute send the next round, or move on
                        // once localDeletedIds is empty.
                        this.phase = ContactSyncTransaction.PHASE_MERGE_UP_DEL;
                        ret = 1;
                        return ret;
                    }

                } else if (this.phase == ContactSyncTransaction.PHASE_MERGE_UP_ADD) {
                    // UP_ADD reply. The nested map gives a status and a server id per uploaded raw
                    // id; failures are removed from the queue and the count, and successes get
                    // their server id.
                    PropertyMap respMap = packet.readMap();
                    String newSyncKey = respMap.getString(1);
                    int syncResult = respMap.getInt(2);
                    if (syncResult != 1) {
                        Logger.error(CODEC_NAME, "PHASE_MERGE_UP_ADD syncCtrl status = " + syncResult);
                        throw new Exception("PHASE_MERGE_UP_ADD syncCtrl status = " + syncResult);
                    } else {
                        if (this.startTime == 0) {
                            this.startTime = respMap.getLong();
                        }
                        // 更新完成
                        NestedPropertyMap propertyList = packet.readNestedMap();
                        // Entries the server omits keep a null server id but are still stored and
                        // removed below.
                        if (propertyList.items.size() > 0) {
                            Enumeration keys = propertyList.items.keys();
                            while (keys.hasMoreElements()) {
                                String key = (String) keys.nextElement();
                                // A non-numeric key throws, and the catch turns the whole reply
                                // into PHASE_FAIL.
                                long key_long = Long.parseLong(key);
                                PropertyMap subList = propertyList.get(key);
                                int st = subList.getInt(2);
                                // Status 1 means accepted; any other value is treated as rejected.
                                if (st != 1) {
                                    // 上传失败，移除该记录
                                    Logger.error(CODEC_NAME, "PHASE_MERGE_UP_ADD newItems statu = "
                                                         + st + "  id = " + key);
                                    // Stops right after the removal, so the iterator is not used
                                    // again on the changed Vector.
                                    Iterator iter = this.addItems.iterator();
                                    while (iter.hasNext()) {
                                        AccountRecord element = (AccountRecord) iter.next();
                                        if (element.rawContactId == key_long) {
                                            this.addItems.remove(element);
                                            break;
                                        }
                                    }
                                    // Removed by Long value, so the rejected contact is not
                                    // retried in the next round.
                                    this.localAddedIds.remove(Long.valueOf(key));
                                    // The rejected contact no longer counts as a local addition in
                                    // the history entry.
                                    this.syncStats.emailAdd--;
                                } else {
                                    // 保存服务器id
                                    String serverId = subList.getString(1);
                                    // Accepted: the server id lands on the record that is stored
                                    // below.
                                    Iterator iter = this.addItems.iterator();
                                    while (iter.hasNext()) {
                                        AccountRecord element = (AccountRecord) iter.next();
                                        if (element.rawContactId == key_long) {
                                            element.serverId = serverId;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Parsed only for the log line.
                        String vcardString = packet.readLongString();
                        // 解析vcard
                        Vector serverChange = VCardCodec.parseVCard(vcardString);
                        Logger.info(CODEC_NAME, "PHASE_MERGE_UP_ADD serverChange count = " +
                                (serverChange == null ? 0 : serverChange.size()));
                        // Whatever is left in addItems was accepted, or had no result in the
                        // reply. It is passed to insertServerRecords and removed from localAddedIds.
                        if (this.addItems.size() > 0) {
                            Vector tmp = new Vector();
                            for (int i = 0; i < this.addItems.size(); i++) {
                                tmp.add(this.addItems.get(i));
                                // Example: 200 records with a processSize of 20 are stored as ten
                                // groups of 20.
                                if (tmp.size() == this.processSize || i == this.addItems.size() - 1) {
                                    // 保存account
                                    AccountRecord[] batchAddRecords = (AccountRecord[]) tmp.toArray(new AccountRecord[0]);
                                    AccountManager.getInstance().insertServerRecords(batchAddRecords);

                                    // 从待上传记录中移除
                                    Iterator iter2 = tmp.iterator();
                                    while (iter2.hasNext()) {
                                        AccountRecord element = (AccountRecord) iter2.next();
                                        // Stored contacts leave localAddedIds, which is what lets
                                        // UP_ADD move on once the queue is empty.
                                        this.localAddedIds.remove(Long.valueOf(element.rawContactId));
                                    }

                                    this.processedCount += tmp.size();
                                    this.notifyProgressDetail(6,
                                                              12,
                                                              this.processedCount,
                                                              tmp.size());
                                    tmp.clear();
                                }
                            }
                        }

                        Logger.debug(CODEC_NAME, "PHASE_MERGE_UP_ADD end");
                        this.syncKey = newSyncKey;
                        AccountManager.getInstance().setSyncKey(this.syncKey);
                        // Staying in UP_ADD makes the next execute send the next round, or move to
                        // change uploads once localAddedIds is empty.
                        this.phase = ContactSyncTransaction.PHASE_MERGE_UP_ADD;
                        ret = 1;
                        return ret;
                    }
                } else if (this.phase == ContactSyncTransaction.PHASE_MERGE_UP_CHANGE) {
                    // UP_CHANGE reply. The nested map is skipped and every change sent this round
                    // is treated as accepted.
                    PropertyMap respMap = packet.readMap();
                    String newSyncKey = respMap.getString(1);
                    int syncResult = respMap.getInt(2);
                    if (syncResult != 1) {
                        Logger.error(CODEC_NAME, "PHASE_MERGE_UP_ADD syncCtrl status = " + syncResult);
                        throw new Exception("PHASE_MERGE_UP_ADD syncCtrl status = " + syncResult);
                    } else {
                        if (this.startTime == 0) {
                            this.startTime = respMap.getLong();
                        }

                        // 更新完成
                        packet.readNestedMap();

                        String vcardString = packet.readLongString();
                        // 解析vcard
                        Vector serverChange = VCardCodec.parseVCard(vcardString);
                        Logger.info(CODEC_NAME, "PHASE_MERGE_UP_CHANGE serverChange count = " +
                                (serverChange == null ? 0 : serverChange.size()));
                        // Example: 50 changes with a processSize of 20 have their versions stored
                        // as 20, 20 and 10.
                        if (this.changeItems.size() > 0) {
                            Vector tmp = new Vector();
                            for (int i = 0; i < this.changeItems.size(); i++) {
                                tmp.add(this.changeItems.get(i));
                                if (tmp.size() == this.processSize ||
                                        i == this.changeItems.size() - 1) {

                                    // 保存account
                                    AccountRecord[] batchAddRecords = (AccountRecord[]) tmp.toArray(new AccountRecord[0]);
                                    // Records the versions that were uploaded, so these contacts
                                    // no longer look changed on the next merge.
                                    AccountManager.getInstance().updateServerVersions(batchAddRecords);

                                    // 从待上传记录中移除
                                    Iterator iter2 = tmp.iterator();
                                    while (iter2.hasNext()) {
                                        AccountRecord element = (AccountRecord) iter2.next();
                                        // Removing by server id shrinks changedIdMap, which is
                                        // what ends the change rounds.
                                        this.changedIdMap.remove(element.serverId);
                                    }

                                    this.processedCount += tmp.size();
                                    this.notifyProgressDetail(6,
                                                              13,
                                                              this.processedCount,
                                                              tmp.size());
                                    tmp.clear();
                                }
                            }
                        }

                        Logger.debug(CODEC_NAME, "PHASE_MERGE_UP_CHANGE end");
                        this.syncKey = newSyncKey;
                        AccountManager.getInstance().setSyncKey(this.syncKey);
                        // Staying in UP_CHANGE makes the next execute send the next round, or
                        // complete once changedIdMap is empty.
                        this.phase = ContactSyncTransaction.PHASE_MERGE_UP_CHANGE;
                        ret = 1;
                        return ret;
                    }
                }
            } catch (Exception ex) {
                // Any exception, including a non-1 result, ends as PHASE_FAIL below.
                ex.printStackTrace();
                Logger.error(CODEC_NAME, ex.getMessage());
            }
        } else if (packet.getHeader().res == 2000) {
            // 收到数据错误码，表示策略key过期，重新初始化后再合并
            Logger.info(CODEC_NAME, "merge policykey invalid, need reinit!");
            // The merge queues, counts and stats are kept, so after the re-key the merge resumes
            // paging at MERGE_DOWN with the work already gathered.
            resetState();
            ret = 1;
            return ret;
        }
        // Reached for every other reply code and every exception in the block.
        this.phase = ContactSyncTransaction.PHASE_FAIL;
        ret = 1;
        return ret;
    }
    ///////////////////////////////////////////////合并//////////////////////////////////////////////////

    private void resetState() {
        // Sends the next execute to a counted key request. The local queues are left as they are,
        // and the key reply resumes the run after its pre-read.
        this.phase = ContactSyncTransaction.PHASE_RE_INIT;
        this.policyKey = null;
        // Download and upload restart server paging from "0" and recount processed items from 0.
        if (this.syncType != 1010) {
            this.syncKey = "0";
            this.processedCount = 0;
        } else {
            // Merge reloads the account's stored key and the retain preference instead of starting
            // over, and keeps its processed count.
            this.syncKey = AccountManager.getInstance().loadCurrentAccount().syncKey;
            this.retainMode = AccountPrefs.getRetainMode();
        }
    }
}
