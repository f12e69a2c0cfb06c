/*
 * Logs in over one socket connection in four phases: connect, key-exchange handshake, password
 * verification, then login. execute dispatches on phase. Phase 0 fills in host and port from
 * ServerAddrProvider when they are unset, makes up to three connect attempts, then recurses into
 * phase 1. Phases 1 to 3 each send one packet through onStart, which rearms the timeout task.
 * checkStatus(Object) advances phase after each 200 reply and notifies success after phase 3.
 */
package com.netease.ca.contact;

import com.netease.ca.packet.Packet;
import com.netease.ca.packet.ProtocolFactory;
import com.netease.ca.packet.SocketConnection;
import com.netease.ca.net.Logger;
import com.netease.ca.net.TimerManager;
import com.netease.ca.transaction.ResponseTransaction;
import com.netease.ca.transaction.TransactionEngine;
import com.netease.ca.util.session.SessionStore;

public final class LoginTransaction extends ResponseTransaction {
	private SocketConnection session;
	/**
	 * Runs from 0 to 3 and only moves forward, in execute after connecting or in checkStatus after
	 * a 200 reply.
	 */
	private int phase;
	private LoginTimeoutTask timeoutTask;
	private String username, password;

	private LoginTransaction(TransactionEngine parent) {
		super(parent, 1001);
		this.session = null;
		this.phase = 0;
	}

	public static LoginTransaction create(SocketConnection session,
			TransactionEngine parent, String u, String p) {
		LoginTransaction t = new LoginTransaction(parent);
		t.session = session;
		t.username = u;
		t.password = p;
		return t;
	}

	private void stopTimeoutTimer() {
		if (timeoutTask != null) {
			TimerManager.getInstance().cancel(timeoutTask);
			timeoutTask = null;
			Logger.debug("LoginTransaction", "stop time out timer!!!");
		}
	}

	@Override
	public final void execute() {
		// Once the transaction is done, further calls send nothing.
		if (isDone()) {
			return;
		}
		switch (phase) {
		case 0:
			int count = 0;
			// The address is looked up only when the host is null or the port is -1. parseInt
			// throws NumberFormatException if the provider's port string is not numeric.
			if (session.getHost() == null || session.getPort() == -1 ) {
				ServerAddrProvider.requestServerInfo(username);
				Logger.info("LoginTransaction", "addr = " + ServerAddrProvider.getServerIp() + "; port = " + ServerAddrProvider.getServerPort());
				session.setHost(ServerAddrProvider.getServerIp());
				session.setPort(Integer.parseInt(ServerAddrProvider.getServerPort()));
			}
			// 连接失败则立即重试，最多尝试3次
			while (!isDone() && count < 3 && !session.connect()) {
				count++;
			}
			// Example: three failed connects leave count at 3, so -1001 is reported and the
			// transaction is removed from the engine. If isDone turns true mid-loop, count stays
			// below 3 and the recursive call returns at once.
			if (count == 3) {
				notifyListener(-1001, getType(), getSequenceId());
				getEngine().remove(this);
			} else {
				phase++;
				// The recursive call sends the handshake right away, without waiting for a reply.
				execute();
			}
			break;

		case 1:
			Logger.debug("LoginTransaction", "**********PHASE_EXCHAGE_KEY*************");
			onStart(ProtocolFactory.getInstance().buildHandshake(username));
			break;

		case 2:
			Logger.debug("LoginTransaction", "**********PHASE_VERIFY_PASS*************");
			// The raw password is not sent; SessionStore turns it into a verification token.
			String token = SessionStore.getInstance().getVerifyToken(password);
			onStart(ProtocolFactory.getInstance().buildAuthVerify(token));
			break;

		case 3:
			Logger.debug("LoginTransaction", "**********PHASE_LOGIN*************");
			onStart(ProtocolFactory.getInstance().buildAuthLogin(username));
			break;
		}
	}

	@Override
	protected final void onStart(Object request) {
		super.onStart(request);
		if (timeoutTask != null) {
			TimerManager.getInstance().cancel(timeoutTask);
			timeoutTask = null;
		}
		timeoutTask = new LoginTimeoutTask(this);
		TimerManager.getInstance().schedule(timeoutTask);
     	Logger.debug("LoginTransaction", "start time out timer!!!");
	}

	@Override
	public final short checkStatus(int statusCode) {
		// Always reports -1001 and returns 0, whatever the status code.
		stopTimeoutTimer();
		notifyListener(-1001, getType(), getSequenceId());
		return 0;
	}

	@Override
	public final short checkStatus(Object response) {
		Packet packet = (Packet) response;
		short flag = 0;
		stopTimeoutTimer();
		int statusCode = packet.getHeader().res;
		if (statusCode != 200) {
			// The server's status code is passed straight to listeners, phase is left unchanged,
			// and 0 is returned.
			Logger.debug("LoginTransaction", phase + " response fail");
			notifyListener(
					statusCode,
					getType(), getSequenceId());
		} else {
			System.out.println("onPhaseResponseSuccess " + phase);
			// Trace: a 200 in phase 1 moves to phase 2 and returns 1, a 200 in phase 2 moves to
			// phase 3 and returns 1, and a 200 in phase 3 notifies success and returns 0.
			if (phase == 3) {
				Logger.debug("LoginTransaction", "CODE_LOGIN_SUCCESS");
				notifyListener(getType(), getSequenceId(), null);
			} else {
				phase++;
				flag = 1;
			}
		}
		return flag;
	}
}
