/*
 * Runs the HTTP hub against a local server to check priority order, gzip, status codes,
 * cancellation on reset, connection errors, a proxy and the If-Modified-Since header. The server
 * logs each path with its X-Online-Host header. The tests read the engine's callbacks as logged
 * nativeHttpStub calls.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHubTest {
	/**
	 * Filled by server threads and read by the test, so it is synchronized.
	 */
	private final List<String> mServed = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Blocks /hold requests until a test counts it down, keeping the hub busy while others queue.
	 */
	private final CountDownLatch mHold = new CountDownLatch(1);
	private HttpServer mServer;
	private String mURL;
	private MainActivity mA;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				String p = x.getRequestURI().getPath();
				mServed.add(p + " " + x.getRequestHeaders().getFirst("X-Online-Host"));
				if (p.equals("/ims"))
					mServed.add(x.getRequestHeaders().getFirst("If-Modified-Since"));
				try {
					// Waits at most 10 seconds so a test that never releases it cannot hang the
					// server.
					if (p.equals("/hold"))
						mHold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {}
				byte[] b = "hello".getBytes();
				if (p.equals("/gz")) {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					GZIPOutputStream z = new GZIPOutputStream(bo);
					z.write(b);
					z.close();
					b = bo.toByteArray();
					x.getResponseHeaders().set("Content-Encoding", "gzip");
				}
				if (p.equals("/wap"))
					x.getResponseHeaders().set("Content-Type", "text/vnd.wap.wmlc");
				x.sendResponseHeaders(p.equals("/none") ? 404 : 200, b.length);
				x.getResponseBody().write(b);
				x.close();
			}
		});
		// A thread pool, so a held request does not stop the server answering others.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		mURL = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mA = TestApp.start();
	}

	@After
	public void tearDown() {
		// Releases any handler still held before the server stops.
		mHold.countDown();
		mServer.stop(0);
	}

	private void waitFor(final String s) throws Exception {
		// Fails with the whole printed log when the awaited callback is never seen.
		assertTrue(TestApp.printed(), TestApp.seen(mA, "engine: JNIHttpHub.nativeHttpStub" + s));
	}

	/**
	 * Waits until the held request has reached the server, so requests made after it queue behind
	 * it.
	 */
	private void held() throws Exception {
		TestApp.until(mA, new Callable<Boolean>() {
			public Boolean call() {
				return mServed.contains("/hold null");
			}
		}, 10000);
	}

	@Test
	public void higherPriorityFirstGzipAndStatus() throws Exception {
		JNIApp app = mA.mMainApp;
		app.httpRequest(mURL + "/hold", 1, 0, 0, 0);
		held();
		JNIHttpStub low = (JNIHttpStub) app.httpRequest(mURL + "/none", 2, 1, 0, 0);
		// Both queue while /hold runs; /gz, given 5 as its third argument, must run before /none
		// with 1, though asked for later.
		JNIHttpStub high = (JNIHttpStub) app.httpRequest(mURL + "/gz", 3, 5, 0, 0);
		mHold.countDown();
		waitFor("Done(2)");
		assertEquals(Arrays.asList("/hold null", "/gz null", "/none null"), mServed);
		assertArrayEquals("hello".getBytes(), high.getRespondContent());
		// A 404 is reported with its status and no content.
		assertEquals(404, low.getStatusCode());
		assertNull(low.getRespondContent());
		String p = TestApp.printed();
		// Open and Done of each request never overlap another's, so the hub runs one request at a
		// time.
		assertTrue(p, p.indexOf("Open(1)") < p.indexOf("Done(1)") && p.indexOf("Done(1)") < p.indexOf("Open(3)")
				&& p.indexOf("Open(3)") < p.indexOf("Done(3)") && p.indexOf("Done(3)") < p.indexOf("Open(2)"));
	}

	@Test
	public void resetCancelsErrorsAndProxy() throws Exception {
		JNIApp app = mA.mMainApp;
		app.httpRequest(mURL + "/hold", 6, 0, 0, 0);
		held();
		app.httpRequest(mURL + "/queued", 7, 0, 0, 0);
		// Reset cancels both the running and the queued request, reporting each to the engine.
		app.mHttpHub.Reset();
		String p = TestApp.printed();
		assertTrue(p, p.contains("engine: JNIHttpHub.nativeHttpStubCancel(7)") && p.contains("nativeHttpStubCancel(6)"));
		mHold.countDown();
		// Frames, a pause and more frames give any late callback for the cancelled requests time
		// to show.
		TestApp.frames(mA, 20);
		Thread.sleep(500);
		TestApp.frames(mA, 20);
		p = TestApp.printed();
		assertFalse(p, p.contains("Done(6)") || p.contains("Error(6)") || p.contains("Open(7)"));

		// a host without a dot and a refused connection
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		app.httpRequest("http://nodot:1/x", 4, 0, 1, 0);
		app.httpRequest("http://127.0.0.1:" + closed.getLocalPort() + "/x", 5, 0, 1, 0);
		waitFor("Error(4)");
		waitFor("Error(5)");
		p = TestApp.printed();
		// A host without a dot fails before any Open, while a refused connection is opened first.
		assertTrue(p, !p.contains("Open(4)") && p.contains("Open(5)"));
		// a WAP gateway on every attempt
		app.httpRequest(mURL + "/wap", 10, 0, 1, 0);
		waitFor("Error(10)");

		// through the proxy, naming the host
		app.setHttpProxy(mURL.substring(7));
		app.httpRequest("http://game.example/p", 8, 0, 1, 0);
		waitFor("Done(8)");
		// The request reaches the local server with the target host in X-Online-Host.
		assertTrue(mServed.toString(), mServed.contains("/p game.example"));
		app.httpRequest("http://game.example:8080", 9, 0, 1, 0);
		waitFor("Done(9)");
		// Without a path the server sees /, and the host keeps its port.
		assertTrue(mServed.toString(), mServed.contains("/ game.example:8080"));
	}

	@Test
	public void ifModifiedSinceIsAnHttpDateInGmt() throws Exception {
		TimeZone z = TimeZone.getDefault();
		// A default zone other than GMT shows the header is formatted in GMT rather than local
		// time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			// The third argument is the modification time in milliseconds; the server records the
			// header made from it.
			mA.mMainApp.mHttpHub.request(mURL + "/ims", null, 1718283953000L, true, 0);
			assertTrue(mServed.toString(), TestApp.until(mA, new Callable<Boolean>() {
				public Boolean call() {
					return mServed.contains("Thu, 13 Jun 2024 13:05:53 GMT");
				}
			}, 10000));
		} finally {
			TimeZone.setDefault(z);
		}
	}
}
