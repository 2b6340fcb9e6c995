package com.zennobex.android.jgxcore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles responses from Android Market servers and passes them on
 * to the registered purchase observer.
 */
public class ResponseHandler {
	private final String TAG = "ResponseHandler";

    /**
     * The current purchase observer. When a response is received from
     * a purchase request, we need to update the application UI to signify
     * in-progress transactions. If the user exits the application, then
     * this reference will be null.
     */
    private        PurchaseObserver sPurchaseObserver;

    public ResponseHandler() {
    }
    /**
     * Registers the observer (activity) with this service. Note that the
     * activity must be non-null and will only be null after the activity calls
     * unregister().
     */
    public synchronized void register(PurchaseObserver observer) {
    	sPurchaseObserver = observer;
    }

    /**
     * Unregisters the observer (activity) from this service.
     */
    public synchronized void unregister(PurchaseObserver observer) {
    	sPurchaseObserver = null;
    }

    /**
     * Notifies the application regarding whether in-app billing is supported.
     */
    public void checkBillingSupportedResponse(boolean supported, String type) {
    	if(sPurchaseObserver != null) {
    		sPurchaseObserver.onBillingSupported(supported, type);
    	}
    }

    /**
     * Starts a Buy Page Activity for the given request ID. The pending intent
     * for the buy page activity is returned in the response.
     */
    public void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
    	if(sPurchaseObserver == null) {
            if (Consts.DEBUG) {
                Log.d(TAG, "UI is not running");
            }
        } else {
        	sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }
    
    /**
     * Passes the signed purchase data and its signature to the observer.
     */
    public void signedDataReceive(String signedData, String signature) {
    	if(sPurchaseObserver != null) {
    		sPurchaseObserver.onSignedDataReceive(signedData, signature);
    	}
    }

    /**
     * Notifies the application of a purchase state change. The application
     * will display the appropriate UI progress for the individual order.
     */
    public void purchaseResponse(final Context context,
            final Consts.PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime,
            final String developerPayload) {
    	if(sPurchaseObserver != null) {
        	sPurchaseObserver.onPurchaseStateChange(purchaseState,
                    productId, orderId, purchaseTime, developerPayload);
        }
    }

    /**
     * Notifies the application when a purchase request has been accepted
     * by the Android Market server. The application will display the
     * appropriate UI progress for the order.
     */
    public void responseCodeReceived(final Context context,
            final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
    	if(sPurchaseObserver != null) {
    		sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
    	}
    }

    /**
     * Notifies the application when a restore transaction request has been
     * accepted by the Android Market server.
     */
    public void responseCodeReceived(final Context context,
            final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
    	if(sPurchaseObserver != null) {
    		sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
    	}
    }
}
