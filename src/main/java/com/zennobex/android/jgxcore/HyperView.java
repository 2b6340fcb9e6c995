package com.zennobex.android.jgxcore;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view: its renderer drives the engine on the GL thread.
 */
public class HyperView extends GLSurfaceView {

	private JNIApp mMainApp = null;
	private int mUpdateSpeed = 0;
	private long mLastFrameTime = 0;
	private boolean mOrientationChanged = false;
	Renderer mRenderer = null;

	public HyperView( JNIApp app ) {
		super(app.mMainActivity);
		mMainApp = app;
		mRenderer = new Renderer() {
			public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
			}

			public void onSurfaceChanged( GL10 gl, int width, int height ) {
				/* a new orientation initializes the engine again at the new size */
				if( mOrientationChanged && mMainApp.bInited ) {
					mOrientationChanged = false;
					mMainApp.freeApp();
				}
				mMainApp.initApp(width, height);
			}

			public void onDrawFrame( GL10 gl ) {
				long wait = mLastFrameTime + mUpdateSpeed - System.currentTimeMillis();
				if( wait > 0 ) {
					try {
						Thread.sleep(wait);
					} catch( InterruptedException ex ) {}
				}
				mLastFrameTime = System.currentTimeMillis();
				mMainApp.update();
				mMainApp.draw();
			}
		};
		setRenderer(mRenderer);
		setFocusableInTouchMode(true);
	}

	/**
	 * Set the least time of a frame.
	 * @param dt, milliseconds.
	 */
	public void setUpdateSpeed( int dt ) {
		mUpdateSpeed = dt;
	}

	/**
	 * The orientation was changed, the next surface change initializes the engine again.
	 */
	public void onOrientationChanged() {
		mOrientationChanged = true;
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		return mMainApp.onTouchEvent(event);
	}

	@Override
	public void onResume() {
		super.onResume();
		queueEvent(new Runnable() {
			public void run() {
				mMainApp.onEGLResume();
			}
		});
	}

	@Override
	public void onPause() {
		queueEvent(new Runnable() {
			public void run() {
				mMainApp.onEGLPause();
			}
		});
		super.onPause();
	}
}
