/*
 * Holds one HTTP request and its result, shared by the requester, a worker thread and Update.
 * Status starts as READY. cancel makes it USERCANCELED for good, because setStatus ignores later
 * changes, and it also clears the native handle. The connection is set only while a worker runs
 * the request, so the header methods act only then.
 */
package com.zennobex.android.jgxcore;

import java.net.HttpURLConnection;

public class JNIHttpStub {

	public static final int JNIHTTP_READY 					= 0;
	public static final int JGMSHTTP_DONE 					= 1;
	public static final int JGMSHTTP_ERROR 					= 2;
	public static final int JGMSHTTP_USERCANCELED 			= 3;
	
	public static final String JNIHTTP_GET 					= "GET";
	public static final String JNIHTTP_POST			 		= "POST";
	
	private String iMethod 									= JNIHTTP_GET;
	private byte[] aSendData;
	private byte[] aRecvData;
	private int iStatusCode;
	private String sStatusMsg;
	/**
	 * Volatile because the worker polls it while Update sets it from another thread.
	 */
	private volatile int iNotified 							= 0;
	private long iDate 										= 0;
	private String sURL 									= null;
	private JNIHttpListener oListener 						= null;
	private HttpURLConnection oHttpConnection 				= null;
	/**
	 * Workers take the largest value first, and equal values go to the earliest queued; a stub
	 * needs a value of 0 or more to be selected.
	 */
	public int iPriority 									= 0;	
	private boolean sktPost 								= false;	
	private int iStatus 									= JNIHTTP_READY;
	/**
	 * Native handle passed to the native callbacks; 0 means none.
	 */
	public int iJNIPrivate 									= 0;
	
	public int getPriority() { return iPriority; }			
	public void setPriority(int priority) { iPriority = priority; }	
	
	public boolean isSocketPost() { return sktPost; }
	public void setSocketPost(boolean value) { sktPost = value; }

	public void cancel() {
		iStatus = JGMSHTTP_USERCANCELED;
		iJNIPrivate = 0;
	}
	
	public boolean IsCancelled() { return (iStatus == JGMSHTTP_USERCANCELED); }

	public String getURL() { return sURL; }
	public void setURL(String value) { sURL = value; }
	
	public String getMethod() { return iMethod; }
	/**
	 * Stored upper-cased; a null value throws.
	 */
	public void setMethod(String value) { iMethod = value.toUpperCase(); }	

	public long getDate() { return iDate; }
	public void setDate(long value) { iDate = value; }
	
	/**
	 * Takes effect only while a worker holds the connection and before it connects; failures are
	 * swallowed.
	 */
	public void addRequestHeader(String key, String value) {
		if (oHttpConnection != null) {
			try {
				oHttpConnection.setRequestProperty(key, value);
			}
			catch (Exception e) {
			}
		}
	}
	
	public String getRespondHeader(String key) { 
		if (oHttpConnection != null) {
			try {
				return oHttpConnection.getHeaderField(key);
			}
			catch (Exception e) {
			}
		}
		
		return null; 
	}
	
	public byte[] getRequestContent() { return aSendData; }
	public void setRequestContent(byte[] value) { aSendData = value; }
	
	public int getStatusCode() { return iStatusCode; }	
	public void setStatusCode(int value) { iStatusCode = value; }
	
	public String getStatusMsg() { return sStatusMsg; }	
	public void setStatusMsg(String value) { sStatusMsg = value; }
	
	public byte[] getRespondContent() { return aRecvData; }
	public void setRespondContent(byte[] value) { aRecvData = value; }
	
	public JNIHttpListener getListener() { return oListener; }
	public void setListener(JNIHttpListener listen) { oListener = listen; }
	
	public int getNotified() { return iNotified; }
	public void setNotified(int notify) { iNotified = notify; }
	
	public HttpURLConnection getConnection() { return oHttpConnection; }
	public void setConnection(HttpURLConnection conn) { oHttpConnection = conn; }

	public int getStatus() { return iStatus; }
	/**
	 * Once cancelled, the status stays USERCANCELED whatever is passed.
	 */
	public void setStatus(int status) { 
		if (iStatus != JGMSHTTP_USERCANCELED)
			iStatus = status; 
	}

}
