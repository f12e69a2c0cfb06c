/*
 * Asks the server for a count tied to one email address and reports it to listeners. create stores
 * the email, and execute wraps it in a string packet and passes it to onStart, which sends it
 * through the superclass and arms a fresh timeout task. The response and status callbacks each
 * cancel that timer first. Only a 200 reply with a readable int is delivered as the count; every
 * other outcome reports -1010 with the type and sequence id.
 */
package com.netease.ca.contact;

import com.netease.ca.packet.Packet;
import com.netease.ca.packet.ProtocolFactory;
import com.netease.ca.net.Logger;
import com.netease.ca.net.TimerManager;
import com.netease.ca.transaction.NetworkTransaction;
import com.netease.ca.transaction.TransactionEngine;

import java.io.EOFException;

public final class ContactCountTransaction extends NetworkTransaction {
	private ContactCountTimeoutTask timeoutTask;
	private String email;
	private ContactCountTransaction(TransactionEngine parent) {
		super(parent, 1014);
	}

	/**
	 * The constructor is private, so this is how instances are made; the email is stored as given,
	 * null included.
	 */
	public static ContactCountTransaction create(TransactionEngine parent, String email) {
		ContactCountTransaction t = new ContactCountTransaction(parent);
		t.email = email;
		return t;
	}

	/**
	 * The field is cleared after cancelling, so a second call finds null and does nothing.
	 */
	private void stopTimeoutTimer() {
		if (timeoutTask != null) {
			TimerManager.getInstance().cancel(timeoutTask);
			timeoutTask = null;
			Logger.debug("ContactCountTransaction", "stop time out timer!!!");
		}
	}

	@Override
	public final void execute() {
		onStart(ProtocolFactory.getInstance().buildStringPacket(email));
	}

	@Override
	public final void onStatus(int statusCode) {
		// Every status callback is treated as a failure.
		stopTimeoutTimer();
		Logger.error("ContactCountTransaction", "onResponseError code = " + statusCode);
		notifyListener(-1010, getType(), getSequenceId());
	}

	@Override
	protected final void onStart(Object request) {
		super.onStart(request);
		// Cancelling first leaves at most one timeout task held in the field, even if onStart runs
		// again.
		if (timeoutTask != null) {
			TimerManager.getInstance().cancel(timeoutTask);
			timeoutTask = null;
		}
		timeoutTask = new ContactCountTimeoutTask(this);
     	TimerManager.getInstance().schedule(timeoutTask);
     	Logger.debug("ContactCountTransaction", "start time out timer!!!");
	}

	@Override
	public final void onResponse(Object response) {
		stopTimeoutTimer();
		Packet packet = (Packet) response;
		if (packet.getHeader().res == 200) {
			try {
				int count = packet.readInt();
				Logger.info("ContactCountTransaction", "EMail Count: " + count);
				// The success call puts type and sequence id first and the count last, while the
				// failure calls put the -1010 code first.
				notifyListener(getType(), getSequenceId(), Integer.valueOf(count));
				return;
			} catch (EOFException e) {
				e.printStackTrace();
				Logger.error("ContactCountTransaction", e.getMessage());
			}
		}
		// Reached on a non-200 reply and also on a 200 reply whose readInt throws EOFException.
		Logger.error("ContactCountTransaction", "CODE_CONTACTCOUNT_FAIL code = " + packet.getHeader().res);
		notifyListener(-1010, getType(), getSequenceId());
	}
}
