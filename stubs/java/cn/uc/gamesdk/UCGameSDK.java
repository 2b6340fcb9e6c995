// Stand-in for the UC game SDK (cn.uc.gamesdk.UCGameSDK): no UI, no server; login always succeeds, pay answers unpaid.
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import org.json.JSONObject;

public class UCGameSDK {
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_PAY_UNPAID = -500;
	private static final int STATUS_EXIT_CONFIRMED = -702;

	private static UCGameSDK mDefaultSDK = null;

	private GameParamInfo mParams = null;
	private UCLogLevel mLogLevel = null;
	private boolean mDebugMode = false;
	private UCOrientation mOrientation = null;
	private UCLoginFaceType mLoginFaceType = null;
	private UCCallbackListener<String> mLogoutListener = null;
	private boolean mFloatButtonCreated = false;
	private boolean mFloatButtonVisible = false;
	private String mExtendDataType = null;
	private JSONObject mExtendData = null;
	private int mSessionCount = 0;
	private String mSid = "";

	public static synchronized UCGameSDK defaultSDK() {
		if (mDefaultSDK == null) {
			mDefaultSDK = new UCGameSDK();
		}
		return mDefaultSDK;
	}

	public void initSDK(Context context, UCLogLevel logLevel, boolean debugMode, GameParamInfo params,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		mLogLevel = logLevel;
		mDebugMode = debugMode;
		mParams = params;
		listener.callback(STATUS_SUCCESS, "init done");
	}

	public void setOrientation(UCOrientation orientation) {
		mOrientation = orientation;
	}

	public void setLoginUISwitch(UCLoginFaceType faceType) {
		mLoginFaceType = faceType;
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		mLogoutListener = listener;
	}

	public void login(Activity activity, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		mSessionCount++;
		mSid = "uc-sid-" + mSessionCount;
		listener.callback(STATUS_SUCCESS, "login done");
	}

	public String getSid() {
		return mSid;
	}

	// The logout notice comes later on the main thread, as from the SDK's own UI, not inside the caller's call.
	public void logout() throws UCCallbackListenerNullException {
		if (mLogoutListener == null) {
			throw new UCCallbackListenerNullException();
		}
		mSid = "";
		final UCCallbackListener<String> listener = mLogoutListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.callback(STATUS_SUCCESS, "logout done");
			}
		});
	}

	public void pay(Activity activity, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		listener.callback(STATUS_PAY_UNPAID, new OrderInfo(info.getCustomInfo(), info.getAmount()));
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		mFloatButtonCreated = true;
		listener.callback(STATUS_SUCCESS, "float button created");
	}

	public void showFloatButton(Activity activity, double x, double y, boolean visible)
			throws UCCallbackListenerNullException {
		mFloatButtonVisible = visible;
	}

	public void destoryFloatButton(Activity activity) {
		mFloatButtonCreated = false;
		mFloatButtonVisible = false;
	}

	// The stand-in's user center has nothing to show: it closes at once.
	public void enterUserCenter(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		listener.callback(STATUS_SUCCESS, "user center closed");
	}

	public void submitExtendData(String type, JSONObject data) {
		mExtendDataType = type;
		mExtendData = data;
	}

	// The player confirms the exit at once.
	public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
		mSid = "";
		listener.callback(STATUS_EXIT_CONFIRMED, "exit");
	}

	public void exitSDK() {
		mSid = "";
	}
}
