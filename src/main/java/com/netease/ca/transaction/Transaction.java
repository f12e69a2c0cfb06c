/*
 * Base unit of work run by TransactionEngine. Each instance takes a sequence id from a shared
 * counter when constructed. The engine's worker calls process(), which runs execute() and then
 * removes the transaction from the engine, and results reach an optional listener through
 * notifyListener.
 */
package com.netease.ca.transaction;

public abstract class Transaction {
        private short sequenceId;
        private TransactionListener listener;
        private boolean done;
        private int type;
        private static short idCounter;
        TransactionEngine engine;

        static {
                Transaction.idCounter = 0;
        }

        protected Transaction(final TransactionEngine engine, final int type) {
                this.type = type;
                this.sequenceId = nextSequenceId();
                this.engine = engine;
        }

        // sequence ids wrap around after 999
        private static synchronized short nextSequenceId() {
                if (Transaction.idCounter >= 999) {
                        Transaction.idCounter = 0;
                }
                return Transaction.idCounter++;
        }

        public abstract void execute();

        public final void notifyListener(final int code, final int type, final int sequenceId) {
                if (this.listener != null) {
                        this.listener.dispatchStatus(code, type, sequenceId);
                }
        }

        protected final void notifyListener(final int type, final int sequenceId, final Object data) {
                if (this.listener != null) {
                        this.listener.dispatchResult(type, sequenceId, data);
                }
        }

        public final void setListener(final TransactionListener listener) {
                this.listener = listener;
        }

        public final TransactionEngine getEngine() {
                return this.engine;
        }

        public final short getSequenceId() {
                return this.sequenceId;
        }

        public final int getType() {
                return this.type;
        }

        public final void setEngine(final TransactionEngine engine) {
                this.engine = engine;
        }

        public final boolean isDone() {
                return this.done;
        }

        /**
         * Only marks the transaction done; TransactionEngine.cancel pairs this with removal from
         * the table and queue.
         */
        public void finish() {
                this.done = true;
        }

        /**
         * Removal after execute() means a transaction runs once unless it is requeued.
         */
        public void process() {
                this.execute();
                this.engine.remove(this);
        }
}
