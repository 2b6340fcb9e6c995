/*
 * Tests the KZ purchase flow against a local PayCenter. An order opens a payment WebView in the
 * game frame, and Back asks before closing it. Results reach the engine and stay in kzhistory.dat
 * until finished. launch sets PAYCENTER_URL between creating and launching the activity so the app
 * starts with that server.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import paycenter.PayCenter;

@RunWith(RobolectricTestRunner.class)
public class KZPurchaseTest {

	static MainActivity launch(String url) throws Exception {
		MainActivity a = TestApp.create();
		a.mMainApp.setProperty("PAYCENTER_URL", url);
		return TestApp.launch(a);
	}

	static String saved(MainActivity a) throws Exception {
		return new String(Files.readAllBytes(new File(a.getFilesDir(), "kzhistory.dat").toPath()), "UTF-8");
	}

	static boolean key(MainActivity a, int code) {
		// Uses & rather than && so the key-up is always sent; true only when both events are
		// handled.
		return a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)) & a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Finds the payment page among the game frame's children, or null when none is shown.
	 */
	static WebView page(JNIApp app) {
		for (int i = 0; i < app.mGameFrame.getChildCount(); i++)
			if (app.mGameFrame.getChildAt(i) instanceof WebView)
				return (WebView) app.mGameFrame.getChildAt(i);
		return null;
	}

	static void answer(int button) {
		// Idles the main looper so the click's handler runs before the test looks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void orderIsShownCheckedAndFinished() throws Exception {
		PayCenter pc = new PayCenter();
		String url = pc.start();
		try {
			final MainActivity a = launch(url);
			final JNIApp app = a.mMainApp;
			app.KZStartPurchase(1, 2);
			app.KZPayPurchase("g1", "a1", "s1", "acc", "r1", "6.00", "gems", "http://127.0.0.1/cb", "kz", "u1", "card");
			// The order is placed in the background, so the test polls up to 5000 ms for the page.
			assertTrue(TestApp.until(a, new Callable<Boolean>() {
				public Boolean call() {
					return page(app) != null;
				}
			}, 5000));
			// The PayCenter holds order 1 with the price and user data passed in, and the user
			// data is saved to the history file already.
			assertEquals("6.00", pc.getOrder("1").get("payprice"));
			assertEquals("u1", pc.getOrder("1").get("userdata"));
			assertTrue(saved(a).contains("u1"));
			WebView page = page(app);
			assertEquals(url + "/page?payId=1", shadowOf(page).getLastLoadedUrl());

			// the page takes the keys; Back asks before it closes the page
			TestApp.clear();
			assertTrue(key(a, KeyEvent.KEYCODE_DPAD_UP));
			assertTrue(key(a, KeyEvent.KEYCODE_BACK));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您确定要取消购买吗？", shadowOf(d).getMessage());
			assertEquals("取消", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			answer(DialogInterface.BUTTON_NEGATIVE);
			// The negative button keeps the same page; the positive one below removes it.
			assertEquals(page, page(app));
			key(a, KeyEvent.KEYCODE_BACK);
			answer(DialogInterface.BUTTON_POSITIVE);
			assertEquals(null, page(app));
			// The log was cleared before the keys, so no key reached the engine during the whole
			// exchange.
			assertFalse(TestApp.printed().contains("nativeKeyEvent"));

			// asked twice, unpaid both times: the order has failed
			assertTrue(TestApp.seen(a, "engine: KZPurchase.nativeOnPurchaseDone(0, \"1\", \"u1\")"));
			// an undelivered result comes again at the next start; a finished order is dropped
			TestApp.clear();
			app.KZStopPurchase();
			app.KZStartPurchase(1, 2);
			assertTrue(TestApp.seen(a, "engine: KZPurchase.nativeOnPurchaseDone(0, \"1\", \"u1\")"));
			// Finishing order 1 removes its user data from the history, and three frames after the
			// next start the log holds no KZPurchase call.
			app.KZFinishPurchase("1");
			assertFalse(saved(a).contains("u1"));
			TestApp.clear();
			app.KZStartPurchase(1, 2);
			TestApp.frames(a, 3);
			assertFalse(TestApp.printed().contains("KZPurchase"));

			// the result of an order closes its page
			app.KZPayPurchase("g1", "a1", "s1", "acc", "r1", "6.00", "gems", "http://127.0.0.1/cb", "kz", "u3", "card");
			assertTrue(TestApp.seen(a, "engine: KZPurchase.nativeOnPurchaseDone(0, \"2\", \"u3\")"));
			// The next order gets id 2, and its result closes its page.
			assertEquals(null, page(app));
			TestApp.stop(a);
		} finally {
			pc.stop();
		}
	}

	@Test
	public void unreachablePayCenterMakesNoOrder() throws Exception {
		PayCenter pc = new PayCenter();
		String url = pc.start();
		// Stopping the server at once leaves a URL that nothing answers.
		pc.stop();
		final MainActivity a = launch(url);
		a.mMainApp.KZPayPurchase("g1", "a1", "s1", "acc", "r1", "6.00", "gems", "", "kz", "u2", "card");
		// The failure shows a toast within 5000 ms, with no page and no history file.
		assertTrue(TestApp.until(a, new Callable<Boolean>() {
			public Boolean call() {
				return "网络错误，请重试".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 5000));
		assertEquals(null, page(a.mMainApp));
		assertFalse(new File(a.getFilesDir(), "kzhistory.dat").exists());
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		// With no page shown, keys reach the engine again.
		assertTrue(TestApp.seen(a, "nativeKeyEvent("));
		TestApp.stop(a);
	}
}
