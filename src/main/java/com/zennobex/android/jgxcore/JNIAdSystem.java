/*
 * Forwards ad requests to a Handler as message codes: 3 initialises, 4 frees, -1 hides, and 2
 * carries an ad type in arg1. showAd sends its position as the code itself, so positions share
 * that value space.
 */
package com.zennobex.android.jgxcore;

import android.os.Handler;
import android.os.Message;

public class JNIAdSystem {
	private JNIApp mMainApp = null;
    private AdHandler mAdHandler = null;
    
	public JNIAdSystem( JNIApp app ){
	  	mMainApp = app; 
    	// The Handler binds to the Looper of the constructing thread, so construction needs a
    	// thread that has one, such as the main thread.
    	mAdHandler = new AdHandler();
    }
    
	public void initAd()
	{
		mAdHandler.sendEmptyMessage(3);
	}
	
	public void freeAd()
	{
		mAdHandler.sendEmptyMessage(4);
	}
	
	public void showAd(int pos)
	{
		mAdHandler.sendEmptyMessage(pos);
	}
	
	public void hideAd()
	{
		mAdHandler.sendEmptyMessage(-1);
	}
	
	public void setAdType( int type )
	{
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = type;
		mAdHandler.sendMessage( msg );
	}
	
	public class AdHandler extends Handler {
		private boolean mShowAd = false;
		private int mAdType = 0;
		private int mAdPos = 0;
		
		private final int ADTYPE_ADMOB = 1;
		
		public AdHandler () {		
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
			case 4:
			case -1:
				hideAd();
				break;
			case 2:
				setType(msg.arg1);
				break;
			default:
				showAD(msg.what);
				break;
			}
 		}
		
		private void setType( int atype ){
			mAdType = atype;
		}
		
		private void showAD( int pos ) {
			mAdPos = pos;
			mShowAd = true;
		}

		private void hideAd() {
			mShowAd = false;
		}
	 }
}
