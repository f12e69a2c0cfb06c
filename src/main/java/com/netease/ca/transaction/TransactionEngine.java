/*
 * Runs transactions one at a time on a worker thread and routes network results back to them.
 * submit() records each transaction in a table keyed by its sequence id and puts it on a queue,
 * starting the worker on first use. The worker takes queued transactions and calls process().
 * deliverStatus and deliverResponse find a pending network transaction by id and hand it the
 * result, while remove, cancel and requeue edit the table and queue together under the table's
 * lock.
 */
package com.netease.ca.transaction;

import com.netease.ca.net.Logger;
import com.netease.ca.util.MessageQueue;

import java.util.Hashtable;

public class TransactionEngine implements Runnable {
        private boolean stopped;
        private MessageQueue queue;
        /**
         * Maps each pending sequence id, as a Short, to its transaction, and its monitor guards
         * every queue change made here. A later transaction with the same id replaces the earlier
         * entry.
         */
        private Hashtable pendingTransactions;
        private Thread thread;
        private Transaction currentTransaction;
        /**
         * busy and currentTransaction describe the transaction the worker is running, so stop()
         * can finish it.
         */
        private boolean busy;
        private TransactionChannel channel;

        public TransactionEngine() {
                this.queue = new MessageQueue();
                this.pendingTransactions = new Hashtable<>();
        }

        /**
         * Does nothing unless a worker exists; clearing thread makes the running worker's loop
         * condition fail even if it is between transactions.
         */
        public void stop() {
                if (this.thread != null) {
                        this.stopped = true;
                        this.thread = null;
                        this.queue.notifyWaiters();
                        if (this.busy && this.currentTransaction != null) {
                                this.currentTransaction.finish();
                                this.currentTransaction = null;
                        }
                }
        }

        // Queues the transaction and starts the worker thread on first use.
        public final void submit(final Transaction transaction) {
                if (transaction != null) {
                        transaction.setEngine(this);
                        synchronized (this.pendingTransactions) {
                                // Network transactions get the channel set at submit time, so
                                // setChannel must come before submitting them.
                                if (transaction instanceof NetworkTransaction) {
                                        ((NetworkTransaction)transaction).channel = this.channel;
                                }
                                this.queue.put(transaction);
                                this.pendingTransactions.put(new Short(transaction.getSequenceId()), transaction);
                                // The worker is started on first use and again after stop(), which
                                // cleared thread; stopped is reset before start so the new loop
                                // runs.
                                if (this.thread == null) {
                                        this.thread = new Thread(this);
                                        this.stopped = false;
                                        this.thread.start();
                                }
                        }
                }
        }

        public final void setChannel(final TransactionChannel channel) {
                this.channel = channel;
        }

        public final void deliverStatus(final Short key, final int status) {
                NetworkTransaction transaction = null;
                // Looks the id up under the lock but dispatches outside it, so the transaction's
                // callback runs without holding the table.
                synchronized (this.pendingTransactions) {
                        if (this.pendingTransactions.containsKey(key)) {
                                transaction = (NetworkTransaction) this.pendingTransactions.get(key);
                        }
                }
                // A status for an id that is no longer pending is ignored; deliverResponse below
                // behaves the same way.
                if (transaction != null) {
                        transaction.dispatchStatus(status);
                }
        }

        public void deliverResponse(final Short key, final Object o) {
                NetworkTransaction transaction = null;
                synchronized (this.pendingTransactions) {
                        if (this.pendingTransactions.containsKey(key)) {   transaction = (NetworkTransaction)this.pendingTransactions.get(key);  }
                }
                if (transaction != null) {
                        transaction.dispatchResponse(o);
                }
        }

        public final void cancel(final short sequenceId) {
                synchronized (this.pendingTransactions) {
                        final Short key = new Short(sequenceId);
                        if (this.pendingTransactions.containsKey(key)) {
                                // Unlike remove(), cancel also marks the transaction finished.
                                final Transaction transaction = (Transaction) this.pendingTransactions.remove(key);
                                transaction.finish();
                                this.queue.remove(transaction);
                        }
                }
        }

        public final void cancelAll() {
                synchronized (this.pendingTransactions) {
                        // Works on a snapshot array because cancel() removes entries from the
                        // table during the loop; the lock is reentrant, so the nested cancel calls
                        // do not block.
                        final Transaction[] transactions = (Transaction[]) this.pendingTransactions.values().toArray(new Transaction[0]);
                        for (int i = 0; i < transactions.length; ++i) {
                                this.cancel(transactions[i].getSequenceId());
                        }
                }
        }

        public final void remove(final Transaction transaction) {
                synchronized (this.pendingTransactions) {
                        final Short key = new Short(transaction.getSequenceId());
                        // Only a still-pending id is dequeued, so removing the same transaction
                        // twice has no further effect.
                        if (this.pendingTransactions.containsKey(key)) {
                                this.queue.remove(this.pendingTransactions.remove(key));
                        }
                }
        }

        public final void requeue(final short sequenceId) {
                synchronized (this.pendingTransactions) {
                        final Short key = new Short(sequenceId);
                        // Only ids still pending are requeued, so a removed or cancelled
                        // transaction is not revived; the same object goes back on the queue to
                        // run again.
                        if (this.pendingTransactions.containsKey(key)) {
                                this.queue.put(this.pendingTransactions.get(key));
                        }
                }
        }

        @Override
        public void run() {
                // a worker left behind by stop() ends once a later submit has started the next one
                while (!this.stopped && this.thread == Thread.currentThread()) {
                        final Object take = this.queue.take();
                        if (take != null) {
                                final Transaction currentTransaction = (Transaction)take;
                                this.currentTransaction = currentTransaction;
                                this.busy = true;
                                try {
                                        // process() normally removes the transaction itself; on an
                                        // exception the worker finishes and removes it, so it is
                                        // not run again.
                                        currentTransaction.process();
                                }
                                catch (Exception ex) {
                                        ex.printStackTrace();
                                        Logger.debug("[Error]TransactionEngine Thread", ex.toString());
                                        currentTransaction.finish();
                                        this.remove(currentTransaction);
                                }
                                this.busy = false;
                                this.currentTransaction = null;
                        }
                }
                // Only the current worker clears thread, so a worker left behind by stop() does
                // not null out the field of its replacement.
                if (this.thread == Thread.currentThread()) {
                        this.thread = null;
                }
        }
}
