/*
 * Keeps the key set by init and raises each block to its exponent modulo its modulus; processBlock
 * needs init first.
 */
package com.netease.ca.util.crypto;

import java.math.BigInteger;

/**
 * Raw RSA without padding: in^exponent mod modulus.
 */
public final class RsaCipher {
	private RsaKey key;

	public final void init(RsaKey key) {
		this.key = key;
	}

	/**
	 * Takes the first len bytes of in as an unsigned big-endian number and returns the result
	 * big-endian; it may start with a zero byte.
	 */
	public final byte[] processBlock(byte[] in, int len) {
		byte[] block = new byte[len];
		System.arraycopy(in, 0, block, 0, len);
		// toByteArray gives minimal two's complement, so the output length varies with the value
		// and is not padded to the modulus size.
		return new BigInteger(1, block).modPow(key.exponent, key.modulus).toByteArray();
	}
}
