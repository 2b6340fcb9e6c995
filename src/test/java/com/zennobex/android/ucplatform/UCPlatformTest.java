/*
 * Tests UCPlatform, reached through the activity that TestApp starts, against the UCGameSDK class,
 * a local PayCenter and a local HttpServer. update clears the captured output, runs one
 * UCPlatform.update and returns what was printed. Each assertion therefore sees only the engine
 * calls delivered by that update, which is where queued SDK results reach the engine. The tests
 * cover login and session, the float button, role data, logout from either side, a purchase that
 * ends unpaid, concurrent requests with a proxy, and exit.
 */
package com.zennobex.android.ucplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;
import com.zennobex.android.jgxcore.TestApp;
import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import paycenter.PayCenter;

@RunWith(RobolectricTestRunner.class)
public class UCPlatformTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String update(UCPlatform uc) {
		TestApp.clear();
		uc.update();
		return TestApp.printed();
	}

	@Test
	public void loginSessionLogoutUserCenterAndRole() throws Exception {
		// The started MainActivity is a UCActivity, which owns the platform.
		UCPlatform uc = ((UCActivity) TestApp.start()).mUCPlatform;
		uc.login();
		idle();
		// Status 1 reports a login, and status 2 a logout coming from the SDK.
		assertEquals("engine: UCPlatform.nativeOnLoginDone(1)\n", update(uc));
		// getSID returns JSON naming the type, app id and the SDK's current session id.
		JSONObject sid = new JSONObject(uc.getSID());
		assertEquals("uc", sid.getString("type"));
		assertEquals("100000", sid.getString("appid"));
		assertEquals(UCGameSDK.defaultSDK().getSid(), sid.getString("sessionid"));
		// logged in already: the status again
		uc.login();
		assertEquals("engine: UCPlatform.nativeOnLoginDone(1)\n", update(uc));
		// UCGameSDK has no getter for this state, so the test reads the private fields directly.
		Field shown = UCGameSDK.class.getDeclaredField("mFloatButtonVisible");
		shown.setAccessible(true);
		// The argument 0 hides the button and 1 shows it. The change is posted to the main thread,
		// so idle must run before the check.
		uc.showFloatButton(0);
		idle();
		assertFalse(shown.getBoolean(UCGameSDK.defaultSDK()));
		uc.showFloatButton(1);
		idle();
		assertTrue(shown.getBoolean(UCGameSDK.defaultSDK()));
		uc.enterUserCenter();
		// Blank level and zone arguments and a null name come out as roleLevel "1", zoneId 1 and
		// zoneName "区服1".
		uc.setInfo("r1", "Hero", "", "", null);
		idle();
		Field f = UCGameSDK.class.getDeclaredField("mExtendData");
		f.setAccessible(true);
		assertEquals("{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"1\",\"zoneId\":1,\"zoneName\":\"区服1\"}",
				f.get(UCGameSDK.defaultSDK()).toString());

		// the game's own logout is not reported back
		uc.logout();
		idle();
		assertTrue(!uc.isLogined() && uc.getSID().isEmpty());
		assertEquals("", update(uc));
		// a logout from the SDK's side is
		uc.login();
		idle();
		update(uc);
		// The SDK posts this notice to the main looper, so idle delivers it and the next update
		// reports status 2.
		UCGameSDK.defaultSDK().logout();
		idle();
		assertFalse(uc.isLogined());
		assertEquals("engine: UCPlatform.nativeOnLoginDone(2)\n", update(uc));
	}

	@Test
	public void purchaseOrdersAtThePayCenterAndEndsUnpaid() throws Exception {
		PayCenter pc = new PayCenter();
		try {
			MainActivity a = TestApp.create();
			// The pay center URL is set before launch so the platform picks it up at start.
			a.mMainApp.setProperty("PAYCENTER_URL", pc.start());
			UCPlatform uc = ((UCActivity) TestApp.launch(a)).mUCPlatform;
			uc.setInfo("r1", "Hero", "3", "2", "S2");
			uc.login();
			uc.payPurchase("gem", "Gems", "6.00", "http://127.0.0.1/cb", "u1", "uc", "ud");
			idle();
			// The latest dialog is the wait dialog shown while the order is placed. Frames run
			// until it closes.
			final Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(TestApp.until(a, new Callable<Boolean>() {
				public Boolean call() {
					return !wait.isShowing();
				}
			}, 10000));
			Map<String, String> order = pc.getOrder("1");
			// The first order has id "1", and its subid is the current session id.
			assertEquals("u1 gem 6.00 uc 100000 " + UCGameSDK.defaultSDK().getSid(), order.get("uid") + " " + order.get("itemid")
					+ " " + order.get("price") + " " + order.get("channel") + " " + order.get("appid") + " " + order.get("subid"));
			// reported once the engine starts the purchases
			assertEquals("engine: UCPlatform.nativeOnLoginDone(1)\n", update(uc));
			uc.startPurchase(1, 2);
			// The purchase is held until startPurchase is called and is reported once. A second
			// update prints nothing.
			assertEquals("engine: UCPlatform.nativeOnPurchaseDone(0, \"gem\", \"1\", \"ud\")\n", update(uc));
			assertEquals("", update(uc));
			uc.finishPurchase("1");
			uc.startPurchase(1, 2);
			// After finishPurchase("1"), starting the purchases again no longer reports it.
			assertEquals("", update(uc));

			// the pay center cannot be reached
			pc.stop();
			uc.payPurchase("gem", "Gems", "6.00", "http://127.0.0.1/cb", "u1", "uc", "ud");
			TestApp.until(a, new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getTextOfLatestToast() != null;
				}
			}, 10000);
			// With the pay center stopped, the platform shows this toast and closes the wait
			// dialog.
			assertEquals("网络错误，请重试.", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			pc.stop();
		}
	}

	@Test
	public void requestsRunTogetherAndWifiLeavesTheMobileProxy() throws Exception {
		// Synchronized, because server threads and request threads add to these lists.
		final List<String> served = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 picks a free port. Each request waits 300 ms and then returns the two bytes "{}".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				served.add(x.getRequestURI().toString());
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {}
				x.sendResponseHeaders(200, 2);
				x.getResponseBody().write("{}".getBytes());
				x.close();
			}
		});
		// A cached pool lets the server answer several requests at once.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		String port = "" + server.getAddress().getPort(), url = "http://127.0.0.1:" + port;
		MainActivity a = TestApp.start();
		final List<Integer> answers = Collections.synchronizedList(new ArrayList<Integer>());
		JSONHttpRequestListener l = new JSONHttpRequestListener() {
			public void OnJSONRequestDone(JSONHttpRequestStub r) {
				answers.add(1);
			}

			public void OnJSONRequestError(JSONHttpRequestStub r, int code) {
				answers.add(code);
			}

			public void OnJSONRequestCancel(JSONHttpRequestStub r) {}
		};
		// two threads, as UCPlatform makes it
		JSONHttpRequest json = new JSONHttpRequest(a, 2);
		try {
			json.request(url + "/a", null, l, null);
			json.request(url + "/b", null, l, null);
			answered(a, answers, 2);
			// on mobile data through the system's proxy, then on wifi without it
			WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
			// With wifi off and the proxy properties pointing at this same server, request c goes
			// through the proxy. The server then sees the full URL. With wifi on and no proxy
			// host, request d arrives as just "/d", and the final check depends on that
			// difference.
			wifi.setWifiEnabled(false);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
			json.request(url + "/c", null, l, null);
			answered(a, answers, 3);
			System.clearProperty("http.proxyHost");
			wifi.setWifiEnabled(true);
			json.request(url + "/d", null, l, null);
			answered(a, answers, 4);
			// Each of the four requests succeeded, and none ended with an error code.
			assertEquals(Arrays.asList(1, 1, 1, 1), answers);
			assertTrue(served.toString(), served.contains(url + "/c") && served.contains("/d"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			json.close();
			server.stop(0);
		}
	}

	/**
	 * Runs frames for up to 10 s without asserting. A shortfall shows up in the final list check.
	 */
	private static void answered(MainActivity a, final List<Integer> answers, final int n) throws Exception {
		TestApp.until(a, new Callable<Boolean>() {
			public Boolean call() {
				return answers.size() >= n;
			}
		}, 10000);
	}

	@Test
	public void exitGameEndsTheProcess() throws Exception {
		UCPlatform uc = ((UCActivity) TestApp.start()).mUCPlatform;
		SecurityManager sm = System.getSecurityManager();
		// Permits everything except exit, which throws, so System.exit becomes a catchable
		// exception. The empty checkPermission also lets the old manager be restored.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			uc.exitGame();
			idle();
			// This is reached only if exitGame returned without exiting.
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(sm);
		}
	}
}
