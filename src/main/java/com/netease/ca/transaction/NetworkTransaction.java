/*
 * Gives a transaction a round trip over the engine's channel. onStart sends the request with the
 * transaction itself as the reply target. dispatchStatus or dispatchResponse then run the subclass
 * hook and remove the transaction from the engine. scheduleNext requeues it by sequence id, so
 * execute runs again as a later step.
 */
package com.netease.ca.transaction;

/**
 * A transaction that sends requests through the engine's channel and stays pending until a reply
 * or an error removes it. Each run of execute() is one step; scheduleNext() runs it again.
 */
public abstract class NetworkTransaction extends Transaction {
        /**
         * Package-private and never set in this class; onStart throws NullPointerException if it
         * is still null.
         */
        TransactionChannel channel;

        protected NetworkTransaction(final TransactionEngine transactionEngine, final int type) {
                super(transactionEngine, type);
        }

        public void onStatus(final int status) {
        }

        public void onResponse(final Object o) {
        }

        /**
         * Hook first, then removal: either dispatch method ends the transaction's life in the
         * engine, and only these two do.
         */
        protected void dispatchStatus(final int status) {
                this.onStatus(status);
                this.engine.remove(this);
        }

        protected void dispatchResponse(final Object o) {
                this.onResponse(o);
                this.engine.remove(this);
        }

        protected void onStart(final Object request) {
                this.channel.send(request, this);
        }

        /**
         * Requeues by sequence id, not by object, so the engine must still hold this transaction
         * under that id.
         */
        protected void scheduleNext() {
                this.engine.requeue(this.getSequenceId());
        }

        // a reply is still pending, so the transaction is not removed here
        @Override
        public void process() {
                this.execute();
        }
}
