/*
 * Static helpers that read the OS release string and the telephony device ID, logging each value
 * before returning it.
 */
package com.netease.ca.phone;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.netease.ca.net.Logger;

public final class PhoneUtil {

	static {
		getSdkVersion();
	}

	public static String getOsVersion() {
		String version = android.os.Build.VERSION.RELEASE;
		Logger.e("PhoneUtil", version);
		return version;
	}
	
	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = telephonyManager.getDeviceId();
		Logger.e("PhoneUtil", id);
		return id;
	}

	/* defaults to 5 when the SDK string is not a number */
	private static int getSdkVersion() {
		int sdkversion = 5;
		try {
			// Build.VERSION.SDK is a string, so it is parsed here; if parsing fails, the default
			// is kept.
			sdkversion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return sdkversion;
	}
	
}
