package com.netease.ca.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small replacement for the servers the client talks to, for tests and local runs. It stands in
 * for the mail sign-in service and the contacts sync server (one socket port, see SocketService)
 * and for the load balancer, the recommended-apps service and the feedback service (one HTTP
 * port, see WebServices), all on 127.0.0.1. The client reaches the HTTP services by using the
 * HTTP port as its proxy (http.proxyHost=127.0.0.1, http.proxyPort=httpPort()); the balancer
 * then names the socket port.
 *
 * Sign-in accepts the accounts listed in accounts.txt beside this file. Contacts are kept in
 * memory per account for the life of the server.
 *
 * In process: {@code ReplacementServer s = ReplacementServer.start(); ... s.stop();}
 * Standalone: {@code java ... ReplacementServer [socketPort [httpPort]]} (0 or none = a free port).
 */
public final class ReplacementServer {
	/** The accounts file, looked up beside this class and else under the working directory. */
	static final String ACCOUNTS = "stubs/com/netease/ca/stubs/server/accounts.txt";

	private final ContactStore store = new ContactStore();
	private final SocketService socket;
	private final WebServices web;

	private ReplacementServer(int socketPort, int httpPort) throws IOException {
		socket = new SocketService(store, loadAccounts(), socketPort);
		try {
			web = new WebServices(httpPort, socket.port());
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		socket.start();
		web.start();
	}

	/** Starts on free ports of 127.0.0.1. */
	public static ReplacementServer start() throws IOException {
		return start(0, 0);
	}

	/** Starts on the given ports of 127.0.0.1; 0 picks a free one. */
	public static ReplacementServer start(int socketPort, int httpPort) throws IOException {
		return new ReplacementServer(socketPort, httpPort);
	}

	/** The sign-in and contacts socket port; the load balancer names it. */
	public int socketPort() {
		return socket.port();
	}

	/** The HTTP port, to be used as the client's HTTP proxy. */
	public int httpPort() {
		return web.port();
	}

	public void stop() {
		web.stop();
		socket.close();
	}

	/** The number of contacts the server holds for the account. */
	public int contactCount(String account) {
		return store.count(account);
	}

	/** The account's contacts: server id to card text (CRLF lines, as a download sends it). */
	public Map<String, String> contacts(String account) {
		return store.cards(account);
	}

	/**
	 * Adds a contact on the server side, as another device would, from its vCard property lines
	 * (e.g. "FN:Li;Lei;;;", "TEL;CELL;VOICE:13800000000"). Returns its server id.
	 */
	public String addContact(String account, String... lines) {
		return store.add(account, ContactStore.dataLines(Arrays.asList(lines)));
	}

	/** Replaces a contact's properties on the server side. False for an unknown id. */
	public boolean changeContact(String account, String id, String... lines) {
		return store.change(account, id, ContactStore.dataLines(Arrays.asList(lines)));
	}

	/** Deletes a contact on the server side. False for an unknown id. */
	public boolean deleteContact(String account, String id) {
		return store.delete(account, id);
	}

	/** The feedback comments accepted so far, each as its form fields. */
	public List<Map<String, String>> feedbackComments() {
		return web.comments();
	}

	/** The feedback files uploaded so far: file id to file name. */
	public Map<String, String> feedbackUploads() {
		return web.uploads();
	}

	/** Account (lower case) to password, from accounts.txt: "account password" lines, # comments. */
	static Map<String, String> loadAccounts() throws IOException {
		InputStream in = ReplacementServer.class.getResourceAsStream("accounts.txt");
		if (in == null) {
			File file = new File(ACCOUNTS);
			if (!file.isFile()) {
				throw new FileNotFoundException(ACCOUNTS + " (run from the project directory)");
			}
			in = new FileInputStream(file);
		}
		Map<String, String> accounts = new HashMap<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 2 && !parts[0].startsWith("#")) {
					accounts.put(parts[0].toLowerCase(), parts[1]);
				}
			}
		}
		return accounts;
	}

	public static void main(String[] args) throws Exception {
		int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		ReplacementServer server = start(socketPort, httpPort);
		System.out.println("Replacement server on 127.0.0.1: socket port " + server.socketPort() + ", HTTP port "
				+ server.httpPort() + " (point the client at -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ server.httpPort() + "). Ctrl-C stops it.");
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}
}
