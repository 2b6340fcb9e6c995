/*
 * Drives the file loader against assets and a local HTTP server, checking the cache entries it
 * writes and their revalidation, POST, cancellation, app and system caches, and music played from
 * an entry. setHttpBatch maps URLs under the b/ prefix to the server's files/ path. The engine's
 * callbacks are read as logged nativeOnFile calls.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JNIFileLoaderTest {
	/**
	 * A Vector, since server threads add to it while the test reads.
	 */
	private final List<String> mHits = new Vector<String>();
	private HttpServer mServer;
	private String mBase;
	private MainActivity mA;
	private JNIApp mApp;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				String p = x.getRequestURI().getPath(), ims = x.getRequestHeaders().getFirst("If-Modified-Since");
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				InputStream is = x.getRequestBody();
				for (int c; (c = is.read()) >= 0;)
					in.write(c);
				// Each hit logs the method, the path, whether If-Modified-Since was sent, and the
				// body.
				mHits.add(x.getRequestMethod() + " " + p + (ims != null ? " ims " : " ") + in);
				if (p.equals("/slow"))
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				byte[] body = p.startsWith("/files/") || p.equals("/slow") ? "hello".getBytes() : p.equals("/echo") ? ("got " + in).getBytes() : null;
				// Any If-Modified-Since gets 304 with no body; other known paths get 200 and the
				// rest 404.
				int code = ims != null ? 304 : body != null ? 200 : 404;
				x.sendResponseHeaders(code, code == 200 ? body.length : -1);
				if (code == 200)
					x.getResponseBody().write(body);
				x.close();
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
		mA = TestApp.start();
		mApp = mA.mMainApp;
		mApp.setHttpBatch(mBase + "b/", mBase + "files/");
	}

	@After
	public void tearDown() throws InterruptedException {
		TestApp.stop(mA);
		mServer.stop(0);
	}

	private void await(final String line) throws Exception {
		assertTrue(TestApp.printed(), TestApp.seen(mA, "engine: JNIFileLoader." + line));
	}

	private File entry(String url, String app) {
		// Entries sit under a two-digit slot directory, so slot 7 is 07, and are named by the
		// cache name of the URL and app.
		return new File(mApp.mFileLoader.mCacheDir, String.format("%02d/%s", TextKit.getCacheSlotNum(url), TextKit.getURLCacheName(url, app)));
	}

	@Test
	public void assetsLoadThroughResAndDkt() throws Exception {
		long n = mA.getAssets().openFd("res/logo/bg.png").getLength();
		mApp.loadFile("res://logo/bg.png?v=2#x", 0, 1, 1, 0, 11);
		mApp.loadFile("dkt://logo/bg.png", 0, 1, 0, 0, 12);
		mApp.loadFile("res://logo/none.png", 0, 1, 1, 0, 13);
		TestApp.frames(mA, 1);
		String p = TestApp.printed();
		assertTrue(p, p.contains("nativeOnFileDone(11, byte[" + n + "], " + n + ")"));
		assertTrue(p, p.contains("nativeOnFileDone(12, byte[" + n + "], " + n + ")"));
		assertTrue(p, p.contains("nativeOnFileError(13, 404)"));
	}

	@Test
	public void httpFileIsCachedThenRevalidated() throws Exception {
		String url = mBase + "b/f.txt";
		mApp.loadFile(url, 0, 1, 1, 0, 21);
		await("nativeOnFileDone(21, byte[5], 5)");
		// The b/ URL was fetched from the mapped files/ path.
		assertEquals("[GET /files/f.txt ]", mHits.toString());
		// The test expects the entry to start with the URL, a second string, a positive long, the
		// content length 5 and the version 1, in DataOutputStream form.
		DataInputStream in = new DataInputStream(new FileInputStream(entry(url, null)));
		assertEquals(url, in.readUTF());
		in.readUTF();
		assertTrue(in.readLong() > 0);
		assertEquals(5, in.readLong());
		assertEquals(1, in.readInt());
		in.close();

		// the same version answers from the entry, also through the dkt path
		mApp.mFileLoader.mDKTPath = mBase + "b/";
		mApp.loadFile(url, 0, 1, 0, 0, 22);
		mApp.loadFile("dkt://f.txt", 0, 1, 1, 0, 23);
		TestApp.frames(mA, 1);
		assertTrue(TestApp.printed().contains("nativeOnFileDone(23, byte[5], 5)"));
		assertTrue(TestApp.printed().contains("nativeOnFileDone(22, byte[5], 5)"));
		// Still one hit: both version-1 loads came from the entry.
		assertEquals(1, mHits.size());

		// a new version asks with the entry's date; 304 answers the entry, now of that version
		mApp.loadFile(url, 0, 2, 1, 0, 24);
		await("nativeOnFileDone(24, byte[5], 5)");
		assertEquals("GET /files/f.txt ims ", mHits.get(1));
		mApp.loadFile(url, 0, 2, 1, 0, 25);
		await("nativeOnFileDone(25, byte[5], 5)");
		mApp.loadFile(mBase + "missing", 0, 1, 1, 0, 26);
		await("nativeOnFileError(26, 404)");
		// Three hits: f.txt, its revalidation and missing; load 25 of version 2 made none, as the
		// entry now holds that version.
		assertEquals(3, mHits.size());
	}

	@Test
	public void postSendsDataAndCachesNothing() throws Exception {
		String url = mBase + "echo";
		mApp.loadFileWithPost(url, 0, 1, 1, 0, 31, "abc".getBytes());
		// The echo answers got abc, seven bytes.
		await("nativeOnFileDone(31, byte[7], 7)");
		assertEquals("[POST /echo abc]", mHits.toString());
		assertFalse(entry(url, null).exists());
	}

	@Test
	public void cancelledLoadNeverCallsBack() throws Exception {
		Object stub = mApp.loadFile(mBase + "slow", 0, 1, 1, 0, 41);
		// Waits until the server has the slow request, so the cancel hits a load in progress.
		assertTrue(TestApp.until(mA, new Callable<Boolean>() {
			public Boolean call() {
				return !mHits.isEmpty();
			}
		}, 10000));
		mApp.cancelFile(stub);
		mApp.loadFile(mBase + "b/f.txt", 0, 1, 1, 0, 42);
		await("nativeOnFileDone(42, byte[5], 5)");
		// 500 ms outlasts the server's 300 ms delay, so a late answer for 41 would have arrived by
		// now.
		Thread.sleep(500);
		TestApp.frames(mA, 5);
		assertFalse(TestApp.printed().contains("(41,"));
	}

	@Test
	public void appAndSystemCachesAreCleared() throws Exception {
		String url = mBase + "b/f.txt";
		mApp.loadFile(url, 0, 1, 1, 0, 51);
		// Loads after setAppCache go to the g1 app cache until closeAppCache; the first load goes
		// to the system cache.
		mApp.setAppCache("g1");
		mApp.loadFile(url, 0, 1, 1, 0, 52);
		mApp.closeAppCache();
		await("nativeOnFileDone(52, byte[5], 5)");
		await("nativeOnFileDone(51, byte[5], 5)");
		assertTrue(entry(url, "g1").exists() && entry(url, null).exists());
		mApp.clearAppCache("g1");
		assertFalse(entry(url, "g1").exists());
		assertTrue(entry(url, null).exists());
		// The system cache is cleared by slot directory name.
		mApp.clearSystemCache(entry(url, null).getParentFile().getName());
		assertFalse(entry(url, null).exists());
	}

	@Test
	public void musicPlaysAnEntryTheLoaderWrote() throws Exception {
		String url = mBase + "b/m.mp3";
		mApp.loadFile(url, 0, 1, 1, 0, 61);
		await("nativeOnFileDone(61, byte[5], 5)");
		// the shadow player knows the data source by what the descriptor holds from its offset on
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				try {
					FileInputStream in = new FileInputStream(fd);
					in.getChannel().position(offset);
					byte[] b = new byte[64];
					return new String(b, 0, in.read(b));
				} catch (IOException e) {
					return e.toString();
				}
			}
		});
		try {
			// Media info registered for that source lets the shadow player accept it, and
			// playMusic returns 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("hello"), new ShadowMediaPlayer.MediaInfo(1000, 0));
			assertEquals(0, mApp.playMusic(url, 0));
		} finally {
			// Restores the default transform so later tests are unaffected.
			DataSource.reset();
		}
	}
}
