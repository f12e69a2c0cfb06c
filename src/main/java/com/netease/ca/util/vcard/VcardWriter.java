/*
 * Writes comma-separated records to a byte stream in the given charset: writeRecord writes each
 * field through writeField, then ends the row with CRLF and a flush.
 */
package com.netease.ca.util.vcard;

import java.io.IOException;
import java.io.OutputStream;

public final class VcardWriter
{
	private OutputStream output;
	private String charset;
	private StringBuffer lineBuffer;

	public VcardWriter (OutputStream output, String charset)
	{
		this.output = output;
		this.charset = charset;
	}

	public final void newLine () throws IOException
	{
		String lineBreak = "\r\n";
		
		output.write (lineBreak.getBytes (charset));
		output.flush ();
	}

	public final void writeField (String data) throws IOException
	{
		int index;
		
		if (lineBuffer == null)
		{
			lineBuffer = new StringBuffer ();
		}
		else
		{
			lineBuffer.delete (0, lineBuffer.length());
		}

		// Every field is quoted and followed by a comma, so each row ends with a comma, for which
		// VcardReader's splitter adds no field. Each inner quote is doubled, so say "hi" becomes
		// "say ""hi""",. data must not be null.
		lineBuffer.append ('"');
		
		while (true)
		{
			index = data.indexOf ('"');
			
			if (index < 0)
			{
				break;
			}
			else
			{
				lineBuffer.append (data.substring (0, index+1));
				lineBuffer.append ('"');
				data = data.substring (index+1);
			}
		}
		
		if (data.length() > 0)
		{
			lineBuffer.append (data);
		}
		
		lineBuffer.append ('"');
		lineBuffer.append (",");

		output.write (lineBuffer.toString().getBytes (charset));
	}
	
	public final void writeRecord (String[] data) throws IOException
	{
		for (int i = 0; i < data.length; i++)
		{
			writeField (data[i]);
		}
		
		newLine ();
	}

	public final void close ()
	{
		if (output != null)
		{
			try
			{
				output.close ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
			
			output = null;
		}
		
		if (lineBuffer != null)
		{
			lineBuffer = null;
		}
	}

}
