/*
 * Stand-in for the Android Market's billing service (in-app billing version 2). Every purchase is
 * answered unpaid: REQUEST_PURCHASE answers RESULT_USER_CANCELED at once, with no buy page to show
 * (no PURCHASE_INTENT).
 * Billing is supported; no purchase is ever made, so nothing is notified or sent as signed data.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private long mNextRequestId = 1;

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle request) {
			Bundle response = new Bundle();
			if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
				response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			} else {
				response.putInt("RESPONSE_CODE", RESULT_OK);
			}
			synchronized (this) {
				response.putLong("REQUEST_ID", mNextRequestId++);
			}
			return response;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
