/*
 * Each request is an object whose run() sends one bundle to the bound service. request() runs it
 * at once, queues it while binding, or fails it with RESULT_SERVICE_UNAVAILABLE. A request that
 * returns an id waits in mSentRequests until the RESPONSE_CODE broadcast carrying that id arrives.
 * An IN_APP_NOTIFY broadcast starts a GET_PURCHASE_INFORMATION request, and the signed data that
 * comes back is parsed and handed on, with each notification id kept until confirmNotification.
 * start() must be called before any request, and stop() ends both the binding and the listening.
 */
package com.zennobex.android.jgxcore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Market's billing service (in-app billing version 2): sends the requests over the
 * bound service and receives the Market's broadcasts, passing the answers to the ResponseHandler.
 * Runs on the main thread.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";

	private static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String MARKET_PACKAGE = "com.android.vending";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	private Context mContext = null;
	private ResponseHandler mResponseHandler = null;
	private IMarketBillingService mService = null;
	private boolean mBound = false;
	private boolean mBinding = false;
	private SecureRandom mRandom = new SecureRandom();

	/**
	 * These are requests made while bindService is still connecting; onServiceConnected sends them
	 * in order.
	 */
	private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * This maps the REQUEST_ID a run() returned to its request. Entries are removed when the
	 * matching RESPONSE_CODE broadcast arrives, or by stop().
	 */
	private HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	// order id -> the Market's notification id, confirmed when the order is finished
	private Hashtable<String, String> mNotifyIds = new Hashtable<String, String>();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RESPONSE_CODE.equals(action)) {
				// Only ids of 0 or more are ever stored, so the default of -1, and any id not sent
				// from here, finds nothing and the broadcast is ignored.
				BillingRequest request = mSentRequests.remove(intent.getLongExtra("request_id", -1));
				if (request != null) {
					// A missing code defaults to RESULT_ERROR, and valueOf(int) turns an
					// out-of-range number into RESULT_ERROR as well.
					request.responseCodeReceived(Consts.ResponseCode.valueOf(
							intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal())));
				}
			} else if (ACTION_NOTIFY.equals(action)) {
				request(new GetPurchaseInformation(intent.getStringExtra("notification_id")));
			} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				purchaseStateChanged(intent.getStringExtra("inapp_signed_data"),
						intent.getStringExtra("inapp_signature"));
			}
		}
	};

	/**
	 * Subclasses implement run(). responseCodeReceived is called with the Market's later answer,
	 * or with RESULT_SERVICE_UNAVAILABLE when the request cannot be sent; the base version only
	 * logs in debug builds.
	 */
	abstract class BillingRequest {
		/** Sends the request: returns the id of the answer the Market broadcasts later, or -1. */
		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			if (Consts.DEBUG) {
				Log.d(TAG, getClass().getSimpleName() + ": " + responseCode);
			}
		}

		/**
		 * These three keys appear in every request bundle; subclasses add their own keys after
		 * them.
		 */
		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 2);
			request.putString("PACKAGE_NAME", mContext.getPackageName());
			return request;
		}
	}

	class CheckBillingSupported extends BillingRequest {
		private String mItemType;

		public CheckBillingSupported(String itemType) {
			mItemType = itemType;
		}

		/**
		 * The service answers this synchronously, so the result goes straight to the handler, and
		 * -1 keeps the request out of mSentRequests.
		 */
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			request.putString("ITEM_TYPE", mItemType);
			Bundle response = mService.sendBillingRequest(request);
			int code = response.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal());
			mResponseHandler.checkBillingSupportedResponse(code == Consts.ResponseCode.RESULT_OK.ordinal(), mItemType);
			return -1;
		}

		/**
		 * This is reached only when request() could not send it, and in that case billing is
		 * reported as unsupported.
		 */
		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			mResponseHandler.checkBillingSupportedResponse(false, mItemType);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		private String mItemType;
		private String mDeveloperPayload;

		public RequestPurchase(String productId, String itemType, String developerPayload) {
			mProductId = productId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}

		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mProductId);
			request.putString("ITEM_TYPE", mItemType);
			request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			// A null intent means no buy page will follow. The bundle's RESPONSE_CODE is then
			// reported at once and, when missing, becomes RESULT_ERROR.
			if (pendingIntent == null) {
				// refused at once
				responseCodeReceived(Consts.ResponseCode.valueOf(
						response.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal())));
				return -1;
			}
			mResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			// This id is the key that the RESPONSE_CODE broadcast for this purchase is matched
			// against.
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			mResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		private String mNotifyId;

		public GetPurchaseInformation(String notifyId) {
			mNotifyId = notifyId;
		}

		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			// Every request carries a fresh random nonce. With no override, a failure here is only
			// logged in debug builds.
			request.putLong("NONCE", mRandom.nextLong());
			request.putStringArray("NOTIFY_IDS", new String[] { mNotifyId });
			return mService.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private String mNotifyId;

		public ConfirmNotifications(String notifyId) {
			mNotifyId = notifyId;
		}

		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", new String[] { mNotifyId });
			return mService.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", mRandom.nextLong());
			return mService.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			mResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	public BillingService(Context context, ResponseHandler responseHandler) {
		mContext = context;
		mResponseHandler = responseHandler;
	}

	/** Listens to the Market's broadcasts and binds to its billing service. */
	public void start() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RESPONSE_CODE);
		filter.addAction(ACTION_NOTIFY);
		filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
		mContext.registerReceiver(mReceiver, filter);

		// The intent is pinned to the Market's package, so only that package's service can be
		// bound.
		Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION);
		intent.setPackage(MARKET_PACKAGE);
		mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		// If bindService returns false, mBinding is false, and requests then fail at once instead
		// of waiting in the queue.
		mBinding = mBound;
	}

	public void stop() {
		// This throws for a receiver that is not registered, so it needs a prior start().
		mContext.unregisterReceiver(mReceiver);
		if (mBound) {
			mContext.unbindService(this);
		}
		mBound = false;
		mBinding = false;
		mService = null;
		// mNotifyIds is not cleared, so notifications seen before a stop can still be confirmed
		// after a new start().
		mPendingRequests.clear();
		mSentRequests.clear();
	}

	public void checkBillingSupported(String itemType) {
		request(new CheckBillingSupported(itemType));
	}

	public void requestPurchase(String productId, String itemType, String developerPayload) {
		request(new RequestPurchase(productId, itemType, developerPayload));
	}

	/** Confirms the notification of a delivered order. */
	public void confirmNotification(String orderId) {
		// The entry is removed, so each notification is confirmed at most once; an unknown order
		// id does nothing.
		String notifyId = mNotifyIds.remove(orderId);
		if (notifyId != null) {
			request(new ConfirmNotifications(notifyId));
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// a null binder: there is no Market
		mService = IMarketBillingService.Stub.asInterface(service);
		// mBinding is cleared before the drain. If the binder was null, each queued request then
		// fails with RESULT_SERVICE_UNAVAILABLE instead of being queued again, so the loop ends.
		mBinding = false;
		while (!mPendingRequests.isEmpty()) {
			request(mPendingRequests.removeFirst());
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		// mBinding is already false here, so requests made from now on fail at once until start()
		// binds again.
		mService = null;
	}

	private void request(BillingRequest request) {
		if (mService == null) {
			if (mBinding) {
				mPendingRequests.add(request);
			} else {
				request.responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
			return;
		}
		try {
			// -1 means the request needs no later broadcast, or that the service gave no
			// REQUEST_ID.
			long requestId = request.run();
			if (requestId >= 0) {
				mSentRequests.put(requestId, request);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "sendBillingRequest", e);
			// The service is dropped after a remote failure, so later requests also fail at once
			// until start() binds again.
			mService = null;
			request.responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	/**
	 * The signed data goes to the observer for the server's verification; each order's state is
	 * passed on and its notification kept for the confirmation.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		// The raw signed data is handed on before parsing, so it reaches the handler even when the
		// JSON is malformed.
		mResponseHandler.signedDataReceive(signedData, signature);
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			// An absent orders array means the loop does not run at all.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				String orderId = order.optString("orderId");
				if (order.has("notificationId")) {
					// Orders without a notificationId are still passed on, but they can never be
					// confirmed.
					mNotifyIds.put(orderId, order.getString("notificationId"));
				}
				// A purchaseState outside 0..2 becomes CANCELED. A missing productId or
				// purchaseState throws, which ends the loop, so later orders in the same data are
				// not passed on.
				mResponseHandler.purchaseResponse(mContext,
						Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), orderId, order.optLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e(TAG, "signed data", e);
		}
	}
}
