/*
 * One queued request and its outcome: the caller fills URL, params (null means GET), listener and
 * user data, and a worker fills at most one JSON field.
 */
package com.zennobex.android.jgxcore;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHttpRequestStub {
	public String mURL = "";
	public List<NameValuePair> mParams = null;
	public Object mUserData = null;
	public JSONHttpRequestListener mListener = null;

	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
}
