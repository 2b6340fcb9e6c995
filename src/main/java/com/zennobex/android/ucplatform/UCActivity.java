/*
 * Builds a UCPlatform in onCreate from properties on mMainApp, then calls its free on destroy and
 * its exit on finish, each before the parent method runs.
 */
package com.zennobex.android.ucplatform;

import android.os.Bundle;
import android.text.TextUtils;

import com.zennobex.android.jgxcore.SimpleActivity;

public class UCActivity extends SimpleActivity
{
    UCPlatform mUCPlatform = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	boolean ucdebug = false;
    	String sucdebug = mMainApp.getProperty("UC_DEBUG");
    	// Debug mode is on only when UC_DEBUG is exactly "true"; a missing, empty or other value
    	// leaves it false.
    	if(!TextUtils.isEmpty(sucdebug) && sucdebug.equals("true")) {
    		ucdebug = true;
    	}

    	mUCPlatform = new UCPlatform(this,
				mMainApp.getProperty("UC_CPID"),
				mMainApp.getProperty("UC_APPID"),
				ucdebug,
				mMainApp.getProperty("PAYCENTER_URL"));
    }
    
    @Override
    public void onDestroy() {
    	mUCPlatform.free();
    	super.onDestroy();	
    }
    
    @Override
    public void finish() {
    	mUCPlatform.exit();
    	super.finish();
    }
}
