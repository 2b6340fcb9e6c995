/*
 * Queues HTTP requests as stubs for worker threads and delivers their status callbacks on the
 * thread that calls Update. request() appends a stub to the async list, which the pool started by
 * initThread serves, or to the sync list, which one dedicated worker serves. A worker fetches the
 * stub, pushes it into the shared notify list, then blocks until Update dispatches the listener
 * callback and marks the stub notified. initThread must run before any request is served, and
 * freeThreads stops the workers and empties every list.
 */
package com.zennobex.android.jgxcore;

import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub {

	private JNIApp mMainApp = null;
	/**
	 * Pending requests for the single synchronous worker; each list is guarded by locking the list
	 * object itself.
	 */
	private Vector<JNIHttpStub> iSyncRequestList = new Vector<JNIHttpStub>();
	private Vector<JNIHttpStub> iAsyncRequestList = new Vector<JNIHttpStub>();
	/**
	 * Stubs reported by workers, filled by worker threads and drained by Update under this list's
	 * lock.
	 */
	private Vector<JNIHttpStub> iNotifyList = new Vector<JNIHttpStub>();
	private Vector<JNIHttpThread> iAsyncThreads = new Vector<JNIHttpThread>();
	private JNIHttpThread iSyncThread = null;
	/**
	 * Shared listener used by the native overload of request; it forwards each event to native
	 * code.
	 */
	private JNICommHttpListener iCommListener = new JNICommHttpListener();
	/**
	 * Explicit proxy from setProxy; when null or empty, getProxy falls back to system settings.
	 */
	private String sProxy = null;
	public Hashtable<String, String> htHostTable = new Hashtable<String, String>();
	/**
	 * Count of WML-typed responses seen by workers; once it is non-zero, a plain "wml" type no
	 * longer triggers a retry.
	 */
	public int wmlCount = 0;
	public String sPathProxy = null;									// Host (and path) that replaces the original host, e.g. "host:port/path"

	public JNIHttpHub(JNIApp mainApp) {
		mMainApp = mainApp; 
	}
	
	public void setProxy(String proxy) {
		sProxy = proxy; 
	}
	
	/**
	 * Returns the proxy as "host[:port]": an explicit value wins; otherwise null while Wi-Fi is
	 * enabled and reports connection info, else the system default host. For example, host "gate"
	 * with port 8080 gives "gate:8080", and the same host with port 80 gives "gate".
	 */
	@SuppressWarnings("deprecation")
	public String getProxy() {
		String sRet = null;
		if (sProxy == null || sProxy.length() <= 0) {
			WifiManager wifi = (WifiManager)mMainApp.mMainActivity.getSystemService(android.content.Context.WIFI_SERVICE);

			boolean bIsWifiExisting = false;

	        if (wifi != null && wifi.isWifiEnabled()) {
	            WifiInfo wifiInfo = wifi.getConnectionInfo();
	            if (wifiInfo != null) {
	            	bIsWifiExisting = true;
	            }
	        }

	        //If there is wifi exists, do not set proxy, otherwise, check whether the system proxy exists.
	        if (bIsWifiExisting) {
	        	sRet = null;
	        }
	        else {
				// A non-positive default port means there is no system proxy, so sRet stays null.
				int proxyPort = Proxy.getDefaultPort();
				if (proxyPort > 0) {
				    String proxyAddress = Proxy.getDefaultHost(); 
				    sRet = proxyAddress;
				    if (80 != Proxy.getDefaultPort()) {
				    	sRet += (":" + Proxy.getDefaultPort());
				    	// Proxy Url will be: "http://" + sProxy + path
				    }
				}
	        }
		}
		else {
			sRet = sProxy;
		}
		
		return sRet;
	}
	
	/**
	 * Starts nAsyncNum workers on the async list plus one on the sync list, all reporting into the
	 * same notify list; nAsyncNum 0 starts only the sync worker.
	 */
	public void initThread(int nAsyncNum) { 
		for(int i=0; i<nAsyncNum; ++i) {
			JNIHttpThread httpTask = new JNIHttpThread(this, iAsyncRequestList, iNotifyList);
			httpTask.Start();
			iAsyncThreads.addElement(httpTask);
		}
		
		iSyncThread = new JNIHttpThread(this, iSyncRequestList, iNotifyList);
		iSyncThread.Start(); 
	}
	
	/**
	 * Stop sets each worker's done flag and drops its connection; each loop exits at its next
	 * check of that flag.
	 */
	public void freeThreads() {
		final int nThreadSize = iAsyncThreads.size(); 
		for(int i=0; i<nThreadSize; ++i) {
			JNIHttpThread pThread = iAsyncThreads.elementAt(i);
			pThread.Stop();
		}
		
		if (iSyncThread != null)
			iSyncThread.Stop();
		iSyncThread = null;
		
		iSyncRequestList.removeAllElements();
		iAsyncRequestList.removeAllElements();
		iNotifyList.removeAllElements(); 
		iAsyncThreads.removeAllElements();
	}
	
	/**
	 * Queues a request handled on the Java side; date > 0 becomes If-Modified-Since, and a higher
	 * priority is served first within its list.
	 */
	public JNIHttpStub request(String url, JNIHttpListener listener, long date, boolean asynch, int priority) {
		JNIHttpStub stub = new JNIHttpStub();
		stub.setURL(url);
		stub.setDate(date);
		stub.setListener(listener);
		stub.setPriority(priority);
		
		if(asynch) {
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(stub);
			}
		}
		else {
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(stub);
			}
		}
		return stub;
	}
	
	/**
	 * Native-facing overload: callbacks reach native code through the shared listener, addressed
	 * by jni_pvt; a non-zero asynch selects the pool.
	 */
	public Object request(String url, int jni_pvt, int asynch, int priority, int reserved_iHead) {
		JNIHttpStub stub = new JNIHttpStub();
		stub.setURL(url);
		stub.setDate(0);
		stub.setListener(iCommListener);
		stub.iJNIPrivate = jni_pvt;
		stub.setPriority(priority);
		
		if(asynch != 0) {
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(stub);
			}
		}
		else {
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(stub);
			}
		}
		return stub;
	}

	/**
	 * Sends a cancel callback for each queued stub, empties both lists, then asks each worker to
	 * cancel its running stub. initThread must have run first, since iSyncThread is dereferenced.
	 */
	public void Reset() {
		int i;
		// 1. Cancel all pending request.
		synchronized (iSyncRequestList) {
			for(i=0; i<iSyncRequestList.size(); ++i) {
				JNIHttpStub stub = iSyncRequestList.elementAt(i);
				if(stub.getListener() != null) {
					stub.getListener().OnHttpCancel(stub);
				}
			}
			iSyncRequestList.removeAllElements();
		}
	
		synchronized (iAsyncRequestList) {
			for(i=0; i<iAsyncRequestList.size(); ++i) {
				JNIHttpStub stub = iAsyncRequestList.elementAt(i);
				if(stub.getListener() != null) {
					stub.getListener().OnHttpCancel(stub);
				}
			}
			iAsyncRequestList.removeAllElements();
		}
		
		// 2. Cancel the request each thread is running.
		for(i=0; i<iAsyncThreads.size(); ++i) {
			JNIHttpThread task = iAsyncThreads.elementAt(i);
			task.cancel();
		}
		iSyncThread.cancel();
	}

	/**
	 * Implemented in native code; each receives the handle stored in the stub.
	 */
	public native void nativeHttpStubOpen(int jgpvt);
	public native void nativeHttpStubDone(int jgpvt);
	public native void nativeHttpStubError(int jgpvt);
	public native void nativeHttpStubCancel(int jgpvt);

	/**
	 * Forwards events only while the handle is non-zero; JNIHttpStub.cancel zeroes it, so later
	 * events for a cancelled stub stop reaching native code.
	 */
	private class JNICommHttpListener implements JNIHttpListener {
		public int OnHttpOpen(JNIHttpStub stub) {
			if (stub.iJNIPrivate != 0) 
				nativeHttpStubOpen(stub.iJNIPrivate);
			
			return 0;
		};
		
		public int OnHttpError(JNIHttpStub stub) {
			if (stub.iJNIPrivate != 0) 
				nativeHttpStubError(stub.iJNIPrivate);
			
			return 0;
		};
		
		public int OnHttpDone(JNIHttpStub stub) {
			if (stub.iJNIPrivate != 0) 
				nativeHttpStubDone(stub.iJNIPrivate);
			
			return 0;
		};
		
		public int OnHttpCancel(JNIHttpStub stub) {
			if (stub.iJNIPrivate != 0) 
				nativeHttpStubCancel(stub.iJNIPrivate);
			
			return 0;
		}; 	
	}
	 
	/**
	 * Must run on the thread meant to receive callbacks. Each worker blocked in AddNotifyList
	 * resumes once its stub is marked notified here. One call delivers everything queued, then
	 * empties the list.
	 */
	public void Update() {
		synchronized(iNotifyList) {
			int i = 0;
			int listSize = iNotifyList.size();
	
			// 1. Call the Status Notification.
			try {
				for(i=0; i<listSize; ++i) {
					JNIHttpStub stub = iNotifyList.elementAt(i);
					if(stub != null) {
						// READY is queued just before connecting and DONE or ERROR after
						// completion; a stub with any other status is still marked notified.
						switch(stub.getStatus()) {
						case JNIHttpStub.JNIHTTP_READY:
							if(stub.getListener() != null) {
								stub.getListener().OnHttpOpen(stub);
							}
							break;
						case JNIHttpStub.JGMSHTTP_DONE:
							if(stub.getListener() != null) {
								stub.getListener().OnHttpDone(stub);
							}
							break;
						case JNIHttpStub.JGMSHTTP_ERROR:
							if(stub.getListener() != null) {
								stub.getListener().OnHttpError(stub);
							}
							break;
						case JNIHttpStub.JGMSHTTP_USERCANCELED:
							if(stub.getListener() != null) {
								stub.getListener().OnHttpCancel(stub);
							}
							break;	
						}
						// Releases the worker that is polling this stub.
						stub.setNotified(1);
					}
				}
			}
			catch(Exception e) {
				// Remove the stubs handled before the failure and let the failing one go; the rest
				// stay queued.
				iNotifyList.elementAt(i).setNotified(1);
				for(int j=0; j<=i; ++j) {
					iNotifyList.removeElementAt(0);
				}
				return;
			}
			
			// 2. Remove stubs.
			if(listSize > 0) { 
				try {
					 iNotifyList.removeAllElements();
				}
				catch(Exception e) {
				}
			}
		}
	}
}
