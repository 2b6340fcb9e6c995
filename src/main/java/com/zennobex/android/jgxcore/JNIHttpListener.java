/*
 * Callbacks a request owner receives, on the thread calling JNIHttpHub.Update.
 */
package com.zennobex.android.jgxcore;

public interface JNIHttpListener {
	
	public int OnHttpOpen(JNIHttpStub stub);
	
	public int OnHttpError(JNIHttpStub stub);
	
	public int OnHttpDone(JNIHttpStub stub);
	
	public int OnHttpCancel(JNIHttpStub stub);

}
