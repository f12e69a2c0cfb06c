/*
 * Indexes parsed cards in two concurrent maps. Cards passed as uidCards are keyed by UID; the
 * others are keyed by X-CLIENT-ID or, when that is absent, by UID. getCards exposes only the
 * second group, while toVcardString writes both groups back out as one text.
 */
package com.netease.ca.util.vcard;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VcardCollection
{
	private Map clientIdMap;
	private Map uidMap;

	public VcardCollection ()
	{
		this (null, null);
	}
	
	public VcardCollection (List uidCards, List clientIdCards)
	{
		// "uidCards" could be null
		
		clientIdMap = new ConcurrentHashMap ();
		uidMap = new ConcurrentHashMap ();

		if (clientIdCards == null)
		{
			clientIdCards = new LinkedList ();
		}

		if (uidCards == null)
		{
			uidCards = new LinkedList ();
		}
		
		for (Iterator it = uidCards.iterator(); it.hasNext(); )
		{
			VcardEntry card = (VcardEntry) it.next ();
			
			// ConcurrentHashMap rejects null keys, so a card here without UID makes this put throw
			// NullPointerException; when a UID repeats, only the later card is kept.
			uidMap.put (card.getProperty ("UID"), card);
		}
		
		for (Iterator it = clientIdCards.iterator(); it.hasNext(); )
		{
			VcardEntry card = (VcardEntry) it.next ();
			
			if (card.getProperty ("X-CLIENT-ID") != null)
			{
				clientIdMap.put (card.getProperty("X-CLIENT-ID"), card);
			}
			else if (card.getProperty ("UID") != null)
			{
				clientIdMap.put (card.getProperty ("UID"), card);
			}
		}
	}
	
	public final Collection getCards ()
	{
		// This is a live view of the map, not a copy.
		return clientIdMap.values();
	}
	
	public final synchronized String toVcardString ()
	{
		StringBuilder builder = new StringBuilder ();
		
		for (Iterator it = clientIdMap.values().iterator(); it.hasNext(); )
		{
			VcardEntry entry = (VcardEntry) it.next ();
			String vcardString = entry.format();
			
			builder.append (vcardString);
		}
		
		for (Iterator it = uidMap.values().iterator(); it.hasNext(); )
		{
			VcardEntry entry = (VcardEntry) it.next ();
			String vcardString = entry.format();
			
			builder.append (vcardString);
		}
		
		return builder.toString();
	}

}
