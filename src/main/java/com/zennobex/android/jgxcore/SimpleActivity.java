/*
 * Loads the native "jgxcore" library when the class is first used, then runs a full-screen
 * activity with no title bar. The activity forwards its lifecycle, key and dialog callbacks to a
 * JNIApp instance.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

public class SimpleActivity extends Activity {

	static {
		System.loadLibrary("jgxcore");
	}
	
	public JNIApp mMainApp = new JNIApp();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before any content view is set, so it runs before
		// the JNIApp call.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		mMainApp.onCreate( this );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {	
		super.onActivityResult( requestCode, resultCode, data );
		mMainApp.onActivityResult( requestCode, resultCode, data );
	}
	
	@Override
	protected void onResume() {
		// JNIApp is told about resume, pause and destroy before the Activity's own handling runs.
		mMainApp.onResume();
		super.onResume();
	}
	@Override
	protected void onPause() {
		mMainApp.onPause();
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mMainApp.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onDestroy() {
		mMainApp.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// The JNIApp result is returned without calling super, so the Activity's default key
		// handling does not run.
		return mMainApp.onKeyDown( keyCode, event );
	}
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		return mMainApp.onKeyUp( keyCode, event );
	}
	
	@Override
	public boolean onKeyLongPress( int keyCode, KeyEvent event ) {
		return mMainApp.onKeyLongPress( keyCode, event );
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Returning false means the options menu is never shown.
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) {
		return mMainApp.onCreateDialog( id );
	}
	
	@Override
	protected void	onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		mMainApp.onPrepareDialog( id, dialog );
	}
}
