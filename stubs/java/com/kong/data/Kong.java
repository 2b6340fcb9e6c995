// Stand-in for the Kong ads SDK (com.kong.data.Kong): shows no ads, does nothing.
package com.kong.data;

import android.content.Context;

public class Kong {
	public static void setConfigData(Context context, String id, String sid) {
	}

	public static void startFullPage(Context context) {
	}

	public static void startNotifi(Context context) {
	}

	public static void startBanner(Context context) {
	}

	public static void startAnimPage(Context context, int delay) {
	}

	public static void setAction(Context context, int action) {
	}
}
