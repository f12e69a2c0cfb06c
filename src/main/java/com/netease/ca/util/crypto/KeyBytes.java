/*
 * Holds the array as given, not a copy, so later changes to it show through to the cipher.
 */
package com.netease.ca.util.crypto;

/**
 * Raw key bytes for a stream cipher.
 */
public final class KeyBytes {
	final byte[] key;

	public KeyBytes(byte[] key) {
		this.key = key;
	}
}
