// Stand-in for the Facebook SDK (com.facebook.androidv2.Facebook): no network; sessions, requests and dialogs are made here.
package com.facebook.androidv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps one in-memory session: authorize sets a two-hour token, extendAccessToken stretches a
 * valid one to sixty days, and logout clears it.
 */
public class Facebook {
	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public static interface ServiceListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(Error e);
	}

	// A login gives a short-lived token; an extended one lasts long and needs no extension.
	private static final long SHORT_TOKEN_MS = 2L * 60 * 60 * 1000;
	private static final long LONG_TOKEN_MS = 60L * 24 * 60 * 60 * 1000;
	private static final long EXTEND_BEFORE_MS = 24L * 60 * 60 * 1000;

	private String mAppId;
	private int mTokenCount = 0;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, DialogListener listener) {
		authorize(activity, new String[0], listener);
	}

	// The stand-in's user grants the permissions at once.
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mTokenCount++;
		mAccessToken = mAppId + "-token-" + mTokenCount;
		listener.onComplete(setExpires(SHORT_TOKEN_MS));
	}

	// authorize completes without another activity: no result is awaited here.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	/**
	 * The real SDK calls the Graph API here; this stub echoes the path, the method and the
	 * stringified params as JSON instead.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if (params != null) {
			for (String key : params.keySet()) {
				values.put(key, String.valueOf(params.get(key)));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("path", graphPath);
		answer.put("method", httpMethod);
		answer.put("params", new JSONObject(values));
		return new JSONObject(answer).toString();
	}

	/**
	 * No dialog is shown; the listener completes at once with a copy of params.
	 */
	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		listener.onComplete(params != null ? new Bundle(params) : new Bundle());
	}

	public boolean extendAccessToken(Context context, ServiceListener listener) {
		if (!isSessionValid()) {
			return false;
		}
		listener.onComplete(setExpires(LONG_TOKEN_MS));
		return true;
	}

	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		if (shouldExtendAccessToken()) {
			return extendAccessToken(context, listener);
		}
		return false;
	}

	public boolean shouldExtendAccessToken() {
		return isSessionValid() && mAccessExpires - System.currentTimeMillis() < EXTEND_BEFORE_MS;
	}

	private Bundle setExpires(long lifeMs) {
		mAccessExpires = System.currentTimeMillis() + lifeMs;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(lifeMs / 1000));
		return values;
	}
}
