/*
 * Plays one music track through a MediaPlayer, taken either from a packaged asset under res/ or
 * from a file in the app's URL cache, and reports the end of playback to native code. play()
 * always stops and releases any previous player before building a new one. When the track ends,
 * onCompletion counts down the loop counter and sets a done flag; checkDone must be polled to turn
 * that flag into the native callback. mVolume outlives the player, so play() and onResume() can
 * reapply the last volume that was set.
 */
package com.zennobex.android.jgxcore;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class JNIMusicPlayer implements MediaPlayer.OnCompletionListener {
	
	private JNIApp mMainApp = null;
	private MediaPlayer	   mMediaPlayer = null;
	private String		   mURL = "";
	
	/**
	 * Volume on a 256-step scale; setVolume divides by 256, so 256 gives gain 1.0 and 128 gives
	 * 0.5.
	 */
	private int mVolume = 256;
	/**
	 * Set by onCompletion and cleared by checkDone, so each finished track yields one native
	 * callback.
	 */
	private boolean mPlayDone = false;
	/**
	 * Extra plays still owed; a negative count at play time means loop forever instead.
	 */
	private int mLoopCount = 1;
	
	public JNIMusicPlayer(JNIApp app) {
		mMainApp = app;
	}
	/**
	 * Mutes rather than pauses, so the track keeps advancing; mVolume is untouched so onResume can
	 * restore it.
	 */
	public void onPause() {
		try {
			if(mMediaPlayer != null) {
				mMediaPlayer.setVolume(0.0f, 0.0f);
			}
		} catch(Exception e) {
			
		}
	}
	public void onResume() {
		this.setVolume(mVolume);
	}
	
	public int play(String url, int loopcount) {
		int ret = 0;
		this.stop();
		mURL = url;
		mLoopCount = loopcount;
		
		if (url.startsWith("dkt://")) {
			if (mMainApp.mFileLoader.mDKTPath != null)
				url = mMainApp.mFileLoader.mDKTPath + url.substring(6);
			else 
				url = "res://" + url.substring(6);
		}
		
		if (url.startsWith("res://")) {
			String fname = url.substring(6);
			// Cuts off the query, then ";" parameters, then the fragment, e.g. "a.mp3?x#y" becomes
			// "a.mp3".
			int pos = fname.indexOf("?");
			if(pos >= 0) {
				fname = fname.substring(0, pos);
			}		
			pos = fname.indexOf(";");
			if(pos >= 0) {
				fname = fname.substring(0, pos);
			}		
			pos = fname.indexOf("#");
			if(pos >= 0) {
				fname = fname.substring(0, pos);
			}
						
			// Failure (1) is assumed until start() succeeds; any exception along the way leaves
			// it.
			ret = 1;
			try {
				AssetFileDescriptor	afd = mMainApp.mAssetManager.openFd("res/" + fname);
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mMediaPlayer.prepare();
				// Only a negative count loops natively; positive counts are replayed by
				// onCompletion.
				if(loopcount < 0) {
					mMediaPlayer.setLooping(true);
				}
				this.setVolume(mVolume);
				mMediaPlayer.start();
				ret = 0;
			} catch(Exception e) {
			}
		} else {
			ret = 1;
			if (mMainApp.mFileLoader.mCacheDir != null) {
				FileInputStream fis = null;
				DataInputStream dis = null;
				
				try {
					// The cache file is "<two-digit slot>/<cache name>" under mCacheDir, e.g. slot
					// 3 gives "03/<name>".
					String id = TextKit.getURLCacheName(url, mMainApp.mFileLoader.mAppCache);
					int slot = TextKit.getCacheSlotNum(url);
					id = String.format("%02d/%s", slot, id);

					File file = new File(mMainApp.mFileLoader.mCacheDir, id);
					if (file.canRead()) {
						fis = new FileInputStream(file);
						dis = new DataInputStream(fis);
						
						// Bytes left before and after skipping the header give the header size,
						// e.g. 5000 total and 4900 left means the audio starts at byte 100 and is
						// 4900 long.
						int offset = dis.available();
						// skip the cache entry header
						dis.readUTF();
						dis.readUTF();
						dis.readLong();
						dis.readLong();
						dis.readInt();
						
						int len = dis.available();
						offset -= len;

						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.reset();
						mMediaPlayer.setOnCompletionListener(this);
						// The player reads the audio in place by offset from the open descriptor,
						// so the cache header never reaches it.
						mMediaPlayer.setDataSource(fis.getFD(), offset, len);
						mMediaPlayer.prepare();
						if(loopcount < 0) {
							mMediaPlayer.setLooping(true);
						}
						this.setVolume(mVolume);
						mMediaPlayer.start();
						ret = 0;
					}
				} catch(Exception e) {
					ret = 1;
				} finally {
					try {
						dis.close();
					} catch(Exception e) {
					}
					try {
						fis.close();
					} catch(Exception e) {
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * Release sits in its own try so it still runs when stop or reset throws for a player in the
	 * wrong state; nulling makes later pause, resume and setVolume do nothing.
	 */
	public void stop() {
		try {
			if(mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			}
		} catch(Exception e) {
		}
		try {
			if(mMediaPlayer != null) {
				mMediaPlayer.release();
			}
		} catch(Exception e) {
		}
		mMediaPlayer = null;
	}
	
	public void pause() {
		try {
			if(mMediaPlayer != null) {
				mMediaPlayer.pause();
			}
		} catch(Exception e) {
		}		
	}
	
	public void resume() {
		try {
			if(mMediaPlayer != null) {
				mMediaPlayer.start();
			}
		} catch(Exception e) {
		}				
	}
	
	public void setVolume(int volume) {
		try {
			mVolume = volume;
			
			float fvolume = volume / 256.0f;
			if(mMediaPlayer != null) {
				mMediaPlayer.setVolume(fvolume, fvolume);
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Must be polled; the native callback is delivered here, on the caller's thread, not inside
	 * the player's completion callback.
	 */
	public void checkDone() {
		if(mPlayDone) {
			nativeMusicPlayDone(mURL);
			mPlayDone = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With loopcount 1 the first completion leaves 0 and replays, the second leaves -1 and
		// ends, so the track plays twice; loopcount 0 plays once.
		mLoopCount--;
		
		if(mLoopCount < 0) {
			mPlayDone = true;
			if(mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}			
		} else {
			try {
				if(mMediaPlayer != null) {
					// Rewinds and restarts; if that throws, playback ends as if the loops were
					// used up.
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
				}
				
			} catch(Exception e) {
				mPlayDone = true;
				if(mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}		
	}
	
    private native void nativeMusicPlayDone(String url);
}
