/*
 * Holds one card's properties as name-to-value strings and renders them as vCard 2.1 text with
 * CRLF line ends. addProperty keeps repeated names by joining their values with
 * MULTI_VALUE_SEPARATOR into one string, and format splits that string back into one line per
 * value. setProperty instead replaces the whole value. A null or empty value removes the property
 * in both setters, so no stored value is ever null.
 */
package com.netease.ca.util.vcard;

import com.netease.ca.util.CommonUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class VcardEntry
{
	private static Collection knownProperties;
	/**
	 * Unmodifiable view over knownProperties, built once in the static block; reads through it see
	 * that list but cannot change it.
	 */
	private static Collection readOnlyKnownProperties;
	/**
	 * Keyed by the full text before the colon, parameters included, e.g. "TEL;TYPE=CELL". Because
	 * it is a HashMap, format emits properties in hash order, not in the order they were added.
	 */
	private Map properties;
	
	/**
	 * Not final: changing it at runtime changes how later addProperty calls join values and how
	 * format splits them, and values joined with the old separator are no longer split.
	 */
	public static String MULTI_VALUE_SEPARATOR = "----";

	static
	{
		knownProperties = new LinkedList ();

		knownProperties.add ("X-MS-RM-IMACCOUNT");
		knownProperties.add ("ADR;HOME");
		knownProperties.add ("ADR;OTHER");
		knownProperties.add ("ADR;WORK");
		knownProperties.add ("JINIAN");
		knownProperties.add ("X-ASSISTANT");
		knownProperties.add ("BDAY");
		knownProperties.add ("ZS");
		knownProperties.add ("ORGNAME");
		knownProperties.add ("ORG");
		knownProperties.add ("EMAIL;PREF");
		knownProperties.add ("EMAIL;BAK1");
		knownProperties.add ("EMAIL;BAK2");
		knownProperties.add ("FN");
		knownProperties.add ("ICQ");
		knownProperties.add ("N");
		knownProperties.add ("NICKNAME");
		knownProperties.add ("PC;HOME");
		knownProperties.add ("PC;OTHER");
		knownProperties.add ("PC;WORK");
		knownProperties.add ("TEL;ASSISTANT;VOICE");
		knownProperties.add ("TEL;CAR;VOICE");
		knownProperties.add ("TEL;CELL;VOICE");
		knownProperties.add ("TEL;HOME;VOICE");
		knownProperties.add ("TEL;WORK;VOICE");
		knownProperties.add ("TEL;WORK;FAX");
		knownProperties.add ("TEL;HOME;VOICE");
		knownProperties.add ("TEL;HOME;FAX");
		knownProperties.add ("TEL;PAGER");
		knownProperties.add ("TEL;RADIO;VOICE");
		knownProperties.add ("TEL;WORK;VOICE");
		knownProperties.add ("TEL;WORK;VOICE;MAIN");
		knownProperties.add ("TITLE");
		knownProperties.add ("URL");
		knownProperties.add ("X-CATEGORY");
		knownProperties.add ("X-MS-CHILD");
		knownProperties.add ("X-CUSTOMER-ID");
		knownProperties.add ("X-GOVERNMENT-ID");
		knownProperties.add ("X-MANAGER");
		knownProperties.add ("X-MMS");
		knownProperties.add ("X-OFFICE-LOCATION");
		knownProperties.add ("X-PHONETIC-COMPANY-NAME");
		knownProperties.add ("X-PHONETIC-FIRST-NAME");
		knownProperties.add ("X-PHONETIC-LAST-NAME");
		knownProperties.add ("X-PICTURE");
		knownProperties.add ("X-SPOUSE");
		knownProperties.add ("NOTE");
		knownProperties.add ("LABEL;WORK;ENCODING=QUOTED-PRINTABLE");
		knownProperties.add ("LABEL;HOME;ENCODING=QUOTED-PRINTABLE");
		knownProperties.add ("X-WAB-GENDER");
		knownProperties.add ("URL;HOME");
		knownProperties.add ("URL;WORK");
		knownProperties.add ("EMAIL;PREF;INTERNET");
		knownProperties.add ("EMAIL;INTERNET");
		knownProperties.add ("EMAIL;TYPE=INTERNET");
		knownProperties.add ("X-QQ");
		knownProperties.add ("X-MSN");
		knownProperties.add ("X-GTALK");
		knownProperties.add ("TEL;TYPE=CELL");
		knownProperties.add ("TEL;TYPE=HOME");
		knownProperties.add ("TEL;TYPE=WORK");
		knownProperties.add ("TEL;TYPE=WORK;TYPE=FAX");
		knownProperties.add ("TEL;TYPE=PAGER");
		knownProperties.add ("ADR");
		knownProperties.add ("ADR;TYPE=WORK");
		knownProperties.add ("ADR;TYPE=HOME");
		knownProperties.add ("item1.X-ABLabel");
		knownProperties.add ("item1.ADR");
		knownProperties.add ("URL;TYPE=WORK");
		knownProperties.add ("item2.URL");
		knownProperties.add ("item2.X-ABLabel");
		knownProperties.add ("item3.X-ABDATE");
		knownProperties.add ("item3.X-ABLabel");
		knownProperties.add ("item4.X-ABDATE");
		knownProperties.add ("item4.X-ABLabel");
		knownProperties.add ("TEL;TYPE=");
		knownProperties.add ("TEL");
		knownProperties.add ("CATEGORIES");
		knownProperties.add ("EMAIL");
		knownProperties.add ("EMAIL;TYPE");
		knownProperties.add ("ORG;TYPE=WORK");
		knownProperties.add ("EMAIL;TYPE=WORK");
		knownProperties.add ("X-OP");
		knownProperties.add ("X-CLIENT-ID");

		readOnlyKnownProperties = Collections.unmodifiableCollection (
				knownProperties);
	}

	public VcardEntry ()
	{
		properties = new HashMap (50);
	}
	
	public final String format ()
	{
		// read-only processing in formatting
		
		Map map = Collections.unmodifiableMap (properties);
		StringBuilder builder = new StringBuilder ();
		
        builder.append ("BEGIN").append (":")
               .append ("VCARD").append ("\r\n");
        
        builder.append ("VERSION").append (":")
               .append ("2.1").append ("\r\n");

        for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
        {
        	Map.Entry entry = (Map.Entry) it.next ();

        	// Only a non-empty name is written; neither setter stores a null name, but either can
        	// store an empty one.
        	if (CommonUtils.isEmpty((String) entry.getKey()))
            {
                continue;
            }
            
            String value = (String) entry.getValue();
        
            // Example: after addProperty("TEL","1") and addProperty("TEL","2") the value is
            // "1----2", and this writes TEL:1 and TEL:2 on two lines. A single value that itself
            // contains the separator is split the same way, and String.split drops empty trailing
            // pieces.
            if (value.indexOf (MULTI_VALUE_SEPARATOR) != -1)
            {
            	String[] segments = value.split (MULTI_VALUE_SEPARATOR);
            	
            	for (int i = 0; i < segments.length; i++)
            	{
            		builder.append (entry.getKey())
                    	   .append (":")
                    	   .append (segments[i]).append ("\r\n");
            	}
            }
            else
            {
            	builder.append (entry.getKey())
            	       .append (":")
            	       .append (value).append ("\r\n");
            }
        }
        
        builder.append ("END").append (":")
               .append ("VCARD").append ("\r\n");

        return builder.toString();
	}

	public final String getProperty (String propertyName)
	{
		// Returns the joined string for a repeated name, and null when the name is absent.
		return (String) properties.get (propertyName);
	}

	public final void setProperty (String propertyName,
    	String propertyValue)
	{
		// Unlike addProperty, this never joins: an existing value is replaced, and a null or empty
		// value deletes the name.
		if (propertyName == null ||
			propertyValue == null ||
			"".equals (propertyValue))
		{
			properties.remove (propertyName);
		}
		else
		{
			properties.put (propertyName, propertyValue);
		}
	}

    public final void addProperty (String propertyName,
        String propertyValue)
    {
        // BEGIN and END are ignored in any letter case, so they never sit among the properties
        // next to the BEGIN and END lines that format writes itself.
        if ("BEGIN".equalsIgnoreCase (propertyName) ||
        	"END".equalsIgnoreCase (propertyName))
        {
            return;
        }

		// An empty value clears every value collected so far for this name, not just the newest
		// one.
		if (propertyName == null ||
			propertyValue == null ||
			"".equals (propertyValue))
		{
			properties.remove (propertyName);
		}
		else
		{
			String value = propertyValue;
			
	    	// Appends to the existing joined string, so values keep the order in which they were
	    	// added.
	    	if (properties.get (propertyName) != null)
			{
	    		value = ((String) properties.get (propertyName)) +
	    			MULTI_VALUE_SEPARATOR + propertyValue;
			}
			
			properties.put (propertyName, value);
		}
    }

}
