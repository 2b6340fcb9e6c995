/*
 * Tests the market billing bridge against a service bound through Robolectric: a refusing market,
 * no market at all, and a paying fake market whose purchase is verified by a local PayCenter
 * server and then confirmed. gpStartPurchase takes the verification URL and must come before
 * gpPayPurchase. The engine sees results as logged native calls.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;
import com.zennobex.android.qyqz.uc.MainActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paycenter.PayCenter;

@RunWith(RobolectricTestRunner.class)
public class GPPurchaseTest {

	/**
	 * Makes Robolectric answer a bind to the billing action, aimed at the vending package, with
	 * the given binder; without this call no service is found.
	 */
	static void market(IBinder binder) {
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "MarketBillingService"), binder);
	}

	@Test
	public void marketRefusesThePurchase() throws Exception {
		// Registered before TestApp.start so any binding the app makes resolves to this binder.
		market(new MarketBillingService().onBind(null));
		MainActivity a = TestApp.start();
		a.mMainApp.gpStartPurchase("http://127.0.0.1:9/verify");
		// Two frames let the binding complete before the purchase is asked for.
		TestApp.frames(a, 2);
		a.mMainApp.gpPayPurchase("gem", "inapp", "o1", "u1");
		assertTrue(TestApp.seen(a, "engine: GPPurchase.nativeOnRequestPurchaseResponse(\"gem\", 1)"));
		assertFalse(TestApp.printed().contains("nativeOnPurchaseStateChange"));
		TestApp.stop(a);
	}

	@Test
	public void withoutMarketPurchasesAreRefused() throws Exception {
		// No binder is registered here, so the bind finds no market.
		MainActivity a = TestApp.start();
		// asked before the binding ends: service unavailable; later: billing unavailable
		a.mMainApp.gpStartPurchase("http://127.0.0.1:9/verify");
		a.mMainApp.gpPayPurchase("gem", "inapp", "o1", "u1");
		assertTrue(TestApp.seen(a, "engine: GPPurchase.nativeOnRequestPurchaseResponse(\"gem\", 2)"));
		a.mMainApp.gpPayPurchase("gem", "inapp", "o2", "u2");
		assertTrue(TestApp.seen(a, "engine: GPPurchase.nativeOnRequestPurchaseResponse(\"gem\", 3)"));
		TestApp.stop(a);
	}

	@Test
	public void paidPurchaseIsVerifiedDeliveredAndConfirmed() throws Exception {
		final PaidMarket m = new PaidMarket();
		market(m);
		final PayCenter pc = new PayCenter();
		try {
			MainActivity a = TestApp.start();
			a.mMainApp.gpStartPurchase(pc.start());
			TestApp.frames(a, 2);
			a.mMainApp.gpPayPurchase("gem", "inapp", "o1", "u1");
			// The state change carries the product, the fake market's order id GPA.1 and the user
			// data given to gpPayPurchase.
			assertTrue(TestApp.seen(a, "engine: GPPurchase.nativeOnPurchaseStateChange(0, \"gem\", \"GPA.1\", \"u1\")"));
			assertTrue(TestApp.printed().contains("engine: GPPurchase.nativeOnRequestPurchaseResponse(\"gem\", 0)"));
			// The market's purchase intent was launched through the activity.
			assertNotNull(shadowOf(a).getLastIntentSenderRequest());
			// The order id passed to gpPayPurchase appears in the data the fake market signed.
			assertTrue(m.mSignedData.contains("\\\"orderid\\\":\\\"o1\\\""));
			// Verification is posted in the background, so the test polls up to 5000 ms for the
			// PayCenter to record it.
			assertTrue(TestApp.until(a, new Callable<Boolean>() {
				public Boolean call() {
					return pc.getVerification() != null;
				}
			}, 5000));
			Map<String, String> v = pc.getVerification();
			assertEquals(m.mSignedData, v.get("signedData"));
			assertEquals("sig", v.get("signature"));
			// The app id sent for verification is the package name.
			assertEquals("com.zennobex.android.qyqz.uc", v.get("appId"));
			// Finishing the order by its market id makes the app confirm it with the fake market
			// within one frame; the fake records the id it was confirmed with.
			a.mMainApp.gpFinishPurchase("GPA.1");
			TestApp.frames(a, 1);
			assertEquals("n1", m.mConfirmed);
			TestApp.stop(a);
		} finally {
			// Stops the PayCenter server even when an assertion fails.
			pc.stop();
		}
	}
}
