package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Google Play purchases through the Market's billing service. The Market's answers come back
 * here through ResponseHandler; the signed purchase data goes to NotifyServer for the server's
 * verification, and the engine learns of purchase states and request answers in update().
 */
public class GPPurchase implements PurchaseObserver {
	private static final String TAG = "GPPurchase";
	private static final String ITEM_TYPE_INAPP = "inapp";

	private Activity mActivity = null;
	private Handler mHandler = null;
	private ResponseHandler mResponseHandler = null;
	private BillingService mBillingService = null;
	private NotifyServer mNotifyServer = null;
	private boolean mBillingSupported = true;
	private Vector<Runnable> mNotifyList = new Vector<Runnable>();

	public GPPurchase(Activity activity) {
		mActivity = activity;
		// the engine calls on the GL thread, which has no Looper
		mHandler = new Handler(Looper.getMainLooper());
		mResponseHandler = new ResponseHandler();
		mResponseHandler.register(this);
	}

	/*
	 * url: where NotifyServer posts the signed purchase data for verification
	 */
	public void startPurchase(final String url) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mNotifyServer == null) {
					mNotifyServer = new NotifyServer(mActivity);
				}
				mNotifyServer.setNotifyURL(url);
				if (mBillingService == null) {
					mBillingService = new BillingService(mActivity, mResponseHandler);
					mBillingService.start();
					mBillingService.checkBillingSupported(ITEM_TYPE_INAPP);
				}
			}
		});
	}

	public void payPurchase(final String productId, final String productType, String orderid, String userdata) {
		// the game's order goes with the signed data to the verifying server; userdata comes back to the engine
		final String developerPayload = "{\"orderid\":" + JSONObject.quote(orderid)
				+ ",\"userdata\":" + JSONObject.quote(userdata) + "}";
		mHandler.post(new Runnable() {
			public void run() {
				if (mBillingService != null && mBillingSupported) {
					mBillingService.requestPurchase(productId, productType, developerPayload);
				} else {
					notifyRequestPurchaseResponse(productId, Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
				}
			}
		});
	}

	/*
	 * The order is delivered: confirm its notification to the Market.
	 */
	public void finishPurchase(final String orderId) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mBillingService != null) {
					mBillingService.confirmNotification(orderId);
				}
			}
		});
	}

	public void stopPurchase() {
		mHandler.post(new Runnable() {
			public void run() {
				stop();
			}
		});
	}

	public void free() {
		mResponseHandler.unregister(this);
		stop();
	}

	public void update() {
		synchronized (mNotifyList) {
			for (int i = 0; i < mNotifyList.size(); i++) {
				mNotifyList.elementAt(i).run();
			}
			mNotifyList.clear();
		}
	}

	private void stop() {
		if (mBillingService != null) {
			mBillingService.stop();
			mBillingService = null;
		}
		if (mNotifyServer != null) {
			mNotifyServer.close();
			mNotifyServer = null;
		}
	}

	private void notifyRequestPurchaseResponse(final String productId, final Consts.ResponseCode responseCode) {
		mNotifyList.add(new Runnable() {
			public void run() {
				nativeOnRequestPurchaseResponse(productId, responseCode.ordinal());
			}
		});
	}

	public void onBillingSupported(boolean supported, String type) {
		mBillingSupported = supported;
	}

	public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "buy page", e);
		}
	}

	public void onSignedDataReceive(String signedData, String signature) {
		if (mNotifyServer != null) {
			mNotifyServer.insertData(signedData, signature);
		}
	}

	public void onPurchaseStateChange(final Consts.PurchaseState purchaseState, final String productId,
			final String orderId, long purchaseTime, String developerPayload) {
		String userData = developerPayload;
		try {
			userData = new JSONObject(developerPayload).optString("userdata");
		} catch (Exception e) {
			// not a payload of ours: passed on as it is
		}
		final String notifyUserData = userData;
		mNotifyList.add(new Runnable() {
			public void run() {
				nativeOnPurchaseStateChange(purchaseState.ordinal(), productId, orderId, notifyUserData);
			}
		});
	}

	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		notifyRequestPurchaseResponse(request.mProductId, responseCode);
	}

	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (Consts.DEBUG) {
			Log.d(TAG, "restore transactions: " + responseCode);
		}
	}

	private native void nativeOnPurchaseStateChange(int state, String productId, String orderId, String userData);
	private native void nativeOnRequestPurchaseResponse(String productId, int responseCode);
}
