/*
 * Acts as a billing service whose buyer always pays, sending the broadcasts the app waits for in
 * purchase order. A purchase request stores the payload and announces notification "n1". A
 * purchase-information request then echoes the nonce and that payload in the signed data. A
 * confirmation request records the first id. Tests read mSignedData and mConfirmed afterwards.
 */
package com.zennobex.android.jgxcore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A Market whose buyer pays every purchase: for the tests only. */
class PaidMarket extends IMarketBillingService.Stub {
	String mSignedData = null;
	String mConfirmed = null;
	private String mPayload = null;
	private long mId = 0;

	public Bundle sendBillingRequest(Bundle request) {
		Context c = RuntimeEnvironment.getApplication();
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		// The id is incremented first, so the first request gets 1. The RESPONSE_CODE broadcast
		// repeats the same id.
		response.putLong("REQUEST_ID", ++mId);
		if ("REQUEST_PURCHASE".equals(method)) {
			mPayload = request.getString("DEVELOPER_PAYLOAD");
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(c, 0, new Intent(), 0));
			c.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
					.putExtra("request_id", mId).putExtra("response_code", 0));
			c.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			// Quotes the payload saved by the earlier purchase request, so this must come after
			// that request.
			mSignedData = "{\"nonce\":" + request.getLong("NONCE") + ",\"orders\":[{\"notificationId\":\"n1\","
					+ "\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"purchaseTime\":5,\"purchaseState\":0,"
					+ "\"developerPayload\":" + JSONObject.quote(mPayload) + "}]}";
			c.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", mSignedData).putExtra("inapp_signature", "sig"));
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			// Keeps only the first id, and an empty array would throw here.
			mConfirmed = request.getStringArray("NOTIFY_IDS")[0];
		}
		return response;
	}
}
