package com.netease.ca.stubs.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the replacement server: it stands in for the mail sign-in service and the contacts sync
 * server behind one socket port, speaking the client's binary frame protocol (see Frame).
 *
 * Sign-in: (1,1) names the user and answers the key exchange; (2,7) checks the password token
 * (hex MD5 of the password, as the client computes it) against the accounts file, 204 for an
 * unknown account and 202 for a wrong password; (2,2) completes the login. The client's RSA key
 * is a placeholder, so it cannot take a session key from the (1,1) reply and stays in clear; so
 * does this server.
 * Contacts (sid 30, only after a login on the same connection, for the signed-in account):
 * 1 INIT, 2 CLEAN, 3 SYNC, 4 RECOVER, 5 COUNT. Replies echo sid, cid and serial.
 */
final class SocketService implements Runnable {
	private final ServerSocket server;
	private final ContactStore store;
	private final Map<String, String> passwords;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();

	/** Sign-in state of one connection. */
	private static final class Session {
		String user;
		boolean verified;
		String account;
	}

	SocketService(ContactStore store, Map<String, String> passwords, int port) throws IOException {
		this.store = store;
		this.passwords = passwords;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	int port() {
		return server.getLocalPort();
	}

	void start() {
		Thread t = new Thread(this, "replacement-socket");
		t.setDaemon(true);
		t.start();
	}

	void close() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Socket s : open) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				open.add(s);
				Thread t = new Thread(() -> serve(s), "replacement-socket-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// accept fails once the server socket is closed
			}
		}
	}

	private void serve(Socket s) {
		Session session = new Session();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				Frame req = Frame.read(in);
				Frame reply;
				try {
					reply = handle(req, session);
				} catch (EOFException e) {
					reply = Frame.reply(req, 400);
				}
				// One write per frame: the client reads the length and the rest as they come.
				out.write(reply.toBytes());
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection (it does after every login and sync)
		} finally {
			open.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private Frame handle(Frame req, Session session) throws EOFException {
		if (req.sid == 1 && req.cid == 1) {
			session.user = req.readString();
			session.verified = false;
			session.account = null;
			// Stands for the RSA-encrypted session key; the client cannot decrypt it (see above).
			byte[] block = new byte[64];
			random.nextBytes(block);
			block[0] |= 1;
			Frame reply = Frame.reply(req, 200);
			reply.writeBytes(block);
			return reply;
		}
		if (req.sid == 2 && req.cid == 7) {
			String token = req.readString();
			String password = session.user == null ? null : passwords.get(session.user.toLowerCase());
			if (password == null) {
				return Frame.reply(req, 204);
			}
			if (!md5Hex(password).equalsIgnoreCase(token)) {
				return Frame.reply(req, 202);
			}
			session.verified = true;
			return Frame.reply(req, 200);
		}
		if (req.sid == 2 && req.cid == 2) {
			if (!session.verified || !req.key.equalsIgnoreCase(session.user)) {
				return Frame.reply(req, 401);
			}
			session.account = session.user;
			Map<Integer, String> info = new LinkedHashMap<>();
			info.put(131076, store.firstSignIn(session.account) ? "1" : "0");
			Frame reply = Frame.reply(req, 200);
			reply.writeMap(info);
			return reply;
		}
		if (req.sid != 30) {
			return Frame.reply(req, 400);
		}
		if (session.account == null) {
			return Frame.reply(req, 401);
		}
		switch (req.cid) {
		case 1: {
			req.readString(); // device id
			if (!mine(session, req.readString())) {
				return Frame.reply(req, 403);
			}
			Frame reply = Frame.reply(req, 200);
			reply.writeString(store.newPolicyKey(session.account));
			return reply;
		}
		case 2: {
			if (!mine(session, req.readString())) {
				return Frame.reply(req, 403);
			}
			Frame reply = Frame.reply(req, 200);
			reply.writeLong(store.clean(session.account));
			return reply;
		}
		case 3: {
			req.readString(); // device id
			String account = req.readString();
			String policyKey = req.readString();
			req.readMap(); // device: os and version
			Map<Integer, String> control = req.readMap();
			String vcards = req.readLongString();
			if (!mine(session, account)) {
				return Frame.reply(req, 403);
			}
			if (!store.isPolicyKey(session.account, policyKey)) {
				return Frame.reply(req, 2000);
			}
			String key = control.getOrDefault(1, "0");
			int limit = 200;
			try {
				limit = Math.max(1, Integer.parseInt(control.get(2)));
			} catch (NumberFormatException e) {
				// keep the default page size
			}
			ContactStore.SyncResult r = store.sync(session.account, key, limit, vcards);
			Map<Integer, String> status = new LinkedHashMap<>();
			status.put(1, r.key);
			status.put(2, "1");
			status.put(3, String.valueOf(r.time));
			Frame reply = Frame.reply(req, 200);
			reply.writeMap(status);
			reply.writeNestedMap(r.results);
			reply.writeLongString(r.cards.toString());
			return reply;
		}
		case 4: {
			String account = req.readString();
			long point = req.readLong();
			if (!mine(session, account)) {
				return Frame.reply(req, 403);
			}
			return Frame.reply(req, store.recover(session.account, point) ? 200 : 404);
		}
		case 5: {
			if (!mine(session, req.readString())) {
				return Frame.reply(req, 403);
			}
			Frame reply = Frame.reply(req, 200);
			reply.writeInt(store.count(session.account));
			return reply;
		}
		default:
			return Frame.reply(req, 400);
		}
	}

	private static boolean mine(Session session, String account) {
		return account.equalsIgnoreCase(session.account);
	}

	static String md5Hex(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
