/*
 * Lazily created singleton that offers the password hash the verify step sends; it keeps no state
 * of its own.
 */
package com.netease.ca.util.session;

import java.security.MessageDigest;

/**
 * Login session values.
 */
public final class SessionStore {
	private static SessionStore instance;

	private SessionStore() {
	}

	public static synchronized SessionStore getInstance() {
		if (instance == null) {
			instance = new SessionStore();
		}
		return instance;
	}

	/**
	 * The token sent in the verify step: the MD5 of the UTF-8 password as lower-case hex.
	 */
	public final String getVerifyToken(String password) {
		try {
			// A null password throws NullPointerException, which the catch below takes; any
			// failure prints the trace and returns null.
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Masking gives 0..255, so negative bytes don't print as ffffff..; %02x pads 0x0a
				// to 0a, and the result is always 32 characters.
				sb.append(String.format("%02x", digest[i] & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
