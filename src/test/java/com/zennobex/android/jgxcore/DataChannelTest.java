/*
 * Robolectric tests of JNIDataChannel against a real loopback ServerSocket, observed through the
 * engine callback lines TestApp records. The first test takes a channel through connect, send,
 * receive and close, then checks that a refused port, a malformed port and an unresolvable host
 * each report state -1. The second checks that a server-side close is reported once.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

	/**
	 * Fails with the whole printed log unless TestApp sees this JNIDataChannel callback line.
	 */
	private static void waitFor(MainActivity a, final String s) throws Exception {
		assertTrue(TestApp.printed(), TestApp.seen(a, "engine: JNIDataChannel." + s));
	}

	@Test
	public void channelSendsReceivesClosesAndReportsRefusal() throws Exception {
		MainActivity a = TestApp.start();
		// Port 0 picks any free port, and a backlog of one is enough for the single connection.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			ss.setSoTimeout(10000);
			JNIDataChannel c = (JNIDataChannel) a.mMainApp.createDataChannel(7);
			c.connect("127.0.0.1:" + ss.getLocalPort());
			Socket s = ss.accept();
			s.setSoTimeout(10000);
			// State 1 is the connected report, expected once accept has returned.
			waitFor(a, "nativeOnStateChange(7, 1)");
			c.send("ping".getBytes());
			c.send("!".getBytes());
			byte[] b = new byte[5];
			new DataInputStream(s.getInputStream()).readFully(b);
			assertEquals("ping!", new String(b));
			// an array larger than the send buffer goes whole
			byte[] big = new byte[100000];
			big[99999] = 1;
			c.send(big);
			new DataInputStream(s.getInputStream()).readFully(b = new byte[100000]);
			assertArrayEquals(big, b);
			s.getOutputStream().write("pong".getBytes());
			// The receive callback reports its 65536-byte buffer with the 4 bytes of "pong"
			// filled.
			waitFor(a, "nativeOnRecvData(7, byte[65536], 4)");
			c.close();
			// Reading -1 shows that close ended the stream at the server side.
			assertEquals(-1, s.getInputStream().read());
			s.close();
		} finally {
			ss.close();
		}
		// nothing listens any more
		JNIDataChannel r = (JNIDataChannel) a.mMainApp.createDataChannel(8);
		r.connect("127.0.0.1:" + ss.getLocalPort());
		((JNIDataChannel) a.mMainApp.createDataChannel(9)).connect("127.0.0.1:port");
		((JNIDataChannel) a.mMainApp.createDataChannel(10)).connect("no-such-host.invalid:7000");
		waitFor(a, "nativeOnStateChange(8, -1)");
		waitFor(a, "nativeOnStateChange(9, -1)");
		waitFor(a, "nativeOnStateChange(10, -1)");
		// The pause lets late callbacks arrive before checking that channel 7 never failed and
		// channel 8 never connected.
		Thread.sleep(200);
		String p = TestApp.printed();
		assertFalse(p, p.contains("(7, -1)") || p.contains("(8, 1)"));
	}

	@Test
	public void serverCloseIsReportedOnce() throws Exception {
		MainActivity a = TestApp.start();
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ss.setSoTimeout(10000);
		((JNIDataChannel) a.mMainApp.createDataChannel(11)).connect("127.0.0.1:" + ss.getLocalPort());
		ss.accept().close();
		ss.close();
		waitFor(a, "nativeOnStateChange(11, -1)");
		Thread.sleep(200);
		String p = TestApp.printed();
		// Equal first and last positions mean the failure line was printed exactly once.
		assertEquals(p, p.indexOf("(11, -1)"), p.lastIndexOf("(11, -1)"));
	}
}
