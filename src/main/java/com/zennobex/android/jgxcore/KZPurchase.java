/*
 * Makes orders through the pay center, shows each order's payment page over the game, and polls
 * the order status until the order is paid, has failed, or runs out of tries. Orders are kept in
 * mOrderList and saved to a file, so they survive restarts. A Timer posts to a main-looper
 * Handler, so each status poll runs on the main thread, and at most one poll is outstanding at a
 * time. Results wait in mNotifyList until update() passes them to native code, which it does only
 * while purchases are started.
 */
package com.zennobex.android.jgxcore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Purchases through the pay center: orders are made there, paid on its page and asked for
 * until they are paid or failed.
 */
public class KZPurchase {
	private class PayInfo {
		public static final int STATUS_SUCCESSFUL = 1;
		public static final int STATUS_FAILED = 0;
		/**
		 * mStatus is -1 while the order is unpaid, STATUS_SUCCESSFUL once paid, and STATUS_FAILED
		 * once failed or out of tries.
		 */
		public int mStatus = -1;
		public String mOrderID = "";
		public String mUserData = "";
		/**
		 * This counts the status requests the order has left; the order is asked for only while it
		 * is above 0.
		 */
		public int mRequestCount = 0;
	}

	private final int kRequestOrderInfo = 0;
	private final String mHistoryFileName = "kzhistory.dat";

	private JNIApp mMainApp = null;
	private JSONHttpRequest mJSONHttpRequest = null;
	/**
	 * This is the outstanding order-creation request. A new payPurchase cancels it, so only the
	 * latest order is answered.
	 */
	private JSONHttpRequestStub mRequestOrder = null;
	private Handler mHandler = null;
	private Timer mRequestScheduleTimer = null;
	private int mRequestInterval = 20000;
	private int mTryRequestCount = 10;
	private boolean mStarted = false;
	private WebView mPayView = null;
	private PayInfo mPayInfo = null;

	/**
	 * Every order not yet finished, keyed by order id; accesses are synchronized on this table.
	 */
	private Hashtable<String, PayInfo> mOrderList = new Hashtable<String, PayInfo>();
	/**
	 * These are orders named in the status request now in flight, so no order is asked for twice
	 * at once.
	 */
	private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
	/**
	 * Orders with a final result, waiting for update() to report them.
	 */
	private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();

	public KZPurchase(JNIApp app) {
		mMainApp = app;
		// initPurchase and the engine's calls come on the GL thread, which has no Looper
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == kRequestOrderInfo) {
					requestOrderInfo();
				}
			}
		};
		mJSONHttpRequest = new JSONHttpRequest(mMainApp.mMainActivity);
	}

	public void initPurchase() {
		load();
	}

	public void freePurchase() {
		stopPurchase();
		closePayPage();
		save();
		// Saving happens before the HTTP helper is closed.
		mJSONHttpRequest.close();
	}

	/*
	 * Asks for the saved orders' status every interval seconds, count times at most.
	 */
	public void startPurchase(int interval, int count) {
		mStarted = true;
		// For example, an interval of 20 gives a 20000 ms wait between polls.
		mRequestInterval = interval * 1000;
		mTryRequestCount = count;

		mNotifyList.clear();
		synchronized (mOrderList) {
			Enumeration<PayInfo> e = mOrderList.elements();
			while (e.hasMoreElements()) {
				PayInfo payinfo = e.nextElement();
				// Every saved order gets a fresh try count. Orders loaded from the file start at 0
				// and are not polled until this runs.
				payinfo.mRequestCount = mTryRequestCount;
				if (-1 != payinfo.mStatus) {
					// Orders that already have a result are reported again on the next update().
					mNotifyList.add(payinfo);
				}
			}
		}
		// The first poll runs on the main thread without waiting for the interval.
		mHandler.sendEmptyMessage(kRequestOrderInfo);
	}

	public void payPurchase(String gameid, String areaid, String serverid, String accountid,
			String roleid, String payprice, String paymemo, String cburl, String channel,
			String userdata, String paytype) {
		final PayInfo payinfo = new PayInfo();
		payinfo.mUserData = userdata;

		// The parameters are built on the caller's thread, and only sending is posted to the main
		// thread.
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("model", "1"));
		params.add(new BasicNameValuePair("gameid", gameid));
		params.add(new BasicNameValuePair("areaid", areaid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("accountid", accountid));
		params.add(new BasicNameValuePair("roleid", roleid));
		params.add(new BasicNameValuePair("payprice", payprice));
		params.add(new BasicNameValuePair("paymemo", paymemo));
		params.add(new BasicNameValuePair("cburl", cburl));
		params.add(new BasicNameValuePair("channel", channel));
		params.add(new BasicNameValuePair("userdata", userdata));
		params.add(new BasicNameValuePair("paytype", paytype));

		mHandler.post(new Runnable() {
			public void run() {
				if (mRequestOrder != null) {
					mJSONHttpRequest.cancel(mRequestOrder);
				}
				mRequestOrder = mJSONHttpRequest.request(mMainApp.getProperty("PAYCENTER_URL"),
						params, mRequestOrderListener, payinfo);
			}
		});
	}

	public void finishPurchase(String orderid) {
		synchronized (mOrderList) {
			// The file is rewritten only when the order was actually known.
			if (mOrderList.remove(orderid) != null) {
				save();
			}
		}
	}

	public void stopPurchase() {
		mStarted = false;
		cancelSchedule();
	}

	/**
	 * Cancels the next status request; answers whether purchases are started.
	 */
	private boolean cancelSchedule() {
		if (mRequestScheduleTimer != null) {
			mRequestScheduleTimer.cancel();
		}
		mRequestScheduleTimer = null;
		// The return value lets the polling methods stop once purchases are stopped.
		return mStarted;
	}

	public void update() {
		// While stopped, results stay queued and are delivered after the next start.
		if (mStarted) {
			synchronized (mNotifyList) {
				for (int i = 0; i < mNotifyList.size(); i++) {
					PayInfo payinfo = mNotifyList.elementAt(i);
					nativeOnPurchaseDone(payinfo.mStatus, payinfo.mOrderID, payinfo.mUserData);
				}
				mNotifyList.clear();
			}
		}
	}

	/*
	 * The pay page takes the keys while it shows; Back asks before it closes the page.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (mPayView == null) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
			confirmCancel();
		}
		// While the page shows, every key is consumed, so none reach the game.
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		return mPayView != null;
	}

	private void showPayPage(String url) {
		// Any earlier page is replaced, so at most one pay page is shown.
		closePayPage();
		mPayView = new WebView(mMainApp.mMainActivity);
		mPayView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps links inside this view instead of handing them to a
		// browser.
		mPayView.setWebViewClient(new WebViewClient());
		mMainApp.mGameFrame.addView(mPayView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mPayView.requestFocus();
		mPayView.loadUrl(url);
	}

	private void closePayPage() {
		if (mPayView != null) {
			mMainApp.mGameFrame.removeView(mPayView);
			mPayView.destroy();
			mPayView = null;
		}
	}

	private void confirmCancel() {
		String textOK = mMainApp.getProperty("OK");
		if (textOK == null) textOK = "OK";
		String textCancel = mMainApp.getProperty("Cancel");
		if (textCancel == null) textCancel = "Cancel";

		new AlertDialog.Builder(mMainApp.mMainActivity)
			.setMessage(mMainApp.getProperty("DC_CANCELCOMFIRM"))
			.setPositiveButton(textOK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					closePayPage();
					// the user may have paid on the page: ask now
					requestOrderInfo();
				}
			})
			.setNegativeButton(textCancel, null)
			.show();
	}

	private void load() {
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(
					new File(mMainApp.mMainActivity.getFilesDir(), mHistoryFileName)));
			// The layout is a count, then for each order its status, id and user data, matching
			// save(). A missing or unreadable file is ignored.
			int n = dis.readInt();
			synchronized (mOrderList) {
				for (int i = 0; i < n; i++) {
					PayInfo payinfo = new PayInfo();
					payinfo.mStatus = dis.readInt();
					payinfo.mOrderID = dis.readUTF();
					payinfo.mUserData = dis.readUTF();
					// initApp runs again after an orientation change: keep the orders in use
					if (!mOrderList.containsKey(payinfo.mOrderID)) {
						mOrderList.put(payinfo.mOrderID, payinfo);
					}
				}
			}
			dis.close();
		} catch (Exception e) {
		}
	}

	private void save() {
		try {
			// The whole list is written again over the previous file.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(
					new File(mMainApp.mMainActivity.getFilesDir(), mHistoryFileName)));
			synchronized (mOrderList) {
				dos.writeInt(mOrderList.size());
				Enumeration<PayInfo> e = mOrderList.elements();
				while (e.hasMoreElements()) {
					PayInfo payinfo = e.nextElement();
					dos.writeInt(payinfo.mStatus);
					dos.writeUTF(payinfo.mOrderID);
					dos.writeUTF(payinfo.mUserData);
				}
			}
			dos.flush();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the pay center for the status of the orders that are neither paid nor failed.
	 */
	private void requestOrderInfo() {
		// This also cancels the pending timer, so a poll made from the dialog does not run a
		// second time when the timer fires.
		if (!cancelSchedule()) {
			return;
		}
		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		synchronized (mOrderList) {
			Enumeration<PayInfo> e = mOrderList.elements();
			while (e.hasMoreElements()) {
				PayInfo payinfo = e.nextElement();
				// For example, pending orders A and B with tries left, and not already in flight,
				// give payIds "A,B", and each loses one try.
				if (-1 == payinfo.mStatus && payinfo.mRequestCount > 0
						&& !mRequestStatusList.containsKey(payinfo.mOrderID)) {
					payinfo.mRequestCount--;
					mRequestStatusList.put(payinfo.mOrderID, payinfo);
					requestlist.add(payinfo);
				}
			}
		}
		// With nothing to ask, no request is sent and no next poll is scheduled. Polling resumes
		// only when a new order is made or startPurchase runs.
		if (!requestlist.isEmpty()) {
			String orders = "";
			for (int i = 0; i < requestlist.size(); i++) {
				if (i > 0)
					orders = orders + ",";
				orders = orders + requestlist.elementAt(i).mOrderID;
			}
			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			paramPairs.add(new BasicNameValuePair("model", "2"));
			paramPairs.add(new BasicNameValuePair("payIds", orders));
			mJSONHttpRequest.request(mMainApp.getProperty("PAYCENTER_URL"), paramPairs,
					mGetOrdersStatusListener, requestlist);
		}
	}

	private void scheduleNextRequest() {
		if (!cancelSchedule()) {
			return;
		}
		mRequestScheduleTimer = new Timer();
		mRequestScheduleTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The Timer runs on its own thread, so it only posts the message, and the poll
				// itself runs on the main thread.
				mHandler.sendEmptyMessage(kRequestOrderInfo);
			}
		}, mRequestInterval);
	}

	/**
	 * An asked order whose count is used up without being paid has failed.
	 */
	@SuppressWarnings("unchecked")
	private void endRequest(JSONHttpRequestStub request) {
		Vector<PayInfo> requestlist = (Vector<PayInfo>) request.mUserData;
		synchronized (mOrderList) {
			for (int i = 0; i < requestlist.size(); i++) {
				PayInfo payinfo = requestlist.elementAt(i);
				mRequestStatusList.remove(payinfo.mOrderID);
				// For example, with 10 tries, an order still unpaid when its tenth answer arrives
				// is marked failed.
				if (-1 == payinfo.mStatus && 0 == payinfo.mRequestCount) {
					payinfo.mStatus = PayInfo.STATUS_FAILED;
					mNotifyList.add(payinfo);
				}
				// the result of the page's order has come: close the page
				if (-1 != payinfo.mStatus && payinfo == mPayInfo) {
					closePayPage();
				}
			}
			save();
		}
		// Every finished status request, whether answered, failed or cancelled, schedules the next
		// poll.
		scheduleNextRequest();
	}

	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			// Answers to requests that were replaced by a newer payPurchase are ignored.
			if (mRequestOrder != request) {
				return;
			}
			mRequestOrder = null;
			JSONObject jsobj = request.mJSONObject;
			// An answer without payId is treated like a network error.
			if (jsobj == null || !jsobj.has("payId")) {
				OnJSONRequestError(request, 0);
				return;
			}
			PayInfo payinfo = (PayInfo) request.mUserData;
			payinfo.mOrderID = jsobj.optString("payId");
			payinfo.mRequestCount = mTryRequestCount;
			synchronized (mOrderList) {
				mOrderList.put(payinfo.mOrderID, payinfo);
				save();
			}
			mPayInfo = payinfo;
			showPayPage(jsobj.optString("payUrl"));
			// A new poll chain starts only when none is waiting or in flight, so two chains never
			// run at once.
			if (mRequestScheduleTimer == null && mRequestStatusList.isEmpty()) {
				scheduleNextRequest();
			}
		}

		public void OnJSONRequestError(JSONHttpRequestStub request, int errcode) {
			mRequestOrder = null;
			Toast.makeText(mMainApp.mMainActivity, mMainApp.getProperty("DC_NETWORKERROR"), Toast.LENGTH_SHORT).show();
		}

		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			mRequestOrder = null;
		}
	};

	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
		public void OnJSONRequestDone(JSONHttpRequestStub request) {
			JSONArray jsarray = request.mJSONArray;
			if (jsarray != null) {
				synchronized (mOrderList) {
					for (int i = 0; i < jsarray.length(); i++) {
						JSONObject jsobj = jsarray.optJSONObject(i);
						// Entries whose payId is no longer listed, for example orders already
						// finished, are skipped.
						PayInfo payinfo = jsobj == null ? null : mOrderList.get(jsobj.optString("payId"));
						if (payinfo == null) {
							continue;
						}
						switch (jsobj.optInt("status")) {
						case 1: // paid
							payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
							mNotifyList.add(payinfo);
							break;
						case 2: // failed
							payinfo.mStatus = PayInfo.STATUS_FAILED;
							mNotifyList.add(payinfo);
							break;
						default: // unpaid: ask again
						}
					}
				}
			}
			endRequest(request);
		}

		public void OnJSONRequestError(JSONHttpRequestStub request, int errcode) {
			// The asked orders are released and their used tries stay counted, so a failing
			// network still leads to STATUS_FAILED.
			endRequest(request);
		}

		public void OnJSONRequestCancel(JSONHttpRequestStub request) {
			endRequest(request);
		}
	};

	private native void nativeOnPurchaseDone(int status, String orderId, String userData);
}
