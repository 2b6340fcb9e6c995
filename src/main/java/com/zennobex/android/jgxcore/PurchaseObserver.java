/*
 * Callback contract for billing results. An implementer learns whether billing works for a type
 * and gets the pending intent that opens a buy page. It also receives signed data with its
 * signature, per-product purchase state changes, and the response codes of purchase and restore
 * requests.
 */
package com.zennobex.android.jgxcore;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Receives the Market's answers that ResponseHandler passes on.
 */
public interface PurchaseObserver {
	public void onBillingSupported(boolean supported, String type);
	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);
	public void onSignedDataReceive(String signedData, String signature);
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload);
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
