/*
 * Robolectric tests of device services that JNIApp exposes, and of how orientation changes and
 * exit reach the native engine. They cover the battery level from broadcasts, the network type
 * from the wifi state, the wake lock tied to window focus, opening a URL, sending an SMS, and
 * placing, moving, hiding and removing the ad banner. Each test starts the app through TestApp and
 * reads engine calls from its printed log.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zennobex.android.qyqz.uc.MainActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * Runs everything queued on the main looper, so posted UI work and broadcast receivers finish
	 * before the asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void battery(MainActivity a, int level, int scale) {
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
		idle();
	}

	@Test
	public void batteryNetworkAndWakeLock() throws Exception {
		MainActivity a = TestApp.start();
		JNIApp app = a.mMainApp;
		battery(a, 30, 100);
		assertEquals(0.3f, app.getBatteryLevel(), 0.001f);
		// A broadcast with scale 0 leaves the level unchanged, still 0.3 from the earlier 30 of
		// 100.
		battery(a, 10, 0);
		assertEquals(0.3f, app.getBatteryLevel(), 0.001f);

		WifiManager wm = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		assertEquals(2, app.getNetworkType());
		wm.setWifiEnabled(false);
		assertEquals(1, app.getNetworkType());

		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		a.onWindowFocusChanged(false);
		assertFalse(lock.isHeld());
		a.onWindowFocusChanged(true);
		// Regaining focus takes a new wake lock rather than reacquiring the released one.
		assertNotSame(lock, ShadowPowerManager.getLatestWakeLock());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void shellExecSmsAndAds() throws Exception {
		MainActivity a = TestApp.start();
		JNIApp app = a.mMainApp;
		app.shellExec("http://127.0.0.1/help");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/help"), i.getData());

		assertEquals(0, app.sendSMS("10086", "hi"));
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("hi", sms.getText());

		// Ad type 7 puts no banner in the game frame, while type 1 does.
		app.setAdType(7);
		app.initAd();
		app.showAd(0);
		idle();
		assertNull(banner(app));
		app.setAdType(1);
		// showAd(0) places the banner at the top and showAd(1) at the bottom.
		app.showAd(0);
		idle();
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner(app).getLayoutParams()).gravity);
		assertEquals("AD", ((TextView) banner(app)).getText().toString());
		app.showAd(1);
		idle();
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner(app).getLayoutParams()).gravity);
		app.hideAd();
		idle();
		assertEquals(View.GONE, banner(app).getVisibility());
		// freeAd removes the banner even right after a show, once the queued work has run.
		app.showAd(0);
		app.freeAd();
		idle();
		assertNull(banner(app));
	}

	/**
	 * Returns the first AdView among the game frame's direct children, or null if there is none.
	 */
	private static View banner(JNIApp app) {
		for (int i = 0; i < app.mGameFrame.getChildCount(); i++)
			if (app.mGameFrame.getChildAt(i) instanceof AdView)
				return app.mGameFrame.getChildAt(i);
		return null;
	}

	@Test
	public void orientationReinitializesTheEngineAndExitEndsTheActivity() throws Exception {
		final MainActivity a = TestApp.start();
		JNIApp app = a.mMainApp;
		TestApp.clear();
		// Switching to orientation 2 and rendering two frames at 800x480 must leave the engine
		// alive.
		app.setOrientation(2);
		idle();
		app.mGLView.mRenderer.onSurfaceChanged(null, 800, 480);
		TestApp.frames(a, 2);
		assertFalse(TestApp.printed().contains("nativeFree"));

		app.setOrientation(1);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
		// After the switch to portrait, a 480x800 surface reinitialises the engine, and nativeFree
		// must be logged before nativeInit.
		app.mGLView.mRenderer.onSurfaceChanged(null, 480, 800);
		assertTrue(TestApp.seen(a, "engine: JNIApp.nativeInit(480, 800, 1)"));
		String p = TestApp.printed();
		int free = p.indexOf("engine: JNIApp.nativeFree()");
		assertTrue(p, free >= 0 && free < p.indexOf("nativeInit"));

		// exitApp does not finish at once; the next rendered frame finishes the activity and frees
		// the engine.
		app.exitApp();
		assertFalse(a.isFinishing());
		TestApp.clear();
		TestApp.frames(a, 1);
		assertTrue(a.isFinishing());
		assertTrue(TestApp.printed().contains("engine: JNIApp.nativeFree()"));
	}
}
