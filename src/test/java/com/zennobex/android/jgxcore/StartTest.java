/*
 * Checks two things about startup. First, the activity sends its properties and nativeInit(800,
 * 480, 2) to the engine, prepares the cache files, and reports a pause on stop. Second, key, touch
 * and accelerometer input is held back until the next frame, and frames are spaced by the update
 * speed. Engine calls are read as printed lines captured by TestApp.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startPreparesFilesAndInitializesTheEngine() throws Exception {
		MainActivity a = TestApp.start();
		String p = TestApp.printed();
		assertTrue(p, p.contains("engine: JNIApp.nativeAddProperty(\"Identifier\", \"com.zennobex.android.qyqz.uc\")"));
		assertTrue(p, p.contains("engine: JNIApp.nativeAddProperty(\"AppVersion\", \"1.0\")"));
		assertTrue(p, p.contains("engine: JNIApp.nativeAddProperty(\"GameServer\", \"http://127.0.0.1:8080/game\")"));
		assertTrue(p, p.contains("engine: JNIApp.nativeInit(800, 480, 2)") && p.contains("engine: JNIApp.nativeOnResume()"));
		File cache = a.mMainApp.mFileLoader.mCacheDir;
		// The start file is extracted into slot 00 of the cache.
		assertEquals("cached at start\n", new String(Files.readAllBytes(new File(cache, "00/start.txt").toPath()), "UTF-8"));
		assertTrue(new File(cache, "v1.dat").exists());
		assertTrue(new File(cache, "cookie_" + SHACode.getCode("game") + ".ck").exists());
		assertTrue(a.mMainApp.mFileLoader.mTempDir.isDirectory());
		assertTrue(a.mMainApp.mBackGround == null && !a.mMainApp.mDialog.mShowDialog);

		TestApp.clear();
		TestApp.stop(a);
		assertTrue(TestApp.seen(a, "engine: JNIApp.nativeOnPause()"));

		// the mark keeps a later start from extracting again
		new File(cache, "00/start.txt").delete();
		// With the start file deleted, a second start does not restore it. Something kept from the
		// first start marks the extraction as done.
		TestApp.stop(TestApp.start());
		assertFalse(new File(cache, "00/start.txt").exists());
	}

	@Test
	public void inputReachesTheEngineOnTheNextUpdate() throws Exception {
		// The activity is only created here, so the accelerometer can be added before launch sets
		// the app up.
		MainActivity a = TestApp.create();
		ShadowSensorManager sensors = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(sensor);
		TestApp.launch(a);
		a.mMainApp.startAcc();
		TestApp.clear();
		a.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		long t = SystemClock.uptimeMillis();
		a.mMainApp.mGLView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 12, 34, 0));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {9.8f, 0, 0}).build());
		// Nothing reaches the engine yet, because input is queued until a frame runs.
		assertEquals("", TestApp.printed());

		TestApp.frames(a, 1);
		String p = TestApp.printed();
		// DPAD_UP arrives as nativeKeyEvent(0, -1).
		assertTrue(p, p.contains("engine: JNIApp.nativeKeyEvent(0, -1)"));
		// A press at (12, 34) arrives with type 16, and the cancel below arrives with type 17 at
		// the same point.
		assertTrue(p, p.contains("engine: JNIApp.nativePenEvent(0, 16, 12, 34, 1)"));
		// a gesture the system cancels lifts its pointer
		a.mMainApp.mGLView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 12, 34, 0));
		TestApp.frames(a, 1);
		assertTrue(TestApp.printed(), TestApp.printed().contains("engine: JNIApp.nativePenEvent(0, 17, 12, 34, 1)"));
		// This output was captured in the first frame. A reading of 9.8 prints as 0.98, a tenth of
		// the value to two places.
		assertTrue(p, p.contains("engine: JNIApp.nativeAccEvent(0.98, 0.00, "));

		// a frame takes at least the update speed
		a.mMainApp.setUpdateSpeed(60);
		long start = System.currentTimeMillis();
		TestApp.frames(a, 4);
		assertTrue(System.currentTimeMillis() - start >= 180);
	}
}
