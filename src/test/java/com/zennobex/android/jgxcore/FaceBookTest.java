/*
 * Drives the Facebook bridge through login, token extension, logout, graph requests and dialogs,
 * and checks that each outcome reaches the engine as a logged native call. waitFor polls the log
 * through TestApp.seen and shows the whole printed log when the expected line never appears.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.zennobex.android.qyqz.uc.MainActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceBookTest {
	private MainActivity mA;
	private JNIFaceBook mFB;

	@Before
	public void setUp() throws Exception {
		mA = TestApp.start();
		mFB = (JNIFaceBook) mA.mMainApp.getFaceBook();
	}

	private void waitFor(final String s) throws Exception {
		assertTrue(TestApp.printed(), TestApp.seen(mA, "engine: JNIFaceBook.nativeOnFaceBook" + s));
	}

	@Test
	public void sessionEventsReachTheEngineOnUpdate() throws Exception {
		// without an app id the login fails at once
		mFB.login(null);
		waitFor("Event(2, 0, \"\", 0)");
		assertFalse(mFB.isSessionValid());
		assertEquals(0, mFB.getExpirationDate());

		mFB.initWithAppId("42");
		mFB.login(new String[] {"email"});
		waitFor("Event(1, 0, \"\", 0)");
		assertTrue(mFB.isSessionValid());
		assertEquals("42-token-1", mFB.getAccessToken());
		long expires = mFB.getExpirationDate();
		// Right after login the token expires in the future yet still asks to be extended.
		assertTrue(expires > System.currentTimeMillis() && mFB.shouldExtendAccessToken());

		mFB.extendAccessTokenIfNeeded();
		waitFor("Event(4, 0, \"\", 0)");
		// An extension pushes the expiry later and clears the need to extend.
		assertTrue(mFB.getExpirationDate() > expires && !mFB.shouldExtendAccessToken());
		// With the need cleared, extendAccessTokenIfNeeded must stay silent for three frames while
		// extendAccessToken reports; splitting the cleared log on Event(4 and subtracting one
		// counts exactly one report.
		TestApp.clear();
		mFB.extendAccessTokenIfNeeded();
		TestApp.frames(mA, 3);
		mFB.extendAccessToken();
		waitFor("Event(4, 0, \"\", 0)");
		assertEquals(1, TestApp.printed().split("Event\\(4").length - 1);

		mFB.logout();
		waitFor("Event(3, 0, \"\", 0)");
		assertFalse(mFB.isSessionValid());
	}

	@Test
	public void requestsAndDialogsReachTheEngineOnUpdate() throws Exception {
		// Before initWithAppId a request still gets an id, but it fails with result 0 and an empty
		// body.
		int failed = mFB.requestWithGraphPath("me", null, "GET");
		waitFor("RequestDone(" + failed + ", 0, \"\")");

		mFB.initWithAppId("42");
		int cancelled = mFB.requestWithGraphPath("me/friends", null, "GET");
		mFB.cancelRequest(cancelled);
		Bundle p = new Bundle();
		p.putString("fields", "name");
		int id = mFB.requestWithGraphPath("me", p, "POST");
		// The response echoes the path, method and params as JSON; the cancelled request must not
		// report, even after three more frames.
		waitFor("RequestDone(" + id + ", 1, \"{\"path\":\"me\",\"method\":\"POST\",\"params\":{\"fields\":\"name\"}}\")");
		TestApp.frames(mA, 3);
		assertFalse(TestApp.printed().contains("RequestDone(" + cancelled));

		mFB.dialog("feed", p);
		waitFor("DialogDone(1)");
	}
}
