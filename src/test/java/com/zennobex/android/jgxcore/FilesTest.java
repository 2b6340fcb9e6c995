/*
 * Exercises file access from the engine side: seekable streams over packaged assets and plain
 * files, little-endian buffers, URL helpers, the OS kit's file and directory calls with wildcard
 * search, and DES-CBC decryption. Most tests use the temp directory of a freshly started app's
 * file loader as scratch space.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Test
	public void streamsReadSeekAndTell() throws Exception {
		JNIApp app = TestApp.start().mMainApp;
		byte[] png = Files.readAllBytes(Paths.get("src/main/assets/res/logo/bg.png"));
		JNIStream s = (JNIStream) app.openFileStream("res://logo/bg.png", 0);
		assertArrayEquals(Arrays.copyOf(png, 8), s.read(8));
		assertEquals(8, s.tell());
		// The second seek argument picks the base: 2 is the end, 1 the current position and 0 the
		// start, as the tell checks show.
		s.seek(0, 2);
		assertEquals(png.length, s.tell());
		s.seek(-4, 1);
		// Asking for 100 bytes four bytes before the end returns just those four.
		assertArrayEquals(Arrays.copyOfRange(png, png.length - 4, png.length), s.read(100));
		s.seek(0, 0);
		assertArrayEquals(png, s.read(png.length));
		s.close();
		// A closed stream yields null on read, and an asset that does not exist yields no stream.
		assertNull(s.read(1));
		assertNull(app.openFileStream("res://logo/none.png", 0));

		File f = new File(app.mFileLoader.mTempDir, "s.bin");
		Files.write(f.toPath(), "0123456789".getBytes());
		s = (JNIStream) app.openFileStream(f.getPath(), 0);
		s.seek(3, 0);
		assertEquals("345", new String(s.read(3)));
		assertEquals(6, s.tell());
		// On the 10-byte file, 6 back from the end is position 4.
		s.seek(-6, 2);
		assertEquals(4, s.tell());

		// a new plain file is written at the position; res:// stays read-only
		File w = new File(app.mFileLoader.mTempDir, "w.bin");
		s = (JNIStream) app.openFileStream(w.getPath(), 0);
		assertEquals(5, s.write("hello".getBytes()));
		s.seek(1, 0);
		// Writing at position 1 overwrites rather than inserts, so hello becomes hEYlo and the
		// position moves to 3, leaving lo for the read of up to 9 bytes.
		assertEquals(2, s.write("EY".getBytes()));
		assertEquals(3, s.tell());
		assertEquals("lo", new String(s.read(9)));
		assertEquals("hEYlo", new String(Files.readAllBytes(w.toPath())));
		assertEquals(0, ((JNIStream) app.openFileStream("res://logo/bg.png", 0)).write(png));
	}

	@Test
	public void buffersKeepLittleEndianOrder() throws Exception {
		OutputBuf o = new OutputBuf();
		o.WriteInt(0x04030201);
		o.WriteLong(0x0807060504030201L);
		// Each value is written lowest byte first, so 0x04030201 becomes 1, 2, 3, 4.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8}, o.ToByteArray());
		InputBuf in = new InputBuf();
		in.SetBuf(o.ToByteArray());
		assertEquals(0x04030201, in.ReadInt());
		assertEquals(0x0807060504030201L, in.ReadLong());
	}

	@Test
	public void urlsGiveTheirSchemeFileNameAndExtension() {
		assertEquals("http", TextKit.parseURL("http://a.example/b/c.png").protocol);
		// The query is ignored, so the dot in v=1.2 does not make the extension 2; a name without
		// a dot has an empty extension.
		assertEquals("png", TextKit.getFileExt("http://a.example/b/c.png?v=1.2"));
		assertEquals("", TextKit.getFileExt("http://a.example/b/c"));
		// The slash inside the query does not count as a path separator.
		assertEquals("c.png", TextKit.getFileNameWithoutPath("http://a.example/b/c.png?u=d/e"));
	}

	@Test
	public void osKitCopiesMovesAndDeletes() throws Exception {
		File dir = new File(TestApp.start().mMainApp.mFileLoader.mTempDir, "k/l");
		// The kit returns 0 on success and -1 on failure.
		assertEquals(0, JNIOSKit.mkDir(dir.getPath()));
		File a = new File(dir, "a"), b = new File(dir, "b"), c = new File(dir, "c");
		Files.write(a.toPath(), "data".getBytes());
		assertEquals(0, JNIOSKit.copyFile(a.getPath(), b.getPath()));
		assertEquals(-1, JNIOSKit.copyFile(new File(dir, "none").getPath(), c.getPath()));
		assertEquals(0, JNIOSKit.moveFile(b.getPath(), c.getPath()));
		assertFalse(b.exists());
		assertEquals("data", new String(Files.readAllBytes(c.toPath())));
		assertEquals(-1, JNIOSKit.moveFile(b.getPath(), c.getPath()));
		// neither leaves its files open
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			JNIOSKit.copyFile(c.getPath(), b.getPath());
			JNIOSKit.moveFile(b.getPath(), c.getPath());
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		JNIOSKit.deleteFile(a.getPath());
		JNIOSKit.deleteFile(c.getPath());
		// rmDir removes only the last directory, l; its parent k stays, and a second call fails.
		assertEquals(0, JNIOSKit.rmDir(dir.getPath()));
		assertFalse(dir.exists());
		assertEquals(-1, JNIOSKit.rmDir(dir.getPath()));
		assertTrue(dir.getParentFile().isDirectory());
	}

	@Test
	public void osKitFindsFiles() throws Exception {
		File dir = new File(TestApp.start().mMainApp.mFileLoader.mTempDir, "f");
		dir.mkdirs();
		for (String n : new String[] {"a.txt", "ab.txt", "b.bin"})
			Files.write(new File(dir, n).toPath(), n.getBytes());
		assertArrayEquals(new File[] {new File(dir, "b.bin")}, JNIOSKit.findFile(dir + "/b.bin"));
		File[] t = JNIOSKit.findFile(dir + "/*.txt");
		// Sorted because the test does not rely on the kit's order of matches.
		Arrays.sort(t);
		assertArrayEquals(new File[] {new File(dir, "a.txt"), new File(dir, "ab.txt")}, t);
		// ? matches exactly one character, so ab.txt is left out; no match gives null rather than
		// an empty array.
		assertArrayEquals(new File[] {new File(dir, "a.txt")}, JNIOSKit.findFile(dir + "/?.txt"));
		assertNull(JNIOSKit.findFile(dir + "/*.png"));
	}

	@Test
	public void decryptFileUndoesDesCbc() throws Exception {
		JNIApp app = TestApp.start().mMainApp;
		byte[] key = "k3y!k3y!".getBytes(), iv = "12345678".getBytes();
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
		byte[] enc = c.doFinal("secret game data".getBytes());
		// The ciphertext comes from the JDK's own DES/CBC/PKCS5Padding cipher with an 8-byte key
		// and IV; with a different key or a 5-byte key the test expects null.
		assertEquals("secret game data", new String(app.decryptFile(enc, key, iv)));
		assertNull(app.decryptFile(enc, "wrongkey".getBytes(), iv));
		assertNull(app.decryptFile(enc, "short".getBytes(), iv));
	}
}
