package com.netease.ca.stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the replacement server that stands in for the mail contacts sync server: the contacts
 * it keeps per account, in memory, for as long as the server runs.
 *
 * Every change to an account (add, change, delete) takes the next value of the account's change
 * counter, and each card keeps its versions. A sync key is that counter as decimal text: a client
 * holding key K has every change up to K, so its next download is the cards whose newest version
 * is above K. Every start time the server hands out remembers the counter at that moment, which
 * is what RECOVER goes back to.
 */
final class ContactStore {

	/** One state of a card. The last one in a card's list is the card as it is now. */
	private static final class Version {
		final long rev;
		final long created;
		final boolean deleted;
		final List<String> lines;

		Version(long rev, long created, boolean deleted, List<String> lines) {
			this.rev = rev;
			this.created = created;
			this.deleted = deleted;
			this.lines = lines;
		}
	}

	private static final class Account {
		long rev;
		boolean signedIn;
		final Map<String, List<Version>> cards = new LinkedHashMap<>();
		final Map<Long, Long> marks = new HashMap<>();
		final Set<String> policyKeys = new HashSet<>();
	}

	/** What one SYNC round answers. */
	static final class SyncResult {
		String key;
		long time;
		final Map<String, Map<Integer, String>> results = new LinkedHashMap<>();
		final StringBuilder cards = new StringBuilder();
	}

	/** Keeps a page of cards below the client's 1 MiB frame limit (a char is at most 3 UTF-8 bytes). */
	private static final int MAX_PAGE_CHARS = 300000;

	private final Map<String, Account> accounts = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long lastId = 1000;
	private long lastTime;

	private Account account(String name) {
		return accounts.computeIfAbsent(name.toLowerCase(), k -> new Account());
	}

	/** True the first time the account signs in to this server. */
	synchronized boolean firstSignIn(String name) {
		Account a = account(name);
		boolean first = !a.signedIn;
		a.signedIn = true;
		return first;
	}

	synchronized String newPolicyKey(String name) {
		String key = Long.toHexString(random.nextLong() | 1L << 62);
		account(name).policyKeys.add(key);
		return key;
	}

	synchronized boolean isPolicyKey(String name, String key) {
		return account(name).policyKeys.contains(key);
	}

	synchronized int count(String name) {
		int n = 0;
		for (List<Version> versions : account(name).cards.values()) {
			if (!last(versions).deleted) {
				n++;
			}
		}
		return n;
	}

	/** A start time, unique on this server, remembering where the account's counter stands. */
	private long mark(Account a) {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		a.marks.put(lastTime, a.rev);
		return lastTime;
	}

	/** CLEAN: deletes every contact of the account; returns the start time. */
	synchronized long clean(String name) {
		Account a = account(name);
		long time = mark(a);
		for (String id : a.cards.keySet()) {
			delete(a, id);
		}
		return time;
	}

	/**
	 * SYNC: cards sent by the client are applied (X-OP Add, Change or Delete) and each gets its
	 * result; otherwise the changes after the client's key go down, at most limit cards a page.
	 */
	synchronized SyncResult sync(String name, String key, int limit, String vcards) {
		Account a = account(name);
		SyncResult r = new SyncResult();
		r.time = mark(a);
		List<List<String>> incoming = parseCards(vcards);
		if (!incoming.isEmpty()) {
			long before = a.rev;
			for (List<String> card : incoming) {
				apply(a, card, r.results);
			}
			r.key = a.rev != before ? String.valueOf(a.rev) : key;
			return r;
		}
		long since = parseKey(key);
		List<Map.Entry<String, Version>> changed = new ArrayList<>();
		for (Map.Entry<String, List<Version>> e : a.cards.entrySet()) {
			Version v = last(e.getValue());
			if (v.rev > since) {
				changed.add(Map.entry(e.getKey(), v));
			}
		}
		changed.sort((x, y) -> Long.compare(x.getValue().rev, y.getValue().rev));
		int sent = 0;
		long lastSent = since;
		boolean more = false;
		for (Map.Entry<String, Version> e : changed) {
			Version v = e.getValue();
			// A card made after the key is new to the client; one it may hold is changed or deleted;
			// one made and deleted after the key it never saw.
			String op = v.deleted ? (v.created <= since ? "Delete" : null) : (v.created > since ? "Add" : "Change");
			if (op == null) {
				continue;
			}
			if (sent == limit || r.cards.length() > MAX_PAGE_CHARS) {
				more = true;
				break;
			}
			format(r.cards, op, e.getKey(), v.lines);
			sent++;
			lastSent = v.rev;
		}
		r.key = sent == 0 ? key : String.valueOf(more ? lastSent : a.rev);
		return r;
	}

	/** RECOVER: puts the account's contacts back as they were at a start time this server gave. */
	synchronized boolean recover(String name, long point) {
		Account a = account(name);
		Long at = a.marks.get(point);
		if (at == null) {
			return false;
		}
		for (Map.Entry<String, List<Version>> e : a.cards.entrySet()) {
			Version now = last(e.getValue());
			Version then = null;
			for (Version v : e.getValue()) {
				if (v.rev <= at) {
					then = v;
				}
			}
			if (then == null || then.deleted) {
				if (!now.deleted) {
					delete(a, e.getKey());
				}
			} else if (now.deleted || !now.lines.equals(then.lines)) {
				put(a, e.getKey(), then.lines);
			}
		}
		return true;
	}

	/** Adds a contact from its vCard property lines; returns its server id. */
	synchronized String add(String name, List<String> lines) {
		Account a = account(name);
		String id = String.valueOf(++lastId);
		put(a, id, lines);
		return id;
	}

	/** Replaces a contact's properties; a deleted contact comes back. False for an unknown id. */
	synchronized boolean change(String name, String id, List<String> lines) {
		Account a = account(name);
		if (!a.cards.containsKey(id)) {
			return false;
		}
		put(a, id, lines);
		return true;
	}

	/** Deletes a contact. False for an unknown id. */
	synchronized boolean delete(String name, String id) {
		Account a = account(name);
		if (!a.cards.containsKey(id)) {
			return false;
		}
		delete(a, id);
		return true;
	}

	/** The account's live contacts: server id to card text as a download sends it. */
	synchronized Map<String, String> cards(String name) {
		Map<String, String> out = new LinkedHashMap<>();
		for (Map.Entry<String, List<Version>> e : account(name).cards.entrySet()) {
			Version v = last(e.getValue());
			if (!v.deleted) {
				StringBuilder sb = new StringBuilder();
				format(sb, "Add", e.getKey(), v.lines);
				out.put(e.getKey(), sb.toString());
			}
		}
		return out;
	}

	private void apply(Account a, List<String> card, Map<String, Map<Integer, String>> results) {
		String op = property(card, "X-OP");
		String uid = property(card, "UID");
		String clientId = property(card, "X-CLIENT-ID");
		String id = uid;
		boolean ok = false;
		if ("Add".equals(op)) {
			id = String.valueOf(++lastId);
			put(a, id, dataLines(card));
			ok = true;
		} else if ("Change".equals(op) && uid != null && a.cards.containsKey(uid)) {
			put(a, uid, dataLines(card));
			ok = true;
		} else if ("Delete".equals(op) && uid != null && a.cards.containsKey(uid)) {
			delete(a, uid);
			ok = true;
		}
		String resultKey = clientId != null ? clientId : uid;
		if (resultKey != null) {
			Map<Integer, String> result = new LinkedHashMap<>();
			result.put(1, id == null ? "" : id);
			result.put(2, ok ? "1" : "0");
			results.put(resultKey, result);
		}
	}

	/** A new version with these lines; a card that is new, or comes back, counts as made now. */
	private void put(Account a, String id, List<String> lines) {
		List<Version> versions = a.cards.computeIfAbsent(id, k -> new ArrayList<>());
		a.rev++;
		Version now = versions.isEmpty() ? null : last(versions);
		long created = now == null || now.deleted ? a.rev : now.created;
		versions.add(new Version(a.rev, created, false, lines));
	}

	private void delete(Account a, String id) {
		List<Version> versions = a.cards.get(id);
		Version now = last(versions);
		if (!now.deleted) {
			a.rev++;
			versions.add(new Version(a.rev, now.created, true, now.lines));
		}
	}

	private static Version last(List<Version> versions) {
		return versions.get(versions.size() - 1);
	}

	private static long parseKey(String key) {
		try {
			return Long.parseLong(key);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One card as the client reads it: CRLF lines, X-OP and UID first, no X-CLIENT-ID. */
	private static void format(StringBuilder sb, String op, String id, List<String> lines) {
		sb.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
		sb.append("X-OP:").append(op).append("\r\n");
		sb.append("UID:").append(id).append("\r\n");
		for (String line : lines) {
			sb.append(line).append("\r\n");
		}
		sb.append("END:VCARD\r\n");
	}

	/** Splits vCard text into cards, each the list of its property lines (BEGIN, END, VERSION left out). */
	static List<List<String>> parseCards(String text) {
		List<List<String>> cards = new ArrayList<>();
		List<String> card = null;
		for (String raw : text.split("\r\n")) {
			String line = raw.trim();
			if (line.equalsIgnoreCase("BEGIN:VCARD")) {
				card = new ArrayList<>();
			} else if (line.equalsIgnoreCase("END:VCARD")) {
				if (card != null) {
					cards.add(card);
				}
				card = null;
			} else if (card != null && line.length() > 0 && !line.startsWith("VERSION:")) {
				card.add(line);
			}
		}
		return cards;
	}

	/** The lines of one contact without the sync bookkeeping, which is per round and per client. */
	static List<String> dataLines(List<String> card) {
		List<String> lines = new ArrayList<>();
		for (String line : card) {
			String name = name(line);
			if (!name.equals("X-OP") && !name.equals("UID") && !name.equals("X-CLIENT-ID") && !name.equals("X-CLIENT-VERSION")) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static String property(List<String> card, String name) {
		for (String line : card) {
			if (name(line).equals(name)) {
				return line.substring(line.indexOf(':') + 1);
			}
		}
		return null;
	}

	private static String name(String line) {
		int i = line.indexOf(':');
		return i < 0 ? "" : line.substring(0, i);
	}
}
