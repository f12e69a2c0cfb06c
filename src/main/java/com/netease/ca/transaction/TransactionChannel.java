/*
 * Base for the transport that network transactions send through; it keeps the engine it reports
 * to, and subclasses supply handle and send.
 */
package com.netease.ca.transaction;

/**
 * Carries the requests of an engine's network transactions and hands the replies back to that
 * engine through deliverResponse / deliverStatus, keyed by the transaction's sequence id.
 */
public abstract class TransactionChannel {
        protected TransactionEngine engine;

        protected TransactionChannel(final TransactionEngine engine) {
                this.engine = engine;
        }

        public abstract void handle(final Transaction transaction);

        public abstract void send(final Object request, final Transaction transaction);
}
