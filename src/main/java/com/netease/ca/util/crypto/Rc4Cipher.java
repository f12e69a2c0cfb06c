/*
 * init runs the key schedule that permutes the 256-entry state and resets both indexes. process
 * then moves that state on byte by byte and XORs the keystream in. init must come before process,
 * and a second init restarts the keystream.
 */
package com.netease.ca.util.crypto;

/**
 * RC4 stream cipher. The keystream runs on across calls; in and out may be the same array.
 */
public final class Rc4Cipher {
	private byte[] state = new byte[256];
	private int x;
	private int y;

	public final void init(KeyBytes params) {
		byte[] key = params.key;
		for (int i = 0; i < 256; i++) {
			state[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// & 0xFF reads the signed bytes as 0..255; key[i % key.length] cycles the key, and a
			// zero-length key throws ArithmeticException.
			j = (j + (state[i] & 0xFF) + (key[i % key.length] & 0xFF)) & 0xFF;
			byte tmp = state[i];
			state[i] = state[j];
			state[j] = tmp;
		}
		x = 0;
		y = 0;
	}

	public final void process(byte[] in, int len, byte[] out) {
		for (int i = 0; i < len; i++) {
			x = (x + 1) & 0xFF;
			y = (y + (state[x] & 0xFF)) & 0xFF;
			byte tmp = state[x];
			state[x] = state[y];
			state[y] = tmp;
			// Each in[i] is read before out[i] is written, which is why in and out may share one
			// array.
			out[i] = (byte) (in[i] ^ state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF]);
		}
	}
}
