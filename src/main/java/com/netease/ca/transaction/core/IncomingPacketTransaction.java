/*
 * Wraps a received packet as a transaction, so its delivery runs when the engine executes it and
 * not on the thread that read the packet.
 */
package com.netease.ca.transaction.core;

import com.netease.ca.packet.Packet;
import com.netease.ca.transaction.Transaction;
import com.netease.ca.transaction.TransactionEngine;

/**
 * Hands one received packet to the engine on the engine thread, routed by the packet's serial.
 */
public final class IncomingPacketTransaction extends Transaction {
        private final Short serial;
        private final Packet packet;

        public IncomingPacketTransaction(final TransactionEngine engine, final Short serial, final Packet packet) {
                // The base gets type 0; only the serial passed to deliverResponse decides where
                // the packet goes.
                super(engine, 0);
                this.serial = serial;
                this.packet = packet;
        }

        @Override
        public void execute() {
                this.getEngine().deliverResponse(this.serial, this.packet);
        }
}
