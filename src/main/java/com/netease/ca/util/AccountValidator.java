/*
 * Holds compiled regular expressions: one checks that a whole string is a mail address, the other
 * finds IPv4-shaped addresses inside text.
 */
package com.netease.ca.util;

import java.util.regex.Pattern;

/**
 * Patterns for mail accounts and for the server addresses in the load balancer's reply.
 */
public final class AccountValidator {
	private static Pattern accountPattern = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

	/**
	 * Matches one dotted IPv4 address: group() is the whole address, one group around it and one per number.
	 */
	public static Pattern serverIpPattern = Pattern.compile("((\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}))");

	public static boolean isValidAccount(String account) {
		// matches() requires the whole string to fit; null gives false.
		return account != null && accountPattern.matcher(account).matches();
	}
}
