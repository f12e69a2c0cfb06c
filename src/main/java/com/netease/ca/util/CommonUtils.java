package com.netease.ca.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static helpers for screen metrics and null-tolerant string checks.
 */
public final class CommonUtils
{
	private static SimpleDateFormat ctimeFormat =
		new SimpleDateFormat ("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	private static SimpleDateFormat minuteFormat =
		new SimpleDateFormat ("yyyy-MM-dd HH:mm", Locale.CHINA);
	private static SimpleDateFormat dateTimeFormat =
		new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat timeFormat =
		new SimpleDateFormat ("HH:mm");
	private static String cachedString = null;
	private static int cachedCount = 0;
	private static float cachedScale = (float) -0.1;
	private static String cachedHost = null;
	private static int cachedIndex = 0;
	private static String[] gbCharsets;
	
    static
    {
    	gbCharsets = new String[] { "gb2312", "gbk", "gb18030" };
    }
	
	/**
	 * Rounds half up for positive input. Density 1.5 and 3 dip give 4.5 + 0.5 = 5 px.
	 */
	public static int dipToPx (Context context, float dip)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (scale * dip + 0.5f);
	}
	
	/**
	 * Returns the default display's current size in pixels as width "x" height, for example
	 * "480x800".
	 */
	public static String getScreenSize (Context context)
	{
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService (
                Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics (dm);
        String width = new Integer(dm.widthPixels).toString();
        String height = new Integer(dm.heightPixels).toString();
        return (new StringBuilder()).append(width).append("x").
        		append(height).toString();
	}
	
	/**
	 * Determines if a string is <code>null</code> or zero length.
	 * 
	 * @param s the string to test.
	 * @return true if the string is <code>null</code> or zero length.
	 */
	public static boolean isEmpty (String s)
	{
		return (s == null) || (s.length() == 0);
	}

	/**
	 * Trims a string. If the input string is <code>null</code>,
	 * then an empty string will be returned. If the input string
	 * is a non-zero-length string, then <code>trim</code> will be
	 * called to get a trimmed string.
	 * 
	 * @param s the string to trim.
	 * @return the trimmed string.
	 */
	public static String trim (String s)
	{
		// Null becomes "", so this never returns null. Whitespace-only input trims to "".
		if ((s == null) || (s.length() == 0))
		{
			return "";
		}
		else
		{
			return s.trim();
		}
	}
	
	/**
	 * Trims a string. If the input string is <code>null</code>,
	 * then <code>null</code> will be returned. If the input
	 * string is a non-zero-length string, then <code>trim</code>
	 * will be called to get a trimmed string.
	 * 
	 * @param s the string to trim.
	 * @return the trimmed string.
	 */
	public static String trimToNull (String s)
	{
		String result = trim (s);
		
		// trim never returns null, so whitespace-only input such as "  " also maps to null here.
		if (result.length() == 0)
		{
			return null;
		}
		else
		{
			return result;
		}
	}
	
}
