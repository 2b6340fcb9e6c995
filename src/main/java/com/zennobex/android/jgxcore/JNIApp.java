package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JNIApp {

	public static final int ACTIVETY_CODE_MO9PURCHASE = 100; 
	
    public Activity mMainActivity = null;
    public AssetManager mAssetManager = null;
    public JNIAdSystem mAdSystem = null;
    public JNIEvent mEvent = null;
    public JNIAudio mAudio = null;
    public JNIMusicPlayer mMusicPlayer = null;
    public JNIDialog mDialog = null;
    public JNIGraphUtils mGraphUtils = null;
    public JNIHttpHub mHttpHub = null;
    public JNIFileLoader mFileLoader = null;    
    public KZPurchase mKZPurchase = null; 
    public GPPurchase mGPPurchase = null; 
    public JNIFaceBook mFaceBook = null; 
    public LocalPushNotification mLocalPushNotification = null;
    
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    
    public RelativeLayout mMainLayout = null;
    public FrameLayout mGameFrame = null;
    public ImageView mBackGround = null;
    public HyperView mGLView = null;
    public boolean bInited = false;
    public boolean bExtractingFiles = false;
    public boolean bQuit = false;
    public int mVersionCode = 0;

    private Hashtable<String,String> mProperties = new Hashtable<String,String>();    
    private String mFilePath = "";      
    private volatile boolean mReceiveFileOpened = false;
    
    private int mWidth = 0;
    private int mHeight = 0;    
    private float mBatteryLevel = 0;

    private BroadcastReceiver mBatteryInfoRecver = new BroadcastReceiver(){
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) { 
    			int level = intent.getIntExtra("level", 0);
    			int scale = intent.getIntExtra("scale", 0);
    			if( scale != 0 )
    				mBatteryLevel = (float)level/(float)scale;
    		}
    	}
    };
    
    private Handler extractfile = new Handler(){
        public void handleMessage(Message msg) {
            switch ( msg.what ){
            case 0: {
	            setupBackGround();
				String text = mProperties.get("Preparing");
				if( text != null )
				    mDialog.showProgressDialog(text, -1);
				else
				    mDialog.showProgressDialog("Preparing files...", -1); }
                break;
            case 1: {
            	String text = mProperties.get("Extracting");
            	if( text != null ) 
            		mDialog.showProgressDialog(text, msg.arg1);
            	else
            		mDialog.showProgressDialog("Extracting files...", msg.arg1); }
            	break;
            case 2: mDialog.setProgressValue(msg.arg1); break;
            case 3: mDialog.dimissProgressDialog(); break;
            case 4:
		        if( mBackGround != null ) {
		            mMainLayout.removeView(mBackGround);
		            mBackGround = null;
		        }
		        break;
            }
        }
    };
    
	private Handler mOrientationHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			case 2:
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			}
		}
	};
	
	
    class MoviePlayerHandler extends Handler implements MediaPlayer.OnCompletionListener, View.OnClickListener {
        
    	public void play( String url, int x, int y, int w, int h ) {
            mURL = url;
            mX = x;
            mY = y;
            mW = w;
            mH = h;
            sendEmptyMessage(1);
        }

        public void stop() {
            sendEmptyMessage(2);
        }

        public void handleMessage(Message msg) {
            switch( msg.what ) {
            case 1: {
                String url = mURL;
                FileDescriptor filedescriptor = null;
                FileInputStream fis = null;
                AssetFileDescriptor afd = null;
                long startoffset = 0, lenght = 0;

                if( url.startsWith("dkt://") ) {
                    if( mFileLoader.mDKTPath != null )
                        url = mFileLoader.mDKTPath + url.substring(6);
                    else
                        url = "res://" + url.substring(6);
                }

                if( url.startsWith("res://") ) {
                    String fname = url.substring(6);
                    int pos = fname.indexOf("?");
                    if( pos >= 0 ) fname = fname.substring(0,pos);
                    pos = fname.indexOf(";");
                    if( pos >= 0 ) fname = fname.substring(0,pos);
                    pos = fname.indexOf("#");
                    if( pos >= 0 ) fname = fname.substring(0,pos);

                    try {
                        afd = mAssetManager.openFd("res/" + fname);
                        filedescriptor = afd.getFileDescriptor();
                        startoffset = afd.getStartOffset();
                        lenght = afd.getLength();                     
                    } catch( Exception ex ) {
                        ex.printStackTrace();
                        filedescriptor = null;
                    }
                } else if( mFileLoader.mCacheDir != null ) {
                    DataInputStream dis = null;
                    try {
                        String filename = TextKit.getURLCacheName(url, mFileLoader.mAppCache);
                        filename = String.format("%02d/%s", TextKit.getCacheSlotNum(url), filename);

                        File file = new File(mFileLoader.mCacheDir, filename);
                        if( file.canRead() ) {
                            fis = new FileInputStream(file);
                            dis = new DataInputStream(fis);

                            /* skip the cache header, the rest is the movie data */
                            startoffset = dis.available();
                            dis.readUTF();
                            dis.readUTF();
                            dis.readLong();
                            dis.readLong();
                            dis.readInt();
                            lenght = dis.available();
                            startoffset = startoffset - lenght;

                            filedescriptor = fis.getFD(); 

                        }
                    } catch( Exception ex ) {
                        ex.printStackTrace();
                        filedescriptor = null;
                    }
                }

                try {
                    if( mMovieView != null )
                        mGameFrame.removeView(mMovieView);                                
                    mMovieView = new SurfaceView(mMainActivity);
                    FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(mW, mH);
                    layoutparams.leftMargin = mX;
                    layoutparams.topMargin = mY;
                    mMovieView.setLayoutParams(layoutparams);
                    mMovieView.setClickable(true);
                    mMovieView.setOnClickListener(this);
                    if( mMediaPlayer != null )
                        mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer(); 
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
                    mSurfaceHolder = mMovieView.getHolder();
                    mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    mSurfaceHolder.addCallback(new SurfaceHolder.Callback(){
                        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
                            mMediaPlayer.setDisplay(surfaceholder);    
                        }
                        public void surfaceCreated(SurfaceHolder surfaceholder) {
                        }
                        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
                        }                        
                    });                    
                    mGameFrame.addView(mMovieView);
                    mGameFrame.bringChildToFront(mMovieView);
                    mMovieView.setZOrderOnTop(true);
                    mMovieView.requestFocus();
                    mMediaPlayer.reset();		                
                    mMediaPlayer.setOnCompletionListener(this);                    
                    mMediaPlayer.setDataSource(filedescriptor,startoffset, lenght);			                 
                    mMediaPlayer.prepare();
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.start(); 
                } catch( Exception ex ) {
                    ex.printStackTrace();
                } finally {
                    /* the movie's file stays open until the player has its data source */
                    try {
                        if( fis != null ) fis.close();
                        if( afd != null ) afd.close();
                    } catch( Exception ex ) {
                        ex.printStackTrace();
                    }
                }
                break; }
            case 2: {
                if( mMediaPlayer != null) {
                    mMediaPlayer.stop(); 
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                mGameFrame.removeView(mMovieView);   
                mMovieView = null;
                break; }
            }
        } 

        public void onCompletion(MediaPlayer mp) {
            if( mMediaPlayer != null) {
                mMediaPlayer.stop(); 
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mGameFrame.removeView(mMovieView);
            mMovieView = null;    
            mGLView.queueEvent(new Runnable(){
                public void run() {
                    nativeOnMoviePlayDone();
                }
            });
        }

        public void onClick(View v) {
            mGLView.queueEvent(new Runnable(){
                public void run() {
                    nativeOnMovieTouched();
                }	
            });
        }

        private String mURL = "";
        private int mX = 0;
        private int mY = 0;
        private int mW = 0;
        private int mH = 0;
        private SurfaceView mMovieView = null;		
        private MediaPlayer mMediaPlayer = null;
        private SurfaceHolder mSurfaceHolder = null;		
    }	
	
	
    private MoviePlayerHandler mMoviePlayerHandler = new MoviePlayerHandler();    
    private Vector<JNIDomain> mDomains = new Vector<JNIDomain>();    

    /* runs onExtractCacheFileDone on the GL thread once the cache files are extracted */
    private Handler extractfiledone = new Handler(){
        public void handleMessage(Message msg) {
            mGLView.queueEvent(new Runnable(){
                public void run() {
                    onExtractCacheFileDone();
                }
            });
        }
    };
	
    /**
     * Get a property value by name.
     * @param key
     * @return value string.
     */
	public String getProperty( String key ) {
		return mProperties.get(key);
	}

    /**
     * Set a property : {name,value}
     * @param key name
     * @param value value
     */
	public void setProperty( String key, String value ) {
		mProperties.put(key, value);
	}
	
    /**
     * Initialize application, add default device properties and start the extract thread.
     * @param width of screen resolution.
     * @param height of screen resolution.
     */
	public void initApp( int width, int height ) {
	    if( bInited == false ) {

	        mHttpHub = new JNIHttpHub(this);
	        mHttpHub.initThread(3);
	        
	        mGraphUtils = new JNIGraphUtils();
	        mFileLoader = new JNIFileLoader(this);               
	        
	        mKZPurchase.initPurchase();

    		/* for the system font setting  */
    		String fontname = getProperty("FontName");
    		if( TextUtils.isEmpty(fontname) == false ) {
    		    try {
        			Typeface face = Typeface.createFromAsset(mMainActivity.getAssets(),  fontname);
        			mGraphUtils.setFontFace(face);
    		    } catch (Exception e) {
    		    	e.printStackTrace();
    		    }
    		}
    		/* MACADDR */
    		String macaddr = null;
            WifiManager wm = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
            if( wm != null && wm.getConnectionInfo() != null ) {
                macaddr = wm.getConnectionInfo().getMacAddress();
            }			
    		if( TextUtils.isEmpty(macaddr) == false )
    			nativeAddProperty("MACADDR", macaddr);
    		/* IMEI */
    		String did = null;
    		TelephonyManager tel = (TelephonyManager)mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    		if( null != tel ) {
    			did = tel.getDeviceId();
    		}
    		if( TextUtils.isEmpty(did) == false )
    			nativeAddProperty("IMEI",did);
    		else if( TextUtils.isEmpty(macaddr) == false )
    			nativeAddProperty("IMEI",macaddr);
    		/* DeviceID */
    		String devid = String.format("%d", 
    				Integer.parseInt(Build.VERSION.SDK));
    		nativeAddProperty("DeviceID", devid);

    		/* Identifier */
    		String packagename = mMainActivity.getClass().getPackage().getName();
    		nativeAddProperty("Identifier", packagename);
    		/* AppVersion */
    		try {
    			String appversion = mMainActivity.getPackageManager().getPackageInfo(packagename, 0).versionName;
    			nativeAddProperty("AppVersion", appversion);
    		} catch( Exception ex ) {
    			nativeAddProperty("AppVersion", "0");
    		}
    		/* TempPath */
    		nativeAddProperty("TempPath", mFileLoader.mTempDir.getAbsolutePath());

    		/* HasCamera */
    		nativeAddProperty("HasCamera", "yes");
            /* OpenUDID */
    		OpenUDID.syncContext(mMainActivity.getApplicationContext());
    		nativeAddProperty("OpenUDID", OpenUDID.getOpenUDIDInContext());
            /* DeviceModel */
   			nativeAddProperty("DeviceModel",Build.MODEL);

    		/* get the version code */
    		try {
    			mVersionCode = mMainActivity.getPackageManager().getPackageInfo(packagename, 0).versionCode;
    		} catch(Exception ex) {}

    		readConfig("/com/res/config.xml");
    		mWidth = width;
    		mHeight = height;
    		bInited = true;
    		extractCacheFile();      	    
    	}		
	}

	/**
	 * Extract caches file done, call the native interface for the rendering system
	 * setup OpenGLES.
	 */
    public void onExtractCacheFileDone() {
        if( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() ||
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation() ||
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation() ||
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT == mMainActivity.getRequestedOrientation() )
            nativeInit(mWidth, mHeight, 1);
        else if (mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE == mMainActivity.getRequestedOrientation() )
            nativeInit(mWidth, mHeight, 2);
        bInited = true;
    }

    /**
     * Free the application and it's objects
     */
	public void freeApp() {
	    nativeFree();

	    mHttpHub.freeThreads();

	    bQuit = false;
	    bInited = false;
	}
	
	/**
	 * The main update event of game engine.
	 */
	public void update() {
	    if( bInited ) {
            mEvent.DispatchEvent();

            mKZPurchase.update();
            mGPPurchase.update();
            
            mHttpHub.Update();
            mFileLoader.update();
            mFaceBook.update();
            mMusicPlayer.checkDone();

            if( mReceiveFileOpened ) {
                mReceiveFileOpened = false;
                try {
                    File file = new File(mFilePath);
                    this.nativeOnFileOpened(mFilePath, (int)file.length());                   
                } catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }

            this.nativeUpdate();

            if( bQuit ) {
                freeApp();
                mMainActivity.finish();
            }
	    }
	}
	
	/**
	 * The main draw event of game engine.
	 */
	public void draw() {
	    if( bInited )
	        this.nativeDraw();
	}
	
	/**
	 * Key event handler for the native game engine.
	 * @param type, event type.
	 * @param code, key code.
	 */
	public void onKeyEvent( int type, int code ) {
	    if( bInited )
	        this.nativeKeyEvent(type, code);
	}
	
	/** 
	 * Pen event handler for native game engine.
	 * @param penid, pen id.
	 * @param type, event type.
	 * @param x, pen x position.
	 * @param y, pen y position.
	 * @param pressure, pressure force.
	 */
    public void onPenEvent( int penid, int type, int x, int y, int pressure ) {
        if( bInited )
	        this.nativePenEvent(penid, type, x, y, pressure);
    }
	
    /** 
     * Acc event handler for native game engine.
     * @param x, acceleration on x axis.
     * @param y, acceleration on y axis.
     * @param z, acceleration on z axis.
     */
    public void onAccEvent( double x, double y, double z ) {
        if( bInited )
            this.nativeAccEvent(x,y,z);
    }

    /**
     * Resume event handler for native game engine.
     */
    public void onEGLResume() {
        this.nativeOnResume();

    }
	
    /**
     * Pause event handler for native game engine.
     */
	public void onEGLPause() {
	    this.nativeOnPause();

	}
	
	/**
	 * Line input handler for native game engine.
	 * @param utf8str, utf8 encode string.
	 */
	public void onLineInput( int buttonindex, String utf8str ) {
	    this.nativeOnLineInput(buttonindex, utf8str);
	}
	
	/**
	 * Open or take photo done.
	 * @param filepath, file path.
	 */
	public void onOpenOrTakeDone( String filepath ) {
	    mFilePath = filepath;
	    mReceiveFileOpened = true;
	}

	/**
	 * Create application layers, add the hyperview, audio and dialog objects.
	 * @param activity
	 */
    public void onCreate( Activity activity ) {
        mMainActivity = activity;
        mAssetManager = mMainActivity.getAssets();
        mMainLayout = new RelativeLayout(mMainActivity);
        mMainLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mGameFrame = new FrameLayout(mMainActivity);
        mGameFrame.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
        mGLView = new HyperView(this);
        mGLView.setLayoutParams(
                new android.view.ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
        mGameFrame.addView(mGLView, 0);
        mMainLayout.addView(mGameFrame);
        mEvent = new JNIEvent(this);
        mAdSystem = new JNIAdSystem(this);
        mAudio = new JNIAudio();
        mMusicPlayer = new JNIMusicPlayer(this);
        mDialog = new JNIDialog(this);
        mMainActivity.setContentView(mMainLayout);
        mKZPurchase = new KZPurchase(this);                                        
        mGPPurchase = new GPPurchase(mMainActivity);        
        mFaceBook = new JNIFaceBook(this);                
        mLocalPushNotification = new LocalPushNotification(mMainActivity);
    }
	
    /**
     * Destory application.
     */
	public void onDestroy() {
	    mKZPurchase.freePurchase();                                                          
	    mGPPurchase.free();            
	    mAdSystem.freeAd();
	    AlarmReceiver.mAppRunning = false;
	}
	
	/**
	 * Android interface of current active, resume dialog and game view, listen to the battery.
	 */
    public void onResume() {
        mDialog.onResume();
        mGLView.onResume();
        IntentFilter baterryfilter = new IntentFilter();
        baterryfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mMainActivity.registerReceiver(mBatteryInfoRecver, baterryfilter);
    }

    /**
     * Android interface of active paused, pause dialog and game view, stop listening to the battery.
     */
	public void onPause() {
	    mDialog.onPause();
	    mGLView.onPause();
	    mMainActivity.unregisterReceiver(mBatteryInfoRecver);
	}

	/**
	 * Android interface, used to create dialog object.
	 * @param id
	 * @return dialog object
	 */
	public Dialog onCreateDialog( int id ) {
        return mDialog.onCreateDialog(id);
    }

	/**
	 * Android interface, used to prepare dialog.
	 * @param id
	 * @param dialog
	 */
	public void onPrepareDialog( int id, Dialog dialog ) {
        mDialog.onPrepareDialog(id, dialog);
    }

	/**
	 * Android interface, used to handle the window focus change.
	 * @param flag, has focus, flag = true.
	 */
	public void onWindowFocusChanged(boolean flag) {
        if( flag ) {
            if(null!=mAudio) mAudio.onResume();
            if(null!=mMusicPlayer) mMusicPlayer.onResume();
            enableDimWakeLock();
            AlarmReceiver.mAppRunning = true;
        } else {
            if(null!=mAudio) mAudio.onPause();
            if(null!=mMusicPlayer) mMusicPlayer.onPause();
            disableDimWakeLock();
            AlarmReceiver.mAppRunning = false;
        }
    }

	/**
	 * Android interface, used to handle the returned result from activities.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mDialog.onActivityResult(requestCode, resultCode, data);
        mFaceBook.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Android interface, key down event.
     * @param keyCode
     * @param keyEvent
     * @return key has handled or not.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (mKZPurchase.onKeyDown(keyCode, keyEvent))
            return true;              
        return mEvent.onKeyDown(keyCode, keyEvent);
    }
	
    /**
     * Android interface, key up event.
     * @param keyCode
     * @param keyEvent
     * @return key has handled or not.
     */
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (mKZPurchase.onKeyUp(keyCode, keyEvent))
            return true;    
        return mEvent.onKeyUp(keyCode, keyEvent);
    }

    /**
     * Android interface, key long press event.
     * @param keyCode
     * @param keyEvent
     * @return key has handled or not.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent ) {
        return mEvent.onKeyLongPress(keyCode, keyEvent);
    }

    /**
     * Android interface, touch event.
     * @param event
     * @return event has handled or not.
     */
    public boolean onTouchEvent(MotionEvent event ) {
        return mEvent.onTouchEvent(event);
    }
    
	/**
     * Exit the application.
     */
    public void exitApp() {
        AlarmReceiver.mAppRunning = false;
        bQuit = true;
    }
	
	/**
	 * Open an intent from a uri string to oprning a webpage or phone call.
	 * @param uri string
	 */
    public void shellExec(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mMainActivity.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
    /**
     * Set the running threads interval time, greater value will reduce the cpu usage for battery safe.
     * @param dt, interval time.
     */
    public void setUpdateSpeed(int dt) {
    	if (null != mGLView)
    		mGLView.setUpdateSpeed(dt);
    }
    
	/**
     * Set the screen orientation, portrait or landscape.
     * @param index, 1 mean portrait, 2 mean landscape.
     */
	public void setOrientation( int index ) {
		if( 	(	1 == index && 
					(	ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() || 
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation() || 
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation() ||
						ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT == mMainActivity.getRequestedOrientation() ) 
				) ||
				(	
					2 == index && 
					(	mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || 
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation() || 
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation() || 
						ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE == mMainActivity.getRequestedOrientation() ) 
				)	
			)
			return;

		mOrientationHandler.sendEmptyMessage(index);
		mGLView.onOrientationChanged();
	}

	/**
	 * Load a url request, return a loader stub object.
	 * @param url
	 * @param flag
	 * @param version
	 * @param async
	 * @param priotiry
	 * @param cobj
	 * @return loader stub object handle.
	 */
	public Object loadFile( String url, int flag, int version, int async, int priotiry,
	                        int cobj ) {
	    return mFileLoader.loadFile(url, flag, version, async, priotiry, cobj);
	}
	
    public Object loadFileWithPost( String url, int flag, int version, int async, int priotiry,
                                    int cobj, byte[] postdata ) {
        return mFileLoader.loadFileWithPost(url, flag, version, async, priotiry, cobj, postdata);
    }

    /**
	 * Cancel a loader stub object request.
	 * @param instance, the loader stub object.
	 */
	public void cancelFile( Object instance ) {
	    mFileLoader.cancel(instance);
	}

    /**
     * Set the httpbatches object by mask and url, { mask ,url}
     * @param mask
     * @param baseurl
     */
    public void setHttpBatch( String mask, String baseurl ) {
        mFileLoader.setHttpBatch(mask, baseurl);
    }
	
	/**
     * Setup a cache directory for search and cache resources.
     * @param directory
     */
	public void setAppCache( String directory ) {
	    mFileLoader.setAppCache(directory);
	}
	
	/**
	 * Close the app cache.
	 */
	public void closeAppCache() {
	    mFileLoader.closeAppCache();
	}
	
	/**
     * Clear the app cache by domain string.
     * @param domain
     */
	public void clearAppCache( String domain ) {
	    mFileLoader.clearAppCache(domain);
	}
	
	/**
	 * Clear the system cache.
	 */
	public void clearSystemCache( String dir ) {
	    mFileLoader.clearSystemCache(dir);
	}
	
	/**
     * Open a file stream for native interface.
     * @param url
     * @param mode, none.
     * @return jnistream instance.
     */
	public Object openFileStream( String url, int mode ) {
	    JNIStream stream = new JNIStream();
	    if( stream.open(this, url) == false )
	        stream = null;
	    return stream;
	}
	
    /**
     * Get the graphics utilites instance.
     * @return JNIGraphUtils instance.
     */
	public Object getGraphUtils() {
	    return mGraphUtils;
	}
	
    /**
     * Get the facebook instance.
     * @return JNIFaceBook instance.
     */
	public Object getFaceBook() {
		return mFaceBook;
	}
	
	/**
	 * Start the audio device.
	 */
	public void startAudioDevice() {
	    mAudio.startDevice();
	}
	
	/**
	 * Stop the audio device.
	 */
    public void stopAudioDevice() {
        mAudio.stopDevice();
    }
	
    /**
     * Reset the audio device with sample per second, prebuffer, sample per second.
     * @param samplePerSecond
     * @param preBuffer
     * @param isStereo
     */		
	public void resetAudioDevice( int samplePerSecond, int preBuffer, int isStereo ) {
	    mAudio.reset(samplePerSecond, preBuffer, isStereo);
	}
	
	/**
     * Play a background music.
     * @param urlstr
     * @return play result.
     */
    public int playMusic(String urlstr, int loopcount) {
        return mMusicPlayer.play(urlstr, loopcount);
    }

	/**
	 * Pause playing music stream.
	 */
    public void pauseMusic() {
        mMusicPlayer.pause();
    }
	
    /**
     * Resume playing music stream.
     */
    public void resumeMusic() {
        mMusicPlayer.resume();
    }
	
	/**
	 * Stop playing music stream.
	 */
    public void stopMusic() {
        mMusicPlayer.stop();
    }
    
    /**
     * Set the music volume.
     * @param volume
     */
    public void setMusicVolume( int volume ) {
        mMusicPlayer.setVolume(volume);
    }
	
    /**
     * Create a jnidomain object, with cache file descript string.
     * @param filestring
     * @return jnidomain instance.
     */
    public Object createDomain( String filestring ) {
        File file = null;
        try {
            file = new File(mFileLoader.mCacheDir, "cookie_" + SHACode.getCode(filestring) +".ck");		
        } catch (Exception ex) {
            file = null;
        }
        JNIDomain domain = new JNIDomain(file);
        mDomains.addElement(domain);
        return domain;	
    }

    /**
     * Release the jnidomain object.
     * @param domainobj
     */
    public void releaseDomain( Object domainobj ) {
        mDomains.removeElement(domainobj);
    }

    /**
     * Delete all cookie files of the domains.
     */
    public void deleteDomains() {
        File[] files = mFileLoader.mCacheDir.listFiles();
        if( files != null ) {
            for( int i=0; i<files.length; i++ ) {
                try {
                    if( files[i].getName().startsWith("cookie_") ) {
                        files[i].delete();
                    }
                } catch( Exception ex ) {}
            }
        }
    }
	
    /**
     * Send a http request to the http hub.
     * @param url
     * @param cobj
     * @param priority
     * @param async
     * @param flag
     * @return http task instance.
     */
	public Object httpRequest( String url, int cobj, int priority, int async, int flag) {
	    return mHttpHub.request(url, cobj, async, priority, flag);
	}
	
    /**
     * Set the proxy of the http hub.
     * @param proxy
     */
    public void setHttpProxy(String proxy) {
        mHttpHub.setProxy(proxy);
    }
	
    /**
     * Start the accelation listening.
     */
    public void startAcc() {
        mEvent.startAcc();
    }
    
    /**
     * Stop the accelation listening.
     */
    public void stopAcc() {
        mEvent.stopAcc();
    }        

    /**
	 * Get the battery level.
	 * @return percentage force.
	 */
	public float getBatteryLevel() {
	    return mBatteryLevel;
	}
	
	/**
	 * Get the Wifi state, on for 2, off is 1.
	 * @return wifi state.
	 */
    public int getNetworkType() {
        WifiManager wm = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
        return (wm!=null&&wm.isWifiEnabled())?2:1;
    }
                                                                                   
    /**
     * Initialize the ad system.
     */
    public void initAd() {
        mAdSystem.initAd();
    }       
    
    /**
     * Release ad system object.
     */
    public void freeAd() {
        mAdSystem.freeAd();
    }
        
    public void showAd( int index ) {
    	mAdSystem.showAd(index);
    }
    
    public void hideAd() {
    	mAdSystem.hideAd();
    }

    public void setAdType( int type ) {
    	mAdSystem.setAdType(type);
    }

    /**
     * Start the line input.
     * @param type, input type.
     * @param text, text to display on screen.
     * @param btn1text, first button text.
     * @param btn2text, second button text.
     */
    public void startLineInput( int type, String text, String btn1text, String btn2text ) {
        mDialog.startLineInput(type, text, btn1text, btn2text);
    }
    
    /**
     * Stop line input.
     */
    public void stopLineInput() {
        mDialog.stopLineInput();
    }

    public void showAlertDialog(String text){
        mDialog.alert(text);
    }

    public int showPromptDialog(String text){
        return  mDialog.prompt(text);
    }

    public String showGetTextDialog(String title, int maxcnt, int flag, String text){
        return mDialog.getText(title, maxcnt, flag, text);
    }
    
    public String showGetPasswordDialog(String title, int maxcnt){
        return mDialog.getPassword(title, maxcnt);
    }


    public int sendSMS( String number, String message ) {
        try {
            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage(number, null, message, null, null);
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }
    
    /**
     * Open a take photo dialog.
     */
    public void takePhoto() {
        mDialog.takePhoto();
    }

    public void openFile() {
        mDialog.openFile();
    }
     
    public int login( String title, String uidtext, String pwdtext, Object[] uidpwd) {
        return mDialog.login(title, uidtext, pwdtext, uidpwd);
    }	    
            
    public void openWebDialog( String url ) {
        mDialog.openWebDialog(url);
    }
        
    public Object createDataChannel( int cobj ) {
        return new JNIDataChannel( cobj );
    }
    
	public void KZStartPurchase(int interval, int reqcount) {
	    mKZPurchase.startPurchase( interval, reqcount );
	}
    
    public void KZPayPurchase(String gameid, String areaid, String serverid, String accountid, 
                              String roleid, String payprice, String paymemo, 
                              String cburl, String channel,
                              String userdata, String paytype) {
        mKZPurchase.payPurchase(gameid, areaid, serverid, accountid, roleid, 
                                payprice, paymemo, cburl, 
                                channel, userdata, paytype);
    }
    
    public void KZFinishPurchase(String orderid) {
        mKZPurchase.finishPurchase( orderid );
    }
        
    public void KZStopPurchase() {
        mKZPurchase.stopPurchase();
    }
    
    public void gpStartPurchase(String url) {
        mGPPurchase.startPurchase(url);
    } 
        
    public void gpPayPurchase(String productId, String productType, String orderid, String userdata) {
        mGPPurchase.payPurchase(productId, productType, orderid, userdata);
    }
    
    public void gpFinishPurchase(String orderId) {
        mGPPurchase.finishPurchase(orderId);
    }
    
    public void gpStopPurchase(){
        mGPPurchase.stopPurchase();
    }
    
    public byte[] decryptFile(byte[] data, byte[] key, byte[] iv) {
        byte[] decryptData = null;
        try {
            DESKeySpec deskey = new DESKeySpec( key );
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyfactory.generateSecret(deskey);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, securekey, new IvParameterSpec(iv));
            decryptData = cipher.doFinal( data );
        } catch (Exception e) {}
        return decryptData;
    }
    
    public void scheduleLocalByDate( int year, int month, int day, int hours, int minutes, int seconds,
                                     String identify, 
                                     String alertbody, String alertaction, String userinfo  ) {
                mLocalPushNotification.scheduleLocal(year, month, day, hours, minutes, seconds, 
                identify, alertbody, alertaction, userinfo);
    }
    
    public void scheduleLocalByInterval( int interval,
                                         String identify, 
                                         String alertbody, String alertaction, String userinfo ) {
        mLocalPushNotification.scheduleLocal(interval,identify, alertbody, alertaction, userinfo);
    }
    
    public void cancelLocal( String identify ) {      
        mLocalPushNotification.cancelLocal(identify);
    }
    
    public void cancelAllLocal() {
        mLocalPushNotification.cancelAllLocal();
    }
    
    /**
     * Start a play movie object, and play it's showing a view on game frame.
     * @param url
     * @param x position
     * @param y position
     * @param width
     * @param height
     */
    public void playMovie( String url, int x, int y, int width, int height ) {
        mMoviePlayerHandler.play(url, x, y, width, height);
    }

    /**
     * Stop playing movie object, and remove the view from game frame.
     */
    public void stopMovie() {
        mMoviePlayerHandler.stop();
    }
	
    /**
     * Setup a backgroup image for display while preparing or filling cache files.
     */
	private void setupBackGround() {
		 InputStream ins = null;
		 AssetManager assets = mMainActivity.getAssets();
		 Drawable backgroundimage = null;
	         
		 try {
			 ins = assets.open("res/logo/bg.png");  
			 backgroundimage = Drawable.createFromStream(ins,  null);
		 } catch (Exception ex) {
			 ex.printStackTrace();
			 backgroundimage = null;
		 } finally {
			 try {
				 if( ins != null )  
					 ins.close();
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
	    
		 if( backgroundimage != null ) {
			 mBackGround = new ImageView(mMainActivity);			
			 mBackGround.setLayoutParams(
					 new android.view.ViewGroup.LayoutParams(
							 ViewGroup.LayoutParams.FILL_PARENT,
							 ViewGroup.LayoutParams.FILL_PARENT));
			 mBackGround.setImageDrawable(backgroundimage);
			 mBackGround.setScaleType(ImageView.ScaleType.FIT_XY);
			 mMainLayout.addView(mBackGround);
		 }
	}
	
	private void enableDimWakeLock() {
	    disableDimWakeLock();            
	    try {
	        mPowerManager = (PowerManager)mMainActivity.getSystemService(
	                Context.POWER_SERVICE);
	        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
	                mMainActivity.getPackageName());
	        mWakeLock.acquire();
	    } catch (Exception ex) {}		    
	}
	
	private void disableDimWakeLock() {
	    if( mWakeLock != null ){        
	        try {
	          mWakeLock.release();
	          mWakeLock = null;
	        } catch (Exception ex) {}
	    }		    
	}
	    
    /**
     * Read the config file: properties, http batches, hosts and default cookies.
     */
	private void readConfig( String fname ) {
		try {
			InputStream stream = JNIApp.class.getResourceAsStream(fname);
			if( stream == null )
				return ;
			XMLElement xml = XMLElement.parseStream(stream, "UTF-8");
	                
			XMLElement node = xml.findNode("properties");		                
			if( node != null ) {	         	                    
				Enumeration<?> em = node.enumerateAttributeNames();
				while( em.hasMoreElements() ){			                    
					String key = (String)em.nextElement();
					String value = node.getStringAttribute(key);
					nativeAddProperty(key, value);
					if( key.compareTo("dktpath") == 0 )
						mFileLoader.mDKTPath = value;
				}			
			}		
			node = xml.findNode("httpbatches");
			if( node != null ) {
				Enumeration<?> em = node.enumerateChildren();
				while( em.hasMoreElements() ) {
					XMLElement bnode = (XMLElement)em.nextElement();
					String mask = bnode.getStringAttribute("mask");
					String url = bnode.getStringAttribute("url");
					mFileLoader.setHttpBatch(mask, url);
				}
			}
			node = xml.findNode("hosts");
			if( node != null ) {
				Enumeration<?> em = node.enumerateChildren();
				while( em.hasMoreElements() ) {
					XMLElement bnode = (XMLElement)em.nextElement();
					String url = bnode.getStringAttribute("url");
					String ip = bnode.getStringAttribute("ip");
					mHttpHub.htHostTable.put(url, ip);
				}
			}	
			File vf = new File( mFileLoader.mCacheDir, String.format("v%d.dat",mVersionCode));
			if( vf.exists() == false ) {
				node = xml.findNode("cookies");
				if( node != null ) {
					Enumeration<?> em = node.enumerateChildren();
					while( em.hasMoreElements() ) {
						XMLElement bnode = (XMLElement)em.nextElement();
						JNIDomain domain = (JNIDomain)createDomain(bnode.getName());
						Enumeration<String> emp = bnode.enumerateAttributeNames();
						while( emp.hasMoreElements() ) {
							String key = emp.nextElement();
							String value = bnode.getStringAttribute(key);
							domain.setCookie(key, value, 0L, false);
						}
					}
				}
			}
		} catch( Exception ex ) {}
	}

	
    /**
     * New a thread for extract files from zip files.
     */
    private void extractCacheFile() {
    	Thread thread = new Thread(new Runnable(){
        	public void run() {
        		bExtractingFiles = true;
        		doExtractCacheFile();
        		bExtractingFiles = false;
        		extractfiledone.sendEmptyMessage(0);
        	}
        });
        thread.start();
    }

    /**
     * Do the extract cache file work, use a version file to mark that 
     * cache.zip has been extracted for this version.
     */
    private void doExtractCacheFile() {
        boolean extractfailed = false;
        String filename = "com/cache.zip";
        File vf = new File( mFileLoader.mCacheDir, String.format("v%d.dat",mVersionCode));
        if( vf.exists() == false ) {
	        try {
	            /* get the count of zip file */
	            int zipfilecount = 0;						
	            extractfile.sendEmptyMessage(0);
	    		InputStream zipInputStream = JNIApp.class.getResourceAsStream("/" + filename);
	    		if( zipInputStream == null ) {
		            try {
						int rawid = mMainActivity.getResources().getIdentifier("cache", "raw", mMainActivity.getPackageName() );
						if( rawid != 0 ) {
							zipInputStream = mMainActivity.getResources().openRawResource(rawid);
						}
		            } catch( Exception ex ) { 
		            	zipInputStream = null; 
		            }
	    		} 
		        if( zipInputStream != null ) { 
		            ZipInputStream zipInput = new ZipInputStream(zipInputStream);
		            while( true ) {                   
		                ZipEntry zipEntity = zipInput.getNextEntry();
		                if( zipEntity == null )
		                    break;
		                if( zipEntity.isDirectory() == false )
		                    zipfilecount++;
		            }
		            zipInput.close();
		            zipInputStream.close();
		            zipInput = null;
		            zipInputStream = null;
		        }
		        /* extract the zip file */
		        extractfile.sendEmptyMessage(3);
		        Message msg = new Message();
		        msg.what = 1;
		        msg.arg1 = zipfilecount;
		        extractfile.sendMessage(msg);
		        int extractcount = 0;
	    		zipInputStream = JNIApp.class.getResourceAsStream("/" + filename);
	    		if( zipInputStream == null ) {
		            try {
						int rawid = mMainActivity.getResources().getIdentifier("cache", "raw", mMainActivity.getPackageName() );
						if( rawid != 0 )
							zipInputStream = mMainActivity.getResources().openRawResource(rawid);
		            } catch( Exception ex ) { 
		            	zipInputStream = null; 
		            }
	    		} 
		        if( zipInputStream != null ) { 	  
		            byte[] readContent = new byte[1024];
		            int readCount = -1;
		            ZipInputStream zipInput = new ZipInputStream(zipInputStream);
		            while( true ) {                     
		                ZipEntry zipEntity = zipInput.getNextEntry();
		                if( zipEntity == null )
		                    break;
		                String entryName = zipEntity.getName();
		                File cacheFile = new File(mFileLoader.mCacheDir, entryName);
		                if( zipEntity.isDirectory() ) {
		                    if( cacheFile.exists() == false )
		                        cacheFile.mkdirs();
		                    continue;
		                }
		
		                if( cacheFile.exists() )
		                    cacheFile.delete();
		                FileOutputStream outputStream = new FileOutputStream(cacheFile);
		                readCount = zipInput.read(readContent, 0, 1024);
		                while( readCount > -1 ){
		                    outputStream.write(readContent, 0, readCount);
		                    readCount = zipInput.read(readContent, 0, 1024);
		                }
		                outputStream.close();               
		
		                Message msg2 = new Message();
		                msg2.what = 2;
		                extractcount++;
		                msg2.arg1 = extractcount;
		                extractfile.sendMessage(msg2);
		            }                             
		            zipInput.close();
		            zipInputStream.close();
		        }
	            vf.createNewFile();
	
	        } catch (Exception ex) {
	            extractfailed = true;
	        }			
            extractfile.sendEmptyMessage(3);
            extractfile.sendEmptyMessage(4);
        }

		 if( extractfailed ) {
			 String text = mProperties.get("ExtractError");
			 if( text != null ) 
				 mDialog.alert(text);
			 else
				 mDialog.alert("Extracting failed, please release some storage space and try again.");
			 exitApp();
		 }
    }   
    
	/**
	 * Native onpause interface, to pause native threads and ort should be queue an event on gl thread.
	 */
	public native void nativeOnPause();
	
    /**
     * Native onresume interface, to resume native threads and ort should be queue an event on gl thread.
     */
	public native void nativeOnResume();

	public native void nativeOnFileOpened( String filepath, int length );
	
	public native void nativeOnLineInput( int buttonindex, String utf8str );
	
    /**
     * Native event interface, tell the movie view was play done.
     */
	public native void nativeOnMoviePlayDone();
	
    /**
     * Native event interface, tell the movie view was touched.
     */	
    public native void nativeOnMovieTouched();
        
	/* following are native interfaces. */
	private native void nativeInit( int width, int height, int orientation );
	private native void nativeFree();
	private native void nativeUpdate();
	private native void nativeDraw();
	private native void nativeKeyEvent( int type, int code );
	private native void nativePenEvent( int penId, int type, int x, int y, int pressure );
	private native void nativeAccEvent( double x, double y, double z );
	private native void nativeAddProperty(String key, String value );
}
