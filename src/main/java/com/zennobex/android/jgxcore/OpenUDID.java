package com.zennobex.android.jgxcore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One device id per install, made on the first sync and kept in the preferences.
 */
public class OpenUDID {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	private static String mOpenUDID = null;

	public static void syncContext( Context context ) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String udid = prefs.getString(PREF_KEY, null);
		if( udid == null ) {
			udid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(PREF_KEY, udid).commit();
		}
		mOpenUDID = udid;
	}

	public static String getOpenUDIDInContext() {
		return mOpenUDID;
	}
}
