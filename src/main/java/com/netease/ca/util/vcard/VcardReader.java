/*
 * Reads comma-separated text from a byte stream line by line. readHeader must run first and stores
 * the column names. Each nextRow call replaces the current values with the next line's fields, and
 * getValue returns the field at a name's header position. Bytes are decoded with the constructor's
 * charset.
 */
package com.netease.ca.util.vcard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class VcardReader
{
	private InputStream input;
	private String charset;
	private ByteArrayOutputStream lineBuffer;
	private Vector names;
	private Vector values;

	public VcardReader (InputStream input, String charset)
	{
		this.input = input;
		this.charset = charset;

		names = new Vector ();
		values = new Vector ();
	}

	/**
	 * Collects bytes up to '\n' and drops '\r' bytes, so "a,b\r\n" yields "a,b". A '\n' inside a
	 * quoted field is kept and does not end the line. Returns null when the stream ends before a
	 * line break or the charset is unsupported.
	 */
	private String readLine (InputStream input) throws IOException
	{
		if (lineBuffer == null)
		{
			lineBuffer = new ByteArrayOutputStream ();
		}
		else
		{
			lineBuffer.reset();
		}
		
		int c, prev = 0;
		boolean quoted = false;
		
		while (true)
		{
			c = input.read ();
			
			// By operator precedence, end of stream ends the line even inside quotes, while '\n',
			// and any byte after '\r', end it only outside quotes.
			if (!quoted && (c == '\n' || prev == '\r') || c == -1)
			{
				break;
			}
			
			// Quote state toggles on the raw byte, so a doubled quote flips it twice and leaves it
			// unchanged.
			if (c == '\"')
			{
				quoted = !quoted;
			}
			
			if (c != '\n' && c != '\r' || quoted && c == '\n')
			{
				lineBuffer.write (c);
			}
			
			prev = c;
		}
		
		String line = null;
		
		if (c == -1)
		{
			// end of file
		}
		else
		{
			try
			{
				line = lineBuffer.toString (charset);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace ();
				line = null;
			}
			
			lineBuffer.reset ();
		}
		
		return line;
	}
	
	private static void splitCsvLine (String line, Vector output)
	{
		if (line == null || line.trim().length() == 0)
		{
			return;
		}
		
		char []lineData = line.toCharArray ();
		StringBuffer token = new StringBuffer ();
		boolean inQuotes;
		char ch;
		
		for (int i = 0; i < lineData.length; i++)
		{
			// A field that opens with a quote keeps commas as text; the opening quote is skipped.
			if (lineData[i] == '\"')
			{
				inQuotes = true;
				++i;
			}
			else
			{
				inQuotes = false;
			}
			
			token.setLength (0);
			
			while (i < lineData.length)
			{
				ch = lineData[i];
				
				// In either mode, a quote at line end or before a comma closes the field, two
				// quotes give one literal quote, and any other quote is kept. Example: a,,b yields
				// a, an empty string and b.
				if (ch == '\"')
				{
					if (i == lineData.length - 1)
					{
						output.addElement (token.toString());
						break;
					}
					else if (lineData[i+1] == ',')
					{
						output.addElement (token.toString());
						i++;
						break;
					}
					else if (lineData[i+1] == '\"')
					{
						token.append ('\"');
						++i;
					}
					else
					{
						token.append (ch);
					}
				}
				else if (inQuotes && ch == ',')
				{
					token.append (ch);
				}
				else if (ch == ',')
				{
					output.addElement (token.toString());
					break;
				}
				else
				{
					token.append (ch);
				}

				i++;
			}
			
			// Emits an unquoted last field; an empty one is not added, so a trailing comma adds no
			// field.
			if (i >= lineData.length && token.length() > 0)
			{
				output.addElement (token.toString());
			}
		}
	}
	
	public final String getValue (String name)
	{
		int index = names.indexOf (name);
		
		// An unknown name gives index -1, and a row shorter than the header gives an index past
		// the end; both throw ArrayIndexOutOfBoundsException.
		return (String) values.elementAt (index);
	}
	
	public final void readHeader () throws IOException
	{
		String header = readLine (input);
		
		splitCsvLine (header, names);
	}
	
	public final boolean nextRow () throws IOException
	{
		String line = readLine (input);

		if (line == null || line.trim().length() == 0)
		{
			return false;
		}
		else
		{
			values.removeAllElements ();
			splitCsvLine (line, values);
			return true;
		}
	}
	
	public final void close ()
	{
		if (input != null)
		{
			try
			{
				input.close ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
			
			input = null;
		}
		
		if (lineBuffer != null)
		{
			try
			{
				lineBuffer.close ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
			
			lineBuffer = null;
		}
	}

}
