/*
 * Connects the Facebook SDK to native code by polling. Login, logout, dialogs and token extension
 * are posted to mHandler, so those SDK calls run on the looper of the thread that built this
 * object, while each graph request gets its own thread. Outcomes from SDK callbacks and worker
 * threads are parked in mEventQueue, mFinishedRequest or the dialog flag. update drains them and
 * calls the three native methods, so native code hears results only on the thread that calls
 * update. Until initWithAppId runs, the queries return defaults and login queues a not-logged-in
 * event.
 */
package com.zennobex.android.jgxcore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.androidv2.DialogError;
import com.facebook.androidv2.Facebook;
import com.facebook.androidv2.FacebookError;

import java.util.Vector;

public class JNIFaceBook
{
	/**
	 * A login, logout or token event waiting for update. mReason is 1 when login was cancelled and
	 * 0 for errors. No producer shown sets mAccessToken or mExpiresAt, so they reach native code
	 * as "" and 0.
	 */
	private class FaceBookEvent
	{
		public static final int kEventLogin			= 1;
		public static final int kEventNotLogin		= 2;
		public static final int kEventLogout			= 3;
		public static final int kExtendToken			= 4;
		
		public int mEvent			= 0;
		public int mReason		= 0;
		public String mAccessToken	= "";
		public long mExpiresAt	= 0;
	}
	
	/**
	 * A graph request run synchronously on its own thread. mStatus becomes 1 only if the SDK call
	 * returns without throwing; on any exception mJSON stays "" and mStatus 0.
	 */
	private class FaceBookRequest implements Runnable
	{
		public boolean mCancelled		= false;
		public int mId					= 0;
		public String graphPath			= null;
		public Bundle params			= null;
		public String httpMethod		= "GET";
		public int mStatus				= 0;
		public String mJSON				= "";
		
		@Override
        public void run()
        {
			try
            {
				mJSON = JNIFaceBook.this.mFacebook.request(graphPath, params, httpMethod);
                mStatus = 1;
            }
            catch (Exception e) {}
			
			// A request cancelled before this check is never handed to update.
			synchronized (mFinishedRequest)
			{
				if (!mCancelled)
				{
					mFinishedRequest.add(this);
				}
			}
        }
	}
	
	/*	Handler message codes 		*/	
	private final int kLogin					= 1;
	private final int kLogout				= 2;
	private final int kDialog				= 3;
	private final int kExtendAccessToken		= 4;
	private final int kExtendAccessTokenIfNeeded	= 5;
	
	private JNIApp 	mMainApp			= null;
	private Facebook mFacebook			= null;
	private Handler mHandler			= null;
	private Facebook.DialogListener mLoginDialogListener	= null;
	private Facebook.DialogListener mDialogListener		= null;
	
	/**
	 * Request ids start at 1 and only grow, so ids are not reused.
	 */
	private int mRequestCount						= 0;
	/**
	 * mDialogStatus is 1 when the dialog completes and 0 on error or cancel. Only the latest
	 * result survives if two dialogs end before update runs.
	 */
	private volatile boolean mReceiveDialogDone		= false;
	private int mDialogStatus						= 0;
	/**
	 * Requests started and not yet cancelled or drained; cancelRequest searches it by id.
	 */
	private Vector<FaceBookRequest> mRequestList		= new Vector<FaceBookRequest>();
	/**
	 * Filled by request threads and emptied by update, both under its own lock.
	 */
	private Vector<FaceBookRequest> mFinishedRequest	= new Vector<FaceBookRequest>();
	
	private Vector<FaceBookEvent> mEventQueue		= new Vector<FaceBookEvent>();
	
	//====================================================
    //	Constructor 
    //====================================================
	/**
	 * Sets up the login and dialog listeners and the handler that runs
	 * Facebook calls on the thread this object was created on.
	 * 
	 * @param app
	 */
	JNIFaceBook(JNIApp app)
	{
		mMainApp = app;

		// Each login outcome is queued as an event: success as kEventLogin, errors as
		// kEventNotLogin with reason 0, and cancel with reason 1.
		mLoginDialogListener = new Facebook.DialogListener() {
            public void onComplete(Bundle values) {
            	FaceBookEvent event = new FaceBookEvent();			
			
            	event.mEvent	= FaceBookEvent.kEventLogin;			
    			synchronized(mEventQueue)
    			{
    				mEventQueue.add(event);
    			}
            }

            public void onFacebookError(FacebookError error) {
            	FaceBookEvent event = new FaceBookEvent();			
			
            	event.mEvent	= FaceBookEvent.kEventNotLogin;			
            	event.mReason = 0;
    			synchronized(mEventQueue)
    			{
    				mEventQueue.add(event);
    			}
            }

            public void onError(DialogError error) {
            	FaceBookEvent event = new FaceBookEvent();			
			
            	event.mEvent	= FaceBookEvent.kEventNotLogin;			
            	event.mReason = 0;
    			synchronized(mEventQueue)
    			{
    				mEventQueue.add(event);
    			}
            }

            public void onCancel() {
            	FaceBookEvent event = new FaceBookEvent();			
			
            	event.mEvent	= FaceBookEvent.kEventNotLogin;			
            	event.mReason = 1;
    			synchronized(mEventQueue)
    			{
    				mEventQueue.add(event);
    			}
            }
        };
        
        // Records only the outcome of a dialog; update reports it later.
        mDialogListener = new Facebook.DialogListener() {

            public void onComplete(Bundle values) {
            	mDialogStatus 		= 1;
            	mReceiveDialogDone	= true;
            }

            public void onFacebookError(FacebookError e) {
            	mDialogStatus 		= 0;
            	mReceiveDialogDone	= true;
            }
            
            public void onError(DialogError e) {
            	mDialogStatus 		= 0;
            	mReceiveDialogDone	= true;
            }

            public void onCancel() {
            	mDialogStatus 		= 0;
            	mReceiveDialogDone	= true;
            }
        };
        
		// With no looper given, the Handler uses the current thread's looper, so the constructor
		// must run on a thread that has one.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
		        	case kLogin:
		            {
		        		doLogin((String[])msg.obj);
		            }
		        	break;
		        	case kLogout:
		        	{		        		
		        		doLogout();
		        	}
		        	break;
		        	case kDialog:
		        	{
		        		Object[] parameter = (Object[])msg.obj;
		        		
		        		doDialog((String)parameter[0], (Bundle)parameter[1]);
		        	}
		        	break;
		        	case kExtendAccessToken:
		        	{
		        		if (mFacebook != null)
		        		{
			        		// Only success queues a kExtendToken event; errors queue nothing.
			        		mFacebook.extendAccessToken(mMainApp.mMainActivity, new Facebook.ServiceListener() {

			                    public void onComplete(Bundle values)
			                    {
			                    	FaceBookEvent event = new FaceBookEvent();
			                    	event.mEvent = FaceBookEvent.kExtendToken;
			                    	synchronized(mEventQueue)
			            			{
			            				mEventQueue.add(event);
			            			}
			                    }

			                    public void onFacebookError(FacebookError e)
			                    {
			                    }

			                    public void onError(Error e)
			                    {
			                    }
			                });
		        		}
		        	}
		        	break;
		        	case kExtendAccessTokenIfNeeded:
		        	{
		        		if (mFacebook != null)
		        		{
		        			mFacebook.extendAccessTokenIfNeeded(mMainApp.mMainActivity, new Facebook.ServiceListener() {

			                    public void onComplete(Bundle values)
			                    {
			                    	FaceBookEvent event = new FaceBookEvent();
			                    	event.mEvent = FaceBookEvent.kExtendToken;
			                    	synchronized(mEventQueue)
			            			{
			            				mEventQueue.add(event);
			            			}
			                    }

			                    public void onFacebookError(FacebookError e)
			                    {
			                    }

			                    public void onError(Error e)
			                    {
			                    }
			                });
		        		}
		        	}
		        	default:
		        	break;
	        	}
			}
		};
	}
	
	/**
	 * Passes an activity result to the SDK so a pending authorize call can finish and reach
	 * mLoginDialogListener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mFacebook != null)
		{
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}		
	}
	
	public void initWithAppId(String appId)
	{
		// Every other method checks this object for null before using the SDK.
		mFacebook = new Facebook(appId);
	}
	
	/**
	 * Starts the Facebook login on the handler thread.
	 * 
	 * @param permissions permissions to request, or null for the default ones
	 */
	public void login(String[] permissions)
	{
		Message msg = new Message();
        msg.what = kLogin;
        msg.obj = permissions;
        mHandler.sendMessage(msg);
	}

	/**
	* Logs out in the background and queues a logout event.
	*/
	public void logout()
	{
		mHandler.sendEmptyMessage(kLogout);
	}
	
	/**
	 * Returns the new id at once; the response reaches native code later through
	 * nativeOnFaceBookRequestDone during update. For example, the first call returns 1 and the
	 * second returns 2.
	 */
	public int requestWithGraphPath(String graphPath, Bundle params, String httpMethod)
	{
		FaceBookRequest r = new FaceBookRequest();
		r.graphPath	= graphPath;
		r.params = params;
		r.httpMethod = httpMethod;
		r.mId = ++mRequestCount;
		this.mRequestList.add(r);
		
		Thread thread = new Thread(r);
		thread.start();

		return r.mId;
	}
	
	/**
	 * Unknown ids are ignored. A request that has already finished but is not yet drained is still
	 * suppressed, because update checks mCancelled.
	 */
	public void cancelRequest(int requestId)
	{
		for (int i = 0; i < this.mRequestList.size(); ++i)
		{
			FaceBookRequest r = mRequestList.elementAt(i);
			if (requestId == r.mId)
			{
				r.mCancelled = true;
				mRequestList.removeElementAt(i);
				break;
			}
		}
	}
	
	/**
	 * action and params travel as a two-element array that the kDialog case unpacks.
	 */
	public void dialog(String action, Bundle params)
	{
		Message msg = new Message();
        msg.what = kDialog;
        msg.obj = new Object[] {action, params};
        mHandler.sendMessage(msg);
	}
	
	/**
	* Runs extendAccessToken on the handler thread.
	*/
	public void extendAccessToken()
	{
		this.mHandler.sendEmptyMessage(kExtendAccessToken);
	}
	
	/**
	* Runs extendAccessTokenIfNeeded on the handler thread.
	*/
	public void extendAccessTokenIfNeeded()
	{
		this.mHandler.sendEmptyMessage(kExtendAccessTokenIfNeeded);
	}
	
	/**
	 * Returns false while no SDK object exists.
	 */
	public boolean shouldExtendAccessToken()
	{
		return mFacebook != null ? mFacebook.shouldExtendAccessToken() : false;
	}

	public boolean isSessionValid()
	{
		return mFacebook != null ? mFacebook.isSessionValid() : false;
	}

	public String getAccessToken()
	{
		return mFacebook != null ? mFacebook.getAccessToken() : "";
	}

	public long getExpirationDate()
	{
		return mFacebook != null ? mFacebook.getAccessExpires() : 0;
	}
	
	/**
	 * Drains in a fixed order: login and token events, then finished requests, then the dialog
	 * result. Each queue's lock is held while its native callbacks run.
	 */
	public void update()
	{
		int i;
		
		synchronized(mEventQueue)
		{
			for (i = 0; i < mEventQueue.size(); ++i)
			{
				FaceBookEvent e = mEventQueue.elementAt(i);
				nativeOnFaceBookEvent(e.mEvent, e.mReason, e.mAccessToken, e.mExpiresAt);
			}
			
			mEventQueue.clear();
		}
		
		synchronized(mFinishedRequest)
		{
			for (i = 0; i < mFinishedRequest.size(); ++i)
			{
				FaceBookRequest r = mFinishedRequest.elementAt(i);
			
				if (!r.mCancelled)
				{
					nativeOnFaceBookRequestDone(r.mId, r.mStatus, r.mJSON);
				}
				
				// Drained requests are dropped from mRequestList, including cancelled ones.
				mRequestList.remove(r);
			}
		
			mFinishedRequest.clear();
		}
		
		if (mReceiveDialogDone)
		{
			// The flag is cleared before the native call, so a dialog ending during it is reported
			// on the next update.
			mReceiveDialogDone = false;
			nativeOnFaceBookDialogDone(mDialogStatus);
		}
	}
	
	//Helper function
	private void doLogin(final String[] permissions)
	{
		if (mFacebook != null)
		{
			if (permissions == null)
			{
				mFacebook.authorize(mMainApp.mMainActivity, mLoginDialogListener);
			}
			else
			{				
				mFacebook.authorize(mMainApp.mMainActivity, permissions, mLoginDialogListener);
			}
		}
		else
		{
			FaceBookEvent event = new FaceBookEvent();
			event.mEvent	= FaceBookEvent.kEventNotLogin;
			event.mReason 	= 0;
			
			synchronized(mEventQueue)
			{
				mEventQueue.add(event);
			}
		}
	}
	
    private void doLogout()
    {
		if (mFacebook != null)
		{
			// The SDK logout runs off the handler thread. kEventLogout is queued even if it
			// throws; with no SDK object, nothing is queued.
			Thread thread = new Thread(new Runnable() {
				public void run()
				{
					try 
					{
						mFacebook.logout(mMainApp.mMainActivity);
					}
					catch (Exception e) {}
					
					FaceBookEvent event = new FaceBookEvent();						
					event.mEvent = FaceBookEvent.kEventLogout;
			
					synchronized(mEventQueue)
					{
						mEventQueue.add(event);
					}
				}
			});
			
			thread.start();
        }
    }
    
    private void doDialog(String action, Bundle params)
    {
    	mFacebook.dialog(mMainApp.mMainActivity, action, params, mDialogListener);
    }
    
	/**
	 * Called only from update.
	 */
	private native void nativeOnFaceBookEvent(int event, int reason, String accessToken, long expiresAt);
	private native void nativeOnFaceBookRequestDone(int requestId, int status, String response);
	private native void nativeOnFaceBookDialogDone(int status);
}
