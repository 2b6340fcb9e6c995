/*
 * Forwards ad requests to a Handler as message codes: 3 initialises, 4 frees, -1 hides, and 2
 * carries an ad type in arg1. showAd sends its position as the code itself, so positions share
 * that value space.
 */
package com.zennobex.android.jgxcore;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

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
		private AdView mAdView = null;
		
		private final int ADTYPE_ADMOB = 1;
		
		public AdHandler () {		
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				initAd();
				break;
			case 4:
				freeAd();
				break;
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
		
		private void initAd() {
			if (mAdType == ADTYPE_ADMOB && mAdView == null)
				mAdView = new AdView(mMainApp.mMainActivity);
		}

		// Position 0 puts the banner at the top of the game frame, 1 at its bottom.
		private void showAD( int pos ) {
			initAd();
			if (mAdView == null)
				return;
			mAdPos = pos;
			mMainApp.mGameFrame.removeView(mAdView);
			mMainApp.mGameFrame.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, mAdPos == 0 ? Gravity.TOP : Gravity.BOTTOM));
			mAdView.setVisibility(View.VISIBLE);
			mShowAd = true;
		}

		private void hideAd() {
			mShowAd = false;
			if (mAdView != null)
				mAdView.setVisibility(View.GONE);
		}

		private void freeAd() {
			hideAd();
			mMainApp.mGameFrame.removeView(mAdView);
			mAdView = null;
		}
	 }
}
