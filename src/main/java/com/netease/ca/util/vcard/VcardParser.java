/*
 * Turns vCard text into a VcardCollection. parse cuts the trimmed text at each END:VCARD and hands
 * each piece to parseCards. parseCards groups lines from each BEGIN marker and calls parseCard to
 * turn each group into a VcardEntry. parse then sorts the cards by whether they carry X-TYPE. Any
 * exception, including the format error from parseCards, leaves parse as a VcardException.
 */
package com.netease.ca.util.vcard;

import com.netease.ca.util.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class VcardParser
{

	public static VcardCollection parse (String content) throws
		VcardException
	{
		try
		{
			int i = 0;
			
			content = CommonUtils.trim (content);
			
			List cards = new ArrayList ();

			String END = "END:VCARD";
			
			String BREAK = "\r\n";
			int LENGTH = END.length() + BREAK.length();
			
			i = content.indexOf (END);
			// Starting at -LENGTH makes the first slice begin at 0; each later slice starts just
			// past the previous END:VCARD and its CRLF, 11 characters on. Slices exclude END:VCARD
			// itself, and text after the last one is not parsed.
			int last = -LENGTH;
			
			while (i != -1)
			{
				String cardContents = content.substring (last+LENGTH, i);
				
				cards.addAll (parseCards (cardContents));
				
				last = i;
				i = content.indexOf (END, i+1);
			}
			
			List uidCards = new LinkedList ();
			List itemCards = new LinkedList ();
			
			for (Iterator it = cards.iterator(); it.hasNext(); )
			{
				VcardEntry card = (VcardEntry) it.next ();
				
				// Cards with X-TYPE become the UID group, and all others the client-ID group.
				if (card.getProperty ("X-TYPE") != null)
				{
					uidCards.add (card);
				}
				else
				{
					itemCards.add (card);
				}
			}
			
			return new VcardCollection (uidCards, itemCards);
		}
		catch (Exception e)
		{
			throw new VcardException (e);
		}

	}
	
	private static List parseCards (String content) throws VcardException
	{
		List cards = new LinkedList ();

		if (content == null)
		{
			return cards;
		}
		
		String [] lines = content.split ("\r\n");
		StringBuilder builder = null;
        boolean inCard = false;
        boolean closed = false;
        VcardEntry card;
		
		for (int i = 0; i < lines.length; i++)
		{
			// Lines are trimmed, so continuation lines lose leading whitespace before parseCard
			// joins them.
			String line = CommonUtils.trimToNull (lines [i]);
			
			if (line != null &&
				(line.indexOf ("VERSION:2.1") != -1 ||
				 line.indexOf ("VERSION:3.0") != -1))
			{
				continue;
			}
			
			if (line == null)
			{
				continue;
			}
			
			if (line.equalsIgnoreCase ("BEGIN:VCARD"))
			{
				// A card that had no END is closed here by the next BEGIN. closed tells whether END
				// already closed it.
				if (inCard && !closed)
				{
					card = parseCard (builder.toString());
					
					if (card != null)
					{
						cards.add (card);
					}
				}

				builder = new StringBuilder (1000);
				inCard = true;
				closed = false;
			}
			
			// A non-blank line before any BEGIN:VCARD, or after an END:VCARD and before the next
			// BEGIN, throws.
			if (!inCard)
			{
				throw new VcardException ("Illegal vCard format");
			}

			builder.append (line).append ("\r\n");
			
			if (line.equalsIgnoreCase ("END:VCARD"))
			{
				card = parseCard (builder.toString());
		
		        if (card != null)
		        {
		        	cards.add (card);
		        }

		        closed = true;
				inCard = false;
			}
		}
		
		// Since parse strips END:VCARD from each slice, this is how those cards are normally
		// added.
		if (inCard && !closed)
		{
			card = parseCard (builder.toString());
			
            if (card != null)
            {
            	cards.add (card);
            }
		}
		
		return cards;
	}
	
    private static VcardEntry parseCard (String content)
    {
        VcardEntry card = new VcardEntry ();
        
        if (content == null)
        {
            return card;
        }
  
        String [] lines = content.split ("\r\n");
        String propertyName = null;
        String propertyValue;
     
        for (int n = 0; n < lines.length; n++)
        {
        	try
        	{
	            String line = lines [n];
	            
	            // a line without ':' continues the previous property
	            if (line.indexOf (':') == -1)
	            {
	            	String prev = card.getProperty (propertyName);
	            	// setProperty replaces the whole joined string, whose tail is the latest
	            	// value, so the text extends that value.
	            	card.setProperty (propertyName, prev + line);
	            	continue;
	            }
	            
	            // The name is the text before the first colon and the value everything after it,
	            // so "TEL;TYPE=CELL:1:2" gives TEL;TYPE=CELL and 1:2; the BEGIN:VCARD line also
	            // passes here, and addProperty drops it.
	            propertyName = line.substring (0, line.indexOf (':'));
	            propertyValue = line.substring (line.indexOf (':') + 1);
	            card.addProperty (propertyName, propertyValue);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace ();
        	}
        }

        return card;
    }

}
