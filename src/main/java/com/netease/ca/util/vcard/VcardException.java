/*
 * Checked exception carrying either a message or a wrapped cause.
 */
package com.netease.ca.util.vcard;

public final class VcardException extends Exception
{
	public VcardException (String message)
	{
		super (message);
	}

	public VcardException (Throwable cause)
	{
		super (cause);
	}
}
