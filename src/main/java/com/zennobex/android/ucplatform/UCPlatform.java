/*
 * Bridges a native game layer to the UC game SDK for login, logout, role data, the user center,
 * the float button and payments, and runs a polling loop that checks order status with a payment
 * server. Public calls post message codes to a Handler bound to the constructing thread, which
 * does the SDK work. SDK, HTTP and timer callbacks update shared state, and their results reach
 * native code only when update() is called. A purchase first gets an order ID from the server
 * (model=1), records it in the order history, then calls the SDK pay. Status queries (model=2)
 * repeat on a timer while orders still await a result, and pending orders persist in uchistory.dat
 * across runs.
 */
package com.zennobex.android.ucplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;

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
import org.json.JSONException;
import org.json.JSONObject;

public class UCPlatform {
	/**
	 * One purchase record. mStatus is the result reported to native code: -1 until known, then
	 * STATUS_SUCCESSFUL or STATUS_FAILED. mServerStatus is the server's view: STATUS_FAILED (0)
	 * also means the order is still to be queried, 1 means paid and 2 means failed.
	 */
	private class PayInfo
	{
		public static final int STATUS_SUCCESSFUL= 1;
		public static final int STATUS_FAILED	 = 0;
		public int		mStatus  		=-1;
		public int 		mServerStatus 	=-1;
		public String	mOrderID		="";
		public String   mProductId		="";
		public String   mPrice			="";
		public String	mUID			="";
		public String	mCBURL			="";
		public String	mChannelID		="";
		public String	mUserData		="";
		/**
		 * -1 means no retry cap, so requestOrderInfo polls such orders on every run; startPurchase
		 * sets a finite count that each poll decrements.
		 */
		public int 		mRequestCount	=-1;
	}
	
	/**
	 * Role data from setInfo, read by subData and doPay; serverId defaults to 1 when not given.
	 */
	private class RoleInfo {
		public String	roleId			="";
		public String	roleName		="";
		public String	roleLevel		="";
		public int		serverId		=1;
		public String	serverName		="";
	}
	private final String	TAG			="UCPlatform";
	private Boolean 		mDebug 		=false;
	
	static {
		// Runs at class initialization, so the three native methods at the end are bound before
		// any instance can call them.
		System.loadLibrary("ucplatform");
	}
	/**
	 * Message codes for mHandler; each one maps to a single method in handleMessage.
	 */
	private final int kLogin 				= 0;
	private final int kLogout 				= 1;
	private final int kPay 					= 2;
	private final int kRequestOrderId 		= 3;
	private final int kRequestOrderInfo 	= 4;
	private final int kEnterUserCenter 		= 5;
	private final int kShowFloatButton 		= 6;
	private final int kExitGame	 			= 7;
	private final int SUBDATA				= 8;
	/**
	 * Kept in the app's private files directory; see save() for the record layout.
	 */
	private final String 	mHistoryFileName		="uchistory.dat";
	private String 	mRequestURL			="http://payments.example/pay/uc";
	/**
	 * Device identifier sent with order requests; falls back to the Wi-Fi MAC address when the
	 * telephony ID is empty.
	 */
	private String 	mIMEI				="";
	private String 	mPackageName		="";
	private String 	mGVersion			="";
	private String 	mGameId				="";
	private Activity 	mMainActivity		=null;
	private boolean 	mIsLogined			=false;
	private boolean 	mIsLogout			=false;
	/**
	 * Value handed to nativeOnLoginDone: 1 login succeeded, 0 login failed, 2 logged out from the
	 * SDK side, -1 before any result.
	 */
	private int 	loginStatus			=-1;
	/**
	 * Set from SDK callbacks and consumed by update(), so login results reach native code on the
	 * thread that calls update().
	 */
	private boolean 	mNeedNotifyLoginStatus	=false;
	private boolean 	mPendingPurchase	=false;
	private String 	Session				=null;
	private String 	CPID				=null;
	private String 	APPID				=null;

	private JSONHttpRequest	mJSONHttpRequest 	=null;
	/**
	 * Milliseconds between status polls; startPurchase overwrites both of these values.
	 */
	private int mRequestInterval	=20000;
	private int mTryRequestCount	=10;
	/**
	 * Set by startPurchase; while it is false, update() holds purchase results back.
	 */
	private boolean 	mStarted			=false;
	private ProgressDialog mProgressDialog		=null;
	
	/**
	 * Outstanding order-ID request; a reply whose stub differs from this one is ignored.
	 */
	private JSONHttpRequestStub	mRequestOrder			=null;

	private Timer	mRequestScheduleTimer	=null;
    private Handler mHandler				=null;
	/**
	 * Orders keyed by order ID. This is the set saved to and loaded from the history file, and the
	 * source for status polls.
	 */
	private Hashtable<String,PayInfo> mOrderList			=new Hashtable<String,PayInfo>();
	/**
	 * Orders whose status query is in flight, so a later poll does not ask for them again before
	 * the reply arrives.
	 */
	private Hashtable<String,PayInfo> mRequestStatusList 	=new Hashtable<String,PayInfo>();
	/**
	 * Purchases whose outcome is waiting for update() to pass it to native code.
	 */
	private Vector<PayInfo> mNotifyList				=new Vector<PayInfo>();

	/**
	 * The purchase between payPurchase and the SDK pay callback; cancel and the order-ID listener
	 * also read it.
	 */
	private PayInfo mCurPayInfo		=null;
	
	private RoleInfo roleInfo		=null;
	
	
	public UCPlatform(Activity mainActivity,String cpID,String appID,boolean openDebug, String requestURL) 
	{
       
		CPID		=cpID;
		APPID		=appID;
		// A null or empty URL keeps the default server URL.
		if(!TextUtils.isEmpty(requestURL))
		{
			mRequestURL = requestURL;
		}	
		
		mDebug		=openDebug;
		if(mDebug)
		{
			Log.i(TAG,"UC debug");
		}
		mGameId = APPID;
		mMainActivity 	=mainActivity;
		mPackageName 	=mMainActivity.getPackageName();
		TelephonyManager tel = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if(tel!=null)
		{
			mIMEI = tel.getDeviceId();
		}
		if(TextUtils.isEmpty(mIMEI))
		{
			WifiManager wm = (WifiManager) mMainActivity.getSystemService(Context.WIFI_SERVICE);
			if(wm!=null)
			{
				mIMEI = wm.getConnectionInfo().getMacAddress();
			}
		}
		
		
		// The version name is sent with order requests; any lookup failure reports "0".
		try {
			mGVersion	= mMainActivity.getPackageManager().getPackageInfo(mPackageName,  0).versionName;
		} catch (Exception e) {
			mGVersion 	="0";
		}
        // Handler() binds to the looper of the constructing thread, so every posted request runs
        // there; the constructor must run on a thread that has a Looper.
        mHandler = new Handler()
    	{
			@Override
			public void handleMessage (Message msg ) 
			{
				switch(msg.what)
				{
			    case kLogin:	
			    	doLogin();
			    	break;
			    case kLogout:
			    	doLogout();
			    	break;
			    case kPay:
			    	doPay();
			        break;
				case kRequestOrderId:
					doRequestOrderId();
					break;
				case kRequestOrderInfo:
					requestOrderInfo();
					break;
				case kEnterUserCenter:
					doEnterUserCenter();
					break;
				case kShowFloatButton:
					doShowFloatButton(msg.arg1);
					break;
				case kExitGame:
					doExit();
					break;
				case SUBDATA:
					subData();
				}
			}
    	};
    	//设置一个请求
    	mJSONHttpRequest = new JSONHttpRequest(mMainActivity, 2);
        
		// Order matters: the SDK is set up first, then saved orders are loaded, and only then is
		// native code given this object.
		doInit(CPID, APPID);
		this.load();
		this.setJavaObject();
	}
	
	/**
	 * Writes the order history, so unsettled orders survive a restart.
	 */
	public void free() {
		this.save();
	}
	
	/**
	 * Calls the SDK's exitSDK with no activity or callback, unlike doExit, which passes a callback
	 * that can end the process.
	 */
	public void exit() {
		UCGameSDK.defaultSDK().exitSDK();
	}

	/*
	 * 可以异步调用
	 */
	public void login() {
		// Already logged in: no SDK call is made; the current loginStatus is simply sent again on
		// the next update().
		if (mIsLogined) {
			mNeedNotifyLoginStatus = true;
		} else {
			mHandler.sendEmptyMessage(kLogin);
		}
	}
	
	/*
	 * 可以异步调用
	 */
	public void logout() {
		mHandler.sendEmptyMessage(kLogout);
	}

	/*
	 * 可以异步调用
	 */
	public void exitGame(){
		mHandler.sendEmptyMessage(kExitGame);
	}
	
	/*
	 * 关于渠道的登录信息，如果有多个，就写一个私有格式就好，切记要求不产生歧义 
	 */
	public String getSID() 
	{
		// Session holds the JSON built by getJsonStr at login, with keys type, appid and
		// sessionid; an empty string is returned when logged out.
		return (Session!=null)?Session:"";	
	}
	
	public boolean isLogined() {
		return mIsLogined;
	}
	/*
	 * 可以异步调用
	 */
	public void enterUserCenter() 
	{
		mHandler.sendEmptyMessage(kEnterUserCenter);
	}
	
	public void showFloatButton(int visible)
	{
		// The visibility travels in arg1: 1 shows the button, 0 hides it, and any other value does
		// nothing.
		mHandler.sendMessage(mHandler.obtainMessage(kShowFloatButton, visible, 0));
	}
	
	public void setInfo(String roleId, String roleName, String roleLevel, String serverId, String serverName )
	{
		roleInfo=new RoleInfo();
		
		roleInfo.roleId = roleId;
		roleInfo.roleName = roleName;
		
		// "".endsWith(x) is true only when x is empty, so a null or empty level becomes "1".
		if (roleLevel == null || "".endsWith(roleLevel)){		
			roleInfo.roleLevel = "1";
		}
		else {
			roleInfo.roleLevel = roleLevel;
		}

		if (serverId == null || "".endsWith(serverId)) {		
			roleInfo.serverId = 1;
		}
		else {
			// A non-numeric serverId throws NumberFormatException here, and SUBDATA is never
			// posted.
			roleInfo.serverId = Integer.parseInt(serverId);
		}
		if (serverName == null || "".endsWith(serverName)) {		
			roleInfo.serverName = "区服1";
		}
		else {
			roleInfo.serverName = serverName;
		}

		// subData runs later on the handler thread and reads the roleInfo set above.
		mHandler.sendEmptyMessage(SUBDATA);
	}

	/*
	 * 第一个是recheck时间间隔，单位是秒，第二个是recheck的次数
	 */
	public void startPurchase(int requestinterval, int trycount) {

		mStarted 			=true;
		//此处转换为milloseconds
		mRequestInterval	=requestinterval*1000;		
		mTryRequestCount	=trycount;

		mNotifyList.clear();
		synchronized (mOrderList) {
			Enumeration<PayInfo> e = mOrderList.elements();
			if(e!=null)
			{
				for(;e.hasMoreElements();)
				{
					PayInfo payinfo = (PayInfo) e.nextElement();
					// Every order known at this point gets the full retry budget; with trycount 3,
					// each is polled at most three more times.
					payinfo.mRequestCount 	=mTryRequestCount;
					// Orders already resolved, such as ones loaded from file, are queued again, so
					// native code hears about them until finishPurchase removes them.
					if(-1!=payinfo.mStatus)
					{
						synchronized(mNotifyList)
						{
							mNotifyList.add(payinfo);
						}
					}
				}
			}
		}
		// Starts the polling cycle at once instead of waiting one interval.
		this.requestOrderInfo();
	}
	/*
	 * 可以异步调用
	 */
	public void payPurchase(String productId, String productName, String price, 
			String cburl, String uid,String channelId,String userData) {
		
		// A new record replaces any previous one; its order ID is filled in when the server
		// answers.
		mCurPayInfo = new PayInfo();
		mCurPayInfo.mProductId	=productId;
		mCurPayInfo.mPrice 		=price;
		mCurPayInfo.mCBURL 		=cburl;
		mCurPayInfo.mUID		=uid;
		mCurPayInfo.mChannelID	=channelId;
		mCurPayInfo.mUserData	=userData;
		
		// Posted rather than called directly, so the HTTP request and progress dialog start on the
		// handler thread.
		mHandler.sendEmptyMessage(kRequestOrderId);
	}

	/**
	 * Removes a settled order from the history and rewrites the file, so it is no longer polled or
	 * re-queued by startPurchase; unknown IDs are ignored.
	 */
	public void finishPurchase (String orderId) {
		PayInfo payinfo 		= mOrderList.get(orderId);
		if(payinfo!=null)
		{
			synchronized (mOrderList) {
				mOrderList.remove(orderId);
				this.save();
			}
		}

	}

	public void stopPurchase() {
		// Only stops update() from delivering purchase results; queued results stay in mNotifyList
		// and the poll timer keeps running.
		mStarted 			=false;

	}

	public void update() {
		// The login result is delivered once per flag set, even before startPurchase has run.
		if(mNeedNotifyLoginStatus)
		{
			mNeedNotifyLoginStatus = false;
			nativeOnLoginDone(loginStatus);
		}
		if(mStarted)
		{
			synchronized (mNotifyList) {
				// Each queued purchase is reported once and then the queue is emptied, under the
				// same lock the callbacks use to add to it.
				for(int i=0;i<mNotifyList.size();i++)
				{
					PayInfo payinfo = mNotifyList.elementAt(i);
					nativeOnPurchaseDone(payinfo.mStatus,payinfo.mProductId,payinfo.mOrderID,payinfo.mUserData);
				}
				mNotifyList.clear();
			}
		}
	}
	/**
	 * 请求订单号
	 */
	private void doRequestOrderId() {
		// Only one order-ID request is kept, so a new purchase cancels the old one.
		if(mRequestOrder!=null)
		{
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		//mRequestOrder 支付鉴权请求
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			// model=1 asks for an order ID (payId) for this purchase; the record itself is passed
			// as the request's user data.
			paramPairs.add(new BasicNameValuePair("model","1"));
			paramPairs.add(new BasicNameValuePair("uid",mCurPayInfo.mUID));
			paramPairs.add(new BasicNameValuePair("itemid",mCurPayInfo.mProductId));
			paramPairs.add(new BasicNameValuePair("price",mCurPayInfo.mPrice));
			paramPairs.add(new BasicNameValuePair("cburl",mCurPayInfo.mCBURL ));
			paramPairs.add(new BasicNameValuePair("channel",mCurPayInfo.mChannelID));
			paramPairs.add(new BasicNameValuePair("appid",mGameId));
			paramPairs.add(new BasicNameValuePair("subid", UCGameSDK.defaultSDK().getSid()));
			paramPairs.add(new BasicNameValuePair("pkgid",mMainActivity.getClass().getPackage().getName()));
			paramPairs.add(new BasicNameValuePair("device_type","ANDK"));
			paramPairs.add(new BasicNameValuePair("imei",mIMEI));
			paramPairs.add(new BasicNameValuePair("gversion",mGVersion));
			paramPairs.add(new BasicNameValuePair("device_id",android.os.Build.MODEL));
			paramPairs.add(new BasicNameValuePair("osversion",android.os.Build.VERSION.SDK));
		mRequestOrder = mJSONHttpRequest.request(mRequestURL,paramPairs,mRequestOrderListener,mCurPayInfo);
		// The dialog stays up until the listener answers; cancelling it runs cancel().
		showProgressDialog();
	}
	private void doInit(String cpid, String appid) {
	
        //设置退出回调接口
        try {
        	// statusCode 0 is handled as a logout. mIsLogout separates a logout started by
        	// doLogout from one started inside the SDK, and only the latter is reported to native
        	// code as loginStatus 2.
        	UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {

				@Override
				public void callback(int statusCode, String msg) {
					Log.d(TAG, "setLogoutNotifyListener.Callback statusCode = "+statusCode + "  msg = "+msg);
					
					if(statusCode == 0){
						if(!mIsLogout){
							loginStatus = 2;
							mIsLogined = false;
							mNeedNotifyLoginStatus = true;
							doShowFloatButton(0);
						}
						mIsLogout = false;
						
					}
				}});
		} catch (UCCallbackListenerNullException e1) {
		}
        //是横屏还是竖屏
        if(mMainActivity.getRequestedOrientation()== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);
		}
        //初始化参数
        try {
        	GameParamInfo gpi = new GameParamInfo();
			// cpid and appid must be numeric: Integer.valueOf throws NumberFormatException, which
			// is not caught here and propagates out of the constructor.
			gpi.setCpId(Integer.valueOf(cpid));
			gpi.setGameId(Integer.valueOf(appid));
			gpi.setServerId(0);
			gpi.setFeatureSwitch(new FeatureSwitch(true, true));

			UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);
			UCGameSDK.defaultSDK().initSDK(mMainActivity, UCLogLevel.DEBUG, mDebug, gpi, new UCCallbackListener<String>() {
				@Override
				public void callback(int statusCode, String msg) {

					switch (statusCode) {
					
					// Only -100 is treated as a failure; all other codes are ignored.
					case -100:
						onInitFailed();
						break;
					default:
					}
				}
			});

		} catch (UCCallbackListenerNullException e1) {
			// A null-listener exception during setup is also treated as a failed init.
			onInitFailed();
		}
	}
	
	private void doLogin() {
		try {
			UCGameSDK.defaultSDK().login(
					mMainActivity,
					new UCCallbackListener<String>() {
						
						@Override
						public void callback(int statusCode, String msg) {
							// Callbacks that arrive while already logged in are ignored.
							if (!mIsLogined) {
								if (0 == statusCode) {
									mIsLogined = true;
									mNeedNotifyLoginStatus = true;
									loginStatus = 1;
									// The session string wraps the SDK's sid, which
									// doRequestOrderId also sends as subid.
									Session = getJsonStr("uc",mGameId,UCGameSDK.defaultSDK().getSid());
									// The float button is created on the first successful login
									// and shown right away.
									ucFloatBottonInit();
									doShowFloatButton(1);
								} else {
									mIsLogined = false;
									loginStatus = 0;
									mNeedNotifyLoginStatus = true;
								}
							}
						}
					});
		} catch (UCCallbackListenerNullException e) {
		}
	}
	
	/**
	 * Builds the session JSON returned by getSID; a JSONException keeps whichever fields were
	 * already set.
	 */
	private String getJsonStr(String type,String appid,String sessionid){
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", type);
			jo.put("appid", appid);
			jo.put("sessionid", sessionid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	/**
	 * 初始化UC浮点管理器
	 */
	private void ucFloatBottonInit() {
		try {
			UCGameSDK.defaultSDK().createFloatButton(mMainActivity,
					new UCCallbackListener<String>() {
						@Override
						public void callback(int statusCode, String data) {
							Log.d(TAG, "floatButton.Callback statusCode == "+statusCode + "  data == "+data);
						}
					});
		} catch (UCCallbackListenerNullException e) {
			Log.d(TAG, e.toString());
		} catch (UCFloatButtonCreateException e) {
			Log.d(TAG, e.toString());
		}
	}
	/**
	 * 登出
	 */
	private void doLogout() {
		// Local state is cleared before the SDK call, so getSID and isLogined report logged out at
		// once.
		mIsLogined = false;
		Session = null;
		try {
			UCGameSDK.defaultSDK().logout();
		} catch (UCCallbackListenerNullException e) {
		}
		Log.v(TAG, "logout" );
		doShowFloatButton(0);
		// Marks this logout as self-started, so the logout listener does not report it as
		// loginStatus 2.
		mIsLogout=true;
	}
	
	
	//退出sdk
	public void doExit() {
		// Only code -702 triggers teardown: the float button is destroyed and the process ends
		// with System.exit(0). Other codes leave the game running.
		UCGameSDK.defaultSDK().exitSDK(mMainActivity, new UCCallbackListener<String>() {
			@Override
			public void callback(int code, String msg) {
				
				if (-702 == code){
					
					Log.e("UCGameSDK", "退出SDK");
					UCGameSDK.defaultSDK().destoryFloatButton(mMainActivity);
					System.exit(0);
				}
				
			}
		});
	}
	
	//提交游玩数据
	public void subData(){
		try {
			JSONObject jsonExData = new JSONObject();
			// roleInfo must already be set; a null roleInfo throws inside the try, and the submit
			// is skipped silently.
			jsonExData.put("roleId", roleInfo.roleId);
			jsonExData.put("roleName", roleInfo.roleName);
			jsonExData.put("roleLevel", roleInfo.roleLevel);
			jsonExData.put("zoneId", roleInfo.serverId);
			jsonExData.put("zoneName", roleInfo.serverName);
			
			UCGameSDK.defaultSDK().submitExtendData("loginGameRole", jsonExData);
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * 进行支付操作
	 */
	private void doPay() {
		PaymentInfo pInfo = new PaymentInfo();
		
		pInfo.setAllowContinuousPay(true);
		// The server order ID goes in as custom info, so a later status query can be matched to
		// this payment.
		pInfo.setCustomInfo(mCurPayInfo.mOrderID);
		// roleInfo is read without a null check, so setInfo must run before a purchase. The price
		// must parse as a float, e.g. "6.00" gives 6.0.
		pInfo.setRoleId(roleInfo.roleId);
		pInfo.setRoleName(roleInfo.roleName);
		pInfo.setAmount(Float.valueOf(mCurPayInfo.mPrice));

		try {
			UCGameSDK.defaultSDK().pay(mMainActivity, pInfo,
			 				new UCCallbackListener<OrderInfo>(){
			 					@Override
			 					public void callback(final int statuscode,
			 							final OrderInfo orderInfo)
			 					{	
			 						if(mDebug)
			 						{
			 							Log.i(TAG,String.format("callback of pay, statuscode=%d",statuscode));
			 						}
			 						if(mCurPayInfo!=null)
			 						{
			 							// Success here is not final: mServerStatus 0 marks the
			 							// order for the next status query, which then sets
			 							// mStatus.
			 							if(0==statuscode)
			 							{
			 								mCurPayInfo.mServerStatus 	=0;
			 								requestOrderInfo();
			 							}
			 							else
			 							{
			 								// An SDK failure is final: status 2 keeps the order
			 								// out of polling, and the failure is queued for
			 								// update().
			 								mCurPayInfo.mServerStatus 	=2;
			 								mCurPayInfo.mStatus			=PayInfo.STATUS_FAILED;
			 								synchronized (mNotifyList) {
			 									mNotifyList.add(mCurPayInfo);
			 								}									
			 							}
			 							// Cleared so that a repeated callback cannot touch this
			 							// record again.
			 							mCurPayInfo =null;
			 						}

			 					}
			 				});
		} catch (UCCallbackListenerNullException e) {
			mCurPayInfo.mServerStatus 	=2;
			mCurPayInfo.mStatus			=PayInfo.STATUS_FAILED;
			synchronized (mNotifyList) {
				mNotifyList.add(mCurPayInfo);
			}
		}
	}
	
    /**
     * 请求进入用户中心
     */
	private void doEnterUserCenter() {
		try {
			UCGameSDK
					.defaultSDK()
					.enterUserCenter(mMainActivity,
							new UCCallbackListener<String>() {

								@Override
								public void callback(int code, String msg) {
									// 用户中心界面已退出，此代码可在这里执行相关的操作。
								}
							});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 1显示浮动按钮，0隐藏
	private void doShowFloatButton(int visible)
	{
		try {
			// Both cases place the button at 10,10; only the last flag differs.
			switch(visible)
			{
			case 1:
				UCGameSDK.defaultSDK().showFloatButton(mMainActivity,
						10.0, 10.0, true);
				break;
			case 0:
				UCGameSDK.defaultSDK().showFloatButton(mMainActivity,
						10.0, 10.0, false);
				break;
			}
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		}
	}
	
	
	private void onInitFailed()
	{
		LinearLayout layout = new LinearLayout(mMainActivity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(10, 0, 10, 0);
		TextView  textview = new TextView(mMainActivity);
		textview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		textview.setTextSize((float) 16.0);
		textview.setText("初始化失败，程序即将退出！");
		layout.addView(textview);
		// The button handler is empty, but clicking it dismisses the dialog, and any dismissal
		// finishes the activity.
		Dialog dlg = new AlertDialog.Builder(mMainActivity).setTitle("").setView(layout).
				setPositiveButton("退出", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		}).create();
 		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) 
			{
 				mMainActivity.finish();
			}
		});
 		dlg.show();
	}
	private void load() {
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(new File
					(mMainActivity.getFilesDir(),mHistoryFileName)));
	        // Reads back the layout written by save(): a count, then for each order two ints and
	        // five UTF strings in the same order. A missing or short file stops loading but keeps
	        // the orders read so far.
	        int n = dis.readInt();//orderinfo list size
	        for(int i=0;i<n;i++)
	        {
	        	PayInfo payinfo = new PayInfo();
	        	payinfo.mStatus  		= dis.readInt(); 
	        	payinfo.mServerStatus	= dis.readInt(); 
	        	// An unknown server status becomes STATUS_FAILED (0), so the order is polled
	        	// again; mRequestCount stays -1, uncapped until startPurchase runs.
	        	if(-1==payinfo.mServerStatus)payinfo.mServerStatus = PayInfo.STATUS_FAILED;
	        	payinfo.mProductId 		= dis.readUTF();
	        	payinfo.mOrderID		= dis.readUTF();
	        	payinfo.mCBURL			= dis.readUTF();
	        	payinfo.mChannelID	    = dis.readUTF();
	        	payinfo.mUserData		= dis.readUTF();
	        	mOrderList.put(payinfo.mOrderID, payinfo);
	        }
	        dis.close();
		}
		catch(Exception e)
		{
			;
		}
	}
	private void save() {
		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File
					(mMainActivity.getFilesDir(),mHistoryFileName)));
	        // mPrice, mUID and mRequestCount are not written, so loaded orders come back with an
	        // empty price and UID.
	        dos.writeInt(mOrderList.size());
	        Enumeration<PayInfo> e = mOrderList.elements();
	        if(e!=null)
	        {
	        	for(;e.hasMoreElements();)
	        	{
	        		PayInfo payinfo=e.nextElement();
	        		dos.writeInt(payinfo.mStatus);
	        		dos.writeInt(payinfo.mServerStatus);
	        		dos.writeUTF(payinfo.mProductId);
	        		dos.writeUTF(payinfo.mOrderID);
	        		dos.writeUTF(payinfo.mCBURL);
	        		dos.writeUTF(payinfo.mChannelID);
	        		dos.writeUTF(payinfo.mUserData);
	        	}
	        }
	        dos.flush();
	        dos.close();
		}
		catch(Exception e)
		{
			;
		}
	}
	/**
	 * 发送请求，平台获取订单信息
	 */
	private void requestOrderInfo() {
		// Any pending timer is dropped, so only one poll is scheduled at a time.
		if(mRequestScheduleTimer!=null)
		{
			mRequestScheduleTimer.cancel();
		}
		mRequestScheduleTimer	=null;
		Vector<PayInfo> requestlist = new Vector<PayInfo>();	
		synchronized (mOrderList) {
			Enumeration<PayInfo> e = mOrderList.elements();
			if(e!=null)
			{
				for(;e.hasMoreElements();)
				{
					PayInfo payinfo = (PayInfo) e.nextElement();
					// -1 means no cap and is never decremented. A positive count is spent, so an
					// order with count 1 is polled once more and then skipped.
					if(-1==payinfo.mRequestCount||payinfo.mRequestCount>0)
					{
						if(-1!=payinfo.mRequestCount)
						{
							payinfo.mRequestCount--;
						}
						// Only orders still at status 0 are queried; statuses 1 and 2 are settled.
						if(payinfo.mServerStatus==PayInfo.STATUS_FAILED)//剩下的是失败和未知两种
						{
							synchronized (mRequestStatusList) {
								// Orders already in an in-flight query are skipped; the listener
								// frees them when the reply, error or cancel arrives.
								if(mRequestStatusList.get(payinfo.mOrderID)==null)
								{
									mRequestStatusList.put(payinfo.mOrderID, payinfo);
									requestlist.add(payinfo);
								}
							}
						}
					}
				}
			}
		}
		// With nothing to query, no request goes out and nothing is rescheduled, so polling stops
		// until requestOrderInfo is called again.
		if(!requestlist.isEmpty()) 
		{
			String orders="";
			for(int i=0;i<requestlist.size();i++)
			{
				String orderid = requestlist.elementAt(i).mOrderID;
				// Order IDs are joined with commas, e.g. three orders a, b and c give "a,b,c".
				orders = orders + orderid;//订单号;
				if(i!=requestlist.size()-1)
					orders = orders + ",";
			}
			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
				paramPairs.add(new BasicNameValuePair("model","2"));
				paramPairs.add(new BasicNameValuePair("payIds",orders));
			// The request list rides along as user data, so the listener can release exactly these
			// IDs.
			mJSONHttpRequest.request(mRequestURL, paramPairs,mGetOrdersStatusListener,requestlist);
		}
		
	}

	/**
	 * 设置下次请求时间
	 * @param time
	 */
	private void scheduleNextRequest(int time) {
		if(mRequestScheduleTimer!=null)
		{
			mRequestScheduleTimer.cancel();
		}
		// A fresh Timer is made each time. Its task only posts kRequestOrderInfo, so
		// requestOrderInfo runs on the handler thread, not the timer thread.
		mRequestScheduleTimer	= new Timer();
		mRequestScheduleTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(kRequestOrderInfo);
			}
		}, time);
	}
	
	/**
	 * show 消息
	 * @param message 消息内容
	 */
	public void ShowToast(String message) {
		Toast.makeText(mMainActivity, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 支付请求等待框
	 */
	private void showProgressDialog() 
	{
		if(mProgressDialog==null)
		{
			mProgressDialog = new ProgressDialog(mMainActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("连接中...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cleared first, so a later hideProgressDialog finds nothing to dismiss.
					mProgressDialog	=null;
					cancel();
				}});
			mProgressDialog.show();
		}
	}

	/**
	 * 取消等待
	 */
	private void hideProgressDialog() {
		if(mProgressDialog!=null)
		{
			mProgressDialog.dismiss();
			mProgressDialog =null;
		}
	}
	
	/**
	 * 取消订单，并以原有状态返回
	 */
	private void cancel() {
		// An order that already has an ID is kept in the history so polling can still settle it; a
		// purchase without an ID is not recorded.
		if(mCurPayInfo!=null&&!mCurPayInfo.mOrderID.equals(""))
		{				
			synchronized (mOrderList) {
				mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
				save();//save to file
			}
		}
		if(mRequestOrder!=null)
		{
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder =null;
		}
	}
	
	/**
	 * 请求方法出错时提示用户，并且取消订单信息
	 */
	private void onError()
	{
		ShowToast("网络错误，请重试.");
		cancel();
	}	
	
	/**
	 * 请求订单号回调方法
	 */
	private JSONHttpRequestListener mRequestOrderListener =new JSONHttpRequestListener() 
	{
		public void OnJSONRequestDone(JSONHttpRequestStub request) 
		{

			// Replies from an older, cancelled request are ignored.
			if(mRequestOrder==request)
			{
				mRequestOrder =null;
				if(request.mJSONObject!=null&&request.mJSONObject.has("payId"))
				{
					try {
						mCurPayInfo.mOrderID = request.mJSONObject.getString("payId");
					} catch (Exception e) {
						onError();
						return;
					}
					//成功拿到了订单号，
					synchronized (mOrderList) {
						// Saved before paying, so the order survives if the app dies during the
						// SDK payment.
						mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
						save();//save to 本地
					}
					doPay();//此处拿到订单号之后再去pay.
					hideProgressDialog();
				}
				else 
				{
					onError();
				}				
			}
		}

		public void OnJSONRequestError(JSONHttpRequestStub request,	int errorcode) 
		{
			mRequestOrder =null;
			hideProgressDialog();
			onError();
		}

		public void OnJSONRequestCancel(JSONHttpRequestStub request) 
		{
			mRequestOrder =null;
			hideProgressDialog();
		}
	};	
	private JSONHttpRequestListener mGetOrdersStatusListener =new JSONHttpRequestListener() 
	{
		public void OnJSONRequestDone(JSONHttpRequestStub request) 
		{
			
			// The reply is a JSON array of objects with payId and status. Entries missing either
			// field, or whose payId is not in mOrderList, are skipped.
			try {
				if(request.mJSONArray!=null)
				{
					PayInfo payinfo =null;
					String orderid		=null;		
					JSONArray 	jsarray = request.mJSONArray;
					synchronized (mOrderList) {
						for(int i=0;i<jsarray.length();i++)
						{
							JSONObject 	jsobj   = jsarray.getJSONObject(i);
							if(jsobj.has("payId")&&jsobj.has("status"))
							{
								orderid	= jsobj.getString("payId");
								payinfo = mOrderList.get(orderid);
								if(payinfo!=null)//本地没这个订单？服务器多一个订单？出错了，不处理
								{
									payinfo.mServerStatus = jsobj.getInt("status");
									switch(payinfo.mServerStatus)
									{
									// Paid and failed both set mStatus and queue a notification;
									// an mServerStatus of 1 or 2 keeps the order out of further
									// polls.
									case 1://已支付
										payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
										synchronized (mNotifyList) {
											mNotifyList.add(payinfo);
										}
										break;
									case 2://支付失败
										payinfo.mStatus = PayInfo.STATUS_FAILED;
										synchronized (mNotifyList) {
											mNotifyList.add(payinfo);
										}
										break;
									// Unpaid and unknown codes are reset to 0, so the order is
									// queried again on the next run.
									case 3://未支付
										payinfo.mServerStatus = PayInfo.STATUS_FAILED;//当作失败物品处理，可以游戏中取消
										break;
									case 4://已提交
										// Drops the order from memory only; the history file still
										// holds it until the next save().
										mOrderList.remove(orderid);//删除订单.
										break;
									default:
										payinfo.mServerStatus = PayInfo.STATUS_FAILED;//未支付
									}
								}
							}
						}//end of for
					} //end of sync,
				}
			} catch (Exception e) {
				
			}
			//清空RequestStatus列表
			Vector<PayInfo> requestlist = (Vector<PayInfo>)request.mUserData;
			// Runs even when parsing throws, so these IDs can be queried again.
			if(requestlist!=null)
			{
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for(int i=0;i<n;i++)
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
				}
			}
			//下一个
			scheduleNextRequest(mRequestInterval);
		}

		public void OnJSONRequestError(JSONHttpRequestStub request,	int errorcode) 
		{
			// Errors and cancels release the IDs and reschedule just as a reply does, so polling
			// continues every mRequestInterval ms.
			Vector<PayInfo> requestlist = (Vector<PayInfo>)request.mUserData;
			if(requestlist!=null)
			{
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for(int i=0;i<n;i++)
					{
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
			}
			//下一个
			scheduleNextRequest(mRequestInterval);
		}

		public void OnJSONRequestCancel(JSONHttpRequestStub request) 
		{
			Vector<PayInfo> requestlist = (Vector<PayInfo>)request.mUserData;
			if(requestlist!=null)
			{
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for(int i=0;i<n;i++)
				 		mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
				}
			}
			scheduleNextRequest(mRequestInterval);			
		}
	};
	
	/**
	 * Native entry points in libucplatform: the two result callbacks are called only from
	 * update(), and setJavaObject is called once, from the constructor.
	 */
	private native void nativeOnLoginDone(int loginStatus) ;
	private native void nativeOnPurchaseDone(int status,String productId,String orderId,String userData);
	private native void setJavaObject();
}
