/*
 * Pairs a modulus with an exponent; RsaCipher reads both fields directly from the same package.
 */
package com.netease.ca.util.crypto;

/**
 * RSA modulus and exponent.
 */
public final class RsaKey {
	final BigNum modulus;
	final BigNum exponent;

	public RsaKey(BigNum modulus, BigNum exponent) {
		this.modulus = modulus;
		this.exponent = exponent;
	}
}
