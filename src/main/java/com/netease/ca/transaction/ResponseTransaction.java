/*
 * Base for network transactions whose completion is decided by subclass checks. The engine's
 * status and response dispatch both call checkStatus, and a zero result removes the transaction
 * from the engine.
 */
package com.netease.ca.transaction;

public abstract class ResponseTransaction extends NetworkTransaction {
        protected ResponseTransaction(final TransactionEngine transactionEngine, final int type) {
                super(transactionEngine, type);
        }

        @Override
        public final void onStatus(final int status) {
        }

        public abstract short checkStatus(final int status);

        @Override
        public final void onResponse(final Object o) {
        }

        public abstract short checkStatus(final Object response);

        /**
         * A non-zero status result leaves the transaction pending without requeueing it, unlike a
         * non-zero response result.
         */
        @Override
        protected final void dispatchStatus(final int status) {
                if (this.checkStatus(status) == 0) {
                        this.engine.remove(this);
                }
        }

        // a zero result completes the transaction, anything else queues it again
        @Override
        protected final void dispatchResponse(final Object o) {
                if (this.checkStatus(o) == 0) {
                        this.engine.remove(this);
                        return;
                }
                this.engine.requeue(this.getSequenceId());
        }
}
