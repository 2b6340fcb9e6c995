package com.zennobex.android.jgxcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the system and the GL thread for the app: starts MainActivity, drives its renderer and
 * keeps what the engine stand-in prints.
 */
public final class TestApp {
	private static final ByteArrayOutputStream sPrinted = new ByteArrayOutputStream();
	private static final HashMap<MainActivity, ActivityController<MainActivity>> sControllers =
			new HashMap<MainActivity, ActivityController<MainActivity>>();

	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				synchronized (sPrinted) {
					sPrinted.write(b);
				}
				out.write(b);
			}
		}, true));
	}

	public static MainActivity start() throws Exception {
		return launch(create());
	}

	/** The activity before onCreate, with the manifest's orientation requested as the system does. */
	public static MainActivity create() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity a = controller.get();
		ActivityInfo info = a.getPackageManager().getActivityInfo(a.getComponentName(), 0);
		a.setRequestedOrientation(info.screenOrientation);
		sControllers.put(a, controller);
		return a;
	}

	/** Creates, starts, resumes and focuses the activity, then runs the GL surface until the engine is initialized. */
	public static MainActivity launch(MainActivity a) throws Exception {
		clear();
		sControllers.get(a).create().start().postCreate(null).resume().visible().windowFocusChanged(true);
		a.mMainApp.mGLView.mRenderer.onSurfaceCreated(null, null);
		a.mMainApp.mGLView.mRenderer.onSurfaceChanged(null, 800, 480);
		if (!seen(a, "engine: JNIApp.nativeInit("))
			throw new AssertionError("the engine was not initialized");
		return a;
	}

	public static void frames(MainActivity a, int n) {
		for (int i = 0; i < n; i++) {
			a.mMainApp.mGLView.mRenderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static boolean until(MainActivity a, Callable<Boolean> done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			frames(a, 1);
			Thread.sleep(5);
		}
		return true;
	}

	/** Runs frames until the engine stand-in has printed line, for ten seconds at most. */
	public static boolean seen(MainActivity a, final String line) throws Exception {
		return until(a, new Callable<Boolean>() {
			public Boolean call() {
				return printed().contains(line);
			}
		}, 10000);
	}

	public static String printed() {
		synchronized (sPrinted) {
			return sPrinted.toString();
		}
	}

	public static void clear() {
		synchronized (sPrinted) {
			sPrinted.reset();
		}
	}

	/** Pauses the activity and lets the GL thread run the queued pause before it stops and destroys it. */
	public static void stop(MainActivity a) throws InterruptedException {
		ActivityController<MainActivity> controller = sControllers.remove(a).pause();
		final CountDownLatch paused = new CountDownLatch(1);
		a.mMainApp.mGLView.queueEvent(new Runnable() {
			public void run() {
				paused.countDown();
			}
		});
		paused.await(10, TimeUnit.SECONDS);
		controller.stop().destroy();
	}
}
