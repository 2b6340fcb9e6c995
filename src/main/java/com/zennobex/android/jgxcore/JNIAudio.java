/*
 * Plays PCM audio pulled from native code: a worker thread repeatedly asks nativeCopyBuffer to
 * fill a byte array and writes it to a streaming 16-bit AudioTrack. JNIAudio holds the format
 * settings, which the worker reads when it starts. It owns at most one current track and replaces
 * it on startDevice.
 */
package com.zennobex.android.jgxcore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JNIAudio {
	
	private JNIAudioTrack mCurAudioTrack = null;
	private int iSampleRate = 8000;
	private int iSamplePerBuffer = 200;
	private int iIsStereo = 1;
	/**
	 * Bytes per chunk are samples times channels times 2 bytes per 16-bit sample, so 200 stereo
	 * samples give 800 bytes.
	 */
	private int iBufSize = iSamplePerBuffer*(iIsStereo+1)*2;
	
	public void onResume(){
		if( mCurAudioTrack!=null )
			mCurAudioTrack.onResume();
	}
	
	public void onPause(){
		if( mCurAudioTrack!=null )
			mCurAudioTrack.onPause();		
	}
	
	public void startDevice(){
		if( mCurAudioTrack!=null )
			mCurAudioTrack.stopDevice();
		
		mCurAudioTrack = new JNIAudioTrack();
		
		mCurAudioTrack.startDevice();
	}
	
	public void stopDevice(){
		if( mCurAudioTrack!=null )
			mCurAudioTrack.stopDevice();
		
		mCurAudioTrack = null;
	}
	
	public void reset( int samplerate, int sampleprebuffer, int isstereo ){
		
		// The running track is stopped first. The new format takes effect only on the next
		// startDevice, when a fresh worker reads these fields.
		stopDevice();
		
		iSampleRate = samplerate;
		iSamplePerBuffer = sampleprebuffer;
		iIsStereo = isstereo;
		iBufSize = iSamplePerBuffer*( iIsStereo + 1 )*2;				
	}

	private native void nativeCopyBuffer(byte []buf);
	
	class JNIAudioTrack implements Runnable {
		private volatile boolean bRunning = false;
		private volatile boolean bStopped = false;
		private AudioTrack mAudioTrack = null;
		private volatile boolean bPaused = false;
		
		public void onResume(){
			bPaused = false;
		}
		
		public void onPause(){
			bPaused = true;
		}
		
		public void startDevice(){
			bStopped = false;
			
			Thread thr = new Thread( this );
			
			thr.start();
		}
		
		public void stopDevice(){		
			bStopped = true;
			bRunning = false;
		}
		
		public void run(){			
			// Covers a stopDevice that arrives before the thread gets to run.
			if( bStopped ) return;
			 
			{
				int curBuffer = 0;

				// Native code fills these four arrays in rotation, so each one is reused only
				// every fourth write.
				byte[][] buffers = new byte[4][iBufSize];				
				byte[] zerobuffer = new byte[iBufSize];
				
				
				int minsize = AudioTrack.getMinBufferSize( iSampleRate,
						1==iIsStereo?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				
				mAudioTrack = new AudioTrack( 
						AudioManager.STREAM_MUSIC,
						iSampleRate,
						1==iIsStereo?AudioFormat.CHANNEL_CONFIGURATION_STEREO:AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minsize,
						AudioTrack.MODE_STREAM);
				
				
				
				try{
					mAudioTrack.play();
					mAudioTrack.setStereoVolume( AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume() );
				}catch( Exception e ){
					try{
						mAudioTrack.release();
					}catch( Exception e1 ){
						e1.printStackTrace();
					}
					mAudioTrack = null; 
					return;
				}
				// Set only after play succeeds; stopDevice clears it and sets bStopped, either of
				// which ends the loop below.
				bRunning = true;
				
				while( bRunning && !bStopped ){
					byte []curbuf;
					// While paused, silence is written so the stream keeps playing and the
					// blocking write keeps pacing the loop.
					if( bPaused ){
						curbuf = zerobuffer;
					}else{
						curbuf = buffers[curBuffer];
						nativeCopyBuffer( curbuf );
						curBuffer = (curBuffer+1)%4;
					}  

					// In stream mode this blocks until the track has room, which sets the pace of
					// the native fill calls.
					mAudioTrack.write( curbuf, 0, curbuf.length );
				}
					
				try{
					mAudioTrack.stop();
				}catch( Exception e ){
					
				}
				
				try{
					mAudioTrack.release();
				}catch( Exception e ){
					
				} 
				
				mAudioTrack = null;
			}
		}
	}
}
