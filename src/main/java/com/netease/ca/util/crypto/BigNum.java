/*
 * BigInteger parsed from a string in the given radix; RsaKey holds its modulus and exponent as
 * this type.
 */
package com.netease.ca.util.crypto;

import java.math.BigInteger;

public final class BigNum extends BigInteger {
	public BigNum(String val, int radix) {
		super(val, radix);
	}
}
