/*
 * Checks that cookies set on a domain object are stored in a file shared by every domain created
 * with the same name. It also checks that an expired cookie vanishes from both kinds of read, and
 * that config cookies seed a domain only on the first run. Each test starts the app through
 * TestApp and reaches the domains through the activity's main app.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DomainTest {

	/**
	 * Splits a cookie URI into a set of name=value pairs so the comparison ignores their order;
	 * encoded values carry & as %26, so the split only cuts between pairs.
	 */
	private static HashSet<String> pairs(String uri) {
		return new HashSet<String>(Arrays.asList(uri.split("&")));
	}

	@Test
	public void cookiesAreKeptInTheDomainFile() throws Exception {
		MainActivity a = TestApp.start();
		JNIApp app = a.mMainApp;
		JNIDomain d = (JNIDomain) app.createDomain("http://127.0.0.1/");
		d.setCookie("sid", "a b&c=\u00e9\ud83d\ude00", 0L, false);
		d.setCookie("uid", "7", 60000L, false);
		d.setCookie("pin", "1", 0L, true);
		// A 300 ms lifetime: the cookie is still readable now and gone after the 350 ms sleep
		// below, while 0 keeps sid for good.
		d.setCookie("old", "y", 300L, false);
		assertEquals("y", d.getCookie("old"));
		Thread.sleep(350);
		assertNull(d.getCookie("old"));
		// Values are percent-encoded from UTF-8 with lowercase hex and space as %20, so é becomes
		// %c3%a9; pin, set with the flag true, is readable through getCookie but left out of the
		// URI.
		HashSet<String> uri = new HashSet<String>(Arrays.asList("sid=a%20b%26c%3d%c3%a9%f0%9f%98%80", "uid=7"));
		assertEquals(uri, pairs(d.getCookieURI("&")));

		// a new domain on the same file reads them back, without the expired one
		JNIDomain again = (JNIDomain) app.createDomain("http://127.0.0.1/");
		assertEquals("a b&c=\u00e9\ud83d\ude00", again.getCookie("sid"));
		assertEquals("1", again.getCookie("pin"));
		assertEquals(uri, pairs(again.getCookieURI("&")));
		// A domain of another name shares none of these cookies and gives an empty URI.
		assertEquals("", ((JNIDomain) app.createDomain("other")).getCookieURI("&"));

		app.deleteDomains();
		// After deleteDomains the stored cookies are gone, so a domain created now starts empty.
		assertNull(((JNIDomain) app.createDomain("http://127.0.0.1/")).getCookie("sid"));
	}

	@Test
	public void configCookiesAreWrittenOnTheFirstRunOnly() throws Exception {
		MainActivity a = TestApp.start();
		JNIDomain game = (JNIDomain) a.mMainApp.createDomain("game");
		// After the restart the stored en wins over the config value.
		assertEquals("lang=zh-CN", game.getCookieURI("&"));
		game.setCookie("lang", "en", 0L, false);
		TestApp.stop(a);
		a = TestApp.start();
		assertEquals("en", ((JNIDomain) a.mMainApp.createDomain("game")).getCookie("lang"));
	}
}
