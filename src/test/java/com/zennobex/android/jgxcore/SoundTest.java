/*
 * Tests sound through JNIApp under Robolectric's shadows. A ShadowAudioTrack listener counts the
 * audio writes and keeps the size and format of the last one. It writes from the audio thread into
 * volatile statics that the test thread polls with more and stopped. The media tests give every
 * source a 1000 ms duration and record each MediaPlayer created, so last() reaches the newest one.
 * play advances the main looper's clock so that playback can complete.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.zennobex.android.qyqz.uc.MainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	/**
	 * Volatile because the listener runs on the audio thread, not the test thread.
	 */
	private static volatile int sWrites;
	private static volatile int sLength;
	private static volatile AudioFormat sFormat;

	/**
	 * Waits up to 100 × 50 ms, or 5 s, for a write past n, then fails if none came.
	 */
	private static void more(int n) throws Exception {
		for (int i = 0; i < 100 && sWrites <= n; i++)
			Thread.sleep(50);
		assertTrue(sWrites > n);
	}

	/**
	 * Starting from -1 forces at least one 200 ms pause. The loop returns once the count has
	 * stayed the same over a whole pause, after at most 50 pauses, or 10 s.
	 */
	private static int stopped() throws Exception {
		int n = -1;
		for (int i = 0; i < 50 && n != sWrites; i++) {
			n = sWrites;
			Thread.sleep(200);
		}
		assertEquals(n, sWrites);
		return n;
	}

	@Test
	public void audioDeviceStartsResetsAndStops() throws Exception {
		MainActivity a = TestApp.start();
		JNIApp app = a.mMainApp;
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack t, byte[] data, AudioFormat f) {
				sLength = data.length;
				sFormat = f;
				sWrites++;
			}
		});
		// The default device writes 800-byte buffers at 8000 Hz in stereo.
		app.startAudioDevice();
		more(0);
		assertEquals(800, sLength);
		assertEquals(8000, sFormat.getSampleRate());
		assertEquals(2, sFormat.getChannelCount());

		// Resetting stops the running device. The next start uses 22050 Hz in mono, and the 100
		// passed here comes out as 200-byte writes.
		app.resetAudioDevice(22050, 100, 0);
		int n = stopped();
		app.startAudioDevice();
		more(n);
		assertEquals(200, sLength);
		assertEquals(22050, sFormat.getSampleRate());
		assertEquals(1, sFormat.getChannelCount());

		app.stopAudioDevice();
		n = stopped();

		// a track that cannot play gives up without writing
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		app.startAudioDevice();
		Thread.sleep(300);
		assertEquals(n, sWrites);
	}

	/**
	 * Shared by all tests and never cleared, so last() is the only reliable handle.
	 */
	private static final List<MediaPlayer> sPlayers = new ArrayList<MediaPlayer>();

	private static MainActivity startWithMedia() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public MediaInfo get(DataSource source) {
				// Every source lasts 1000 ms with no preparation delay.
				return new MediaInfo(1000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				sPlayers.add(player);
			}
		});
		return TestApp.start();
	}

	private static ShadowMediaPlayer last() {
		return shadowOf(sPlayers.get(sPlayers.size() - 1));
	}

	/**
	 * A step of 1100 ms passes the 1000 ms duration, so one playback completes.
	 */
	private static void play(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void musicPlaysLoopsAndReportsDone() throws Exception {
		MainActivity a = startWithMedia();
		JNIApp app = a.mMainApp;
		// Even with a query and fragment attached, the URL plays the resource. The done report
		// repeats this exact string.
		String url = "res://logo/bg.png?v=2#a";
		// The call returns 0 on success and 1 on failure, as the last checks show.
		assertEquals(0, app.playMusic(url, 1));
		ShadowMediaPlayer s = last();
		assertEquals(State.STARTED, s.getState());
		// A volume of 128 must give 0.5 within 0.001, so the scale is out of 256; 128/255 would be
		// about 0.002 off.
		app.setMusicVolume(128);
		assertEquals(0.5f, s.getRightVolume(), 0.001f);
		app.pauseMusic();
		assertEquals(State.PAUSED, s.getState());
		app.resumeMusic();
		assertEquals(State.STARTED, s.getState());
		// Losing focus mutes the player and regaining it restores the set volume.
		a.onWindowFocusChanged(false);
		assertEquals(0f, s.getLeftVolume(), 0.001f);
		a.onWindowFocusChanged(true);
		assertEquals(0.5f, s.getLeftVolume(), 0.001f);

		// one loop: played twice, then done on the next update
		TestApp.clear();
		// With one loop, the first 1100 ms pass restarts the player and the second ends it. The
		// done report reaches the engine only on a later frame.
		play(1100);
		TestApp.frames(a, 1);
		assertEquals(State.STARTED, s.getState());
		assertFalse(TestApp.printed().contains("nativeMusicPlayDone"));
		play(1100);
		assertEquals(State.END, s.getState());
		assertEquals("", TestApp.printed());
		TestApp.frames(a, 2);
		assertEquals("engine: JNIMusicPlayer.nativeMusicPlayDone(\"" + url + "\")", TestApp.printed().trim());

		// A loop count of -1 makes the player loop without end.
		assertEquals(0, app.playMusic("res://logo/bg.png", -1));
		assertTrue(sPlayers.get(sPlayers.size() - 1).isLooping());
		s = last();
		// new music replaces the music that plays
		assertEquals(0, app.playMusic(url, 0));
		assertEquals(State.END, s.getState());
		s = last();
		app.stopMusic();
		assertEquals(State.END, s.getState());
		// A missing resource and an unreachable address both return 1.
		assertEquals(1, app.playMusic("res://none.mp3", 0));
		assertEquals(1, app.playMusic("http://127.0.0.1/none.mp3", 0));
	}

	@Test
	public void moviePlaysStopsAndReportsDoneAndTouch() throws Exception {
		MainActivity a = startWithMedia();
		JNIApp app = a.mMainApp;
		// The movie's SurfaceView is added after the existing children, at index views.
		int views = app.mGameFrame.getChildCount();
		app.playMovie("res://logo/bg.png", 10, 20, 320, 240);
		// A step of 0 ms runs posted main-thread work without moving the clock, which attaches the
		// view.
		play(0);
		ShadowMediaPlayer s = last();
		assertEquals(State.STARTED, s.getState());
		SurfaceView v = (SurfaceView) app.mGameFrame.getChildAt(views);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
		// The x argument becomes the left margin.
		assertEquals(10, lp.leftMargin);
		TestApp.clear();
		v.performClick();
		assertTrue(TestApp.seen(a, "engine: JNIApp.nativeOnMovieTouched()"));
		assertFalse(TestApp.printed().contains("nativeOnMoviePlayDone"));
		// When the movie ends, the player is finished, its view is removed and the done report is
		// sent.
		play(1100);
		assertEquals(State.END, s.getState());
		assertEquals(views, app.mGameFrame.getChildCount());
		assertTrue(TestApp.seen(a, "engine: JNIApp.nativeOnMoviePlayDone()"));

		app.playMovie("res://logo/bg.png", 0, 0, 800, 480);
		play(0);
		assertEquals(views + 1, app.mGameFrame.getChildCount());
		app.stopMovie();
		play(0);
		assertEquals(State.END, last().getState());
		assertEquals(views, app.mGameFrame.getChildCount());
	}

	@Test
	public void cachedMoviePlays() throws Exception {
		MainActivity a = startWithMedia();
		JNIApp app = a.mMainApp;
		String url = "http://127.0.0.1/m.mp4";
		// Places the entry in the two-digit slot folder of the URL. For example, slot 7 gives
		// "07/" followed by the cache name.
		File f = new File(app.mFileLoader.mCacheDir, String.format("%02d/%s", TextKit.getCacheSlotNum(url), TextKit.getURLCacheName(url, null)));
		f.getParentFile().mkdirs();
		// Writes the entry header the loader reads, followed by the body bytes.
		DataOutputStream os = new DataOutputStream(new FileOutputStream(f));
		os.writeUTF(url);
		os.writeUTF("");
		os.writeLong(1);
		os.writeLong(5);
		os.writeInt(1);
		os.write("movie".getBytes());
		os.close();
		// as on a device, a closed descriptor is no data source
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				if (!fd.valid())
					throw new IllegalArgumentException("closed");
				return "fd" + offset;
			}
		});
		try {
			app.playMovie(url, 0, 0, 800, 480);
			play(0);
			assertEquals(State.STARTED, last().getState());
		} finally {
			// Restores the default transform so that later tests are unaffected.
			DataSource.reset();
		}
		play(1100);
		assertTrue(TestApp.seen(a, "engine: JNIApp.nativeOnMoviePlayDone()"));
	}
}
