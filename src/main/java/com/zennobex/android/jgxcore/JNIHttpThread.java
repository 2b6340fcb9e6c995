/*
 * Worker that serves one shared request list. It repeatedly removes the highest-priority stub,
 * fetches it with HttpURLConnection, and hands the stub to the shared result list at the READY
 * stage and again when finished. Each time, it blocks until JNIHttpHub.Update marks the stub
 * notified. The lists belong to the hub and are locked by identity. A WML-typed response is
 * treated as a WAP gateway page and retried, up to three attempts.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class JNIHttpThread implements Runnable{

	private JNIHttpHub mHttpHub = null;
	private Vector<JNIHttpStub> vRequestList = null;
	private Vector<JNIHttpStub> vResultList = null;
	private Thread oThread = null;	
	private HttpURLConnection oConnection = null;
	private JNIHttpStub oCurStub = null;
	/**
	 * Set to 1 by Stop; this ends the run loop and any wait in AddNotifyList.
	 */
	private volatile int iDone = 0;
	
	public JNIHttpThread(JNIHttpHub httphub, Vector<JNIHttpStub> req, Vector<JNIHttpStub> ret) {
		mHttpHub = httphub;
		vRequestList = req;
		vResultList = ret;
		oThread = new Thread(this);
	}

	/**
	 * If the thread is live, its current stub is cancelled and a fresh Thread object is started in
	 * its place.
	 */
	public void Start() {
		if(oThread.isAlive())
		{
			cancel();
			oThread = new Thread(this);
		}
		
		oThread.start();
	}
	
	public void Stop() {
		iDone = 1;	
		
		try
		{	
			if (oConnection != null)
				oConnection.disconnect();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * The callback runs on the calling thread, not through Update, and before the stub clears its
	 * native handle, so a native listener still receives this cancel.
	 */
	public void cancel() {
		if(oCurStub != null)
		{
			if(oCurStub.getListener() != null) 
				oCurStub.getListener().OnHttpCancel(oCurStub);
			oCurStub.cancel();
		}
	}

	public void run() { 
		int nReqSize, i,  curp, curid;
		JNIHttpStub stub = null;
		int nRet;

		try {
			while(1 != iDone) {
				curp = -1;
				curid = -1;
				oCurStub = null;
				synchronized(vRequestList) {
					nReqSize = vRequestList.size();
					// Pick the pending request with the highest priority.
					for(i = 0; i < nReqSize; ++i)
					{
						stub = vRequestList.elementAt(i); 
						// Strictly greater keeps the earliest of equal priorities; because curp
						// starts at -1, negative priorities are never picked.
						if(stub.iPriority > curp) {
							curp = stub.iPriority;
							oCurStub = stub;
							curid = i;
						}
					}

					if(oCurStub != null) {
						vRequestList.removeElementAt(curid);
					}
				}
				try {
					if(oCurStub != null) {
						i = 0;
						// DoRequest returns 1 only in the gateway case, so three such results in a
						// row end as an error; each attempt is followed by a 200 ms pause.
						do {
							nRet = DoRequest(oCurStub); 
							++i;
							Thread.sleep(200);
						}while(nRet == 1 && i < 3);
						// A WAP gateway answered every attempt: the request ends as an error.
						if(nRet == 1) {
							oCurStub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
							AddNotifyList(oCurStub);
						}
					}
					// Pause between polls of the list; an interrupt is ignored and the loop
					// continues.
					Thread.sleep(200);
				}
				catch(InterruptedException e) {
				}
			}
		}
		catch(Exception e) {
		} 
	}

	private int DoRequest(JNIHttpStub stub) {
		
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = null;
		boolean bUseIs = false;
		boolean bUseOs = false;
		boolean bUseBaos = false;
		boolean wapSolution = false;
		boolean bCMWap = false;
		
		try {
			String sURL = stub.getURL();
			if (mHttpHub.sPathProxy != null && mHttpHub.sPathProxy.length() > 0) {
				int j = sURL.indexOf("/", 7);
				if (j < 0)
					j = sURL.length();
				
				int k = sURL.indexOf("vendor.example");
				
				if (k > 0 && k < j) {
					k = sURL.indexOf(".", 7);
					if (k >= 0) {
						String sHost = sURL.substring(7, k);
						sURL = "http://" + mHttpHub.sPathProxy + sURL.substring(j);
					}
				}
			}
			
			int nIndex = sURL.indexOf("/", 7);
			if (nIndex < 0)
				nIndex = sURL.length();
			// The host is taken after the optional rewrite, so it names the path proxy when one
			// was applied.
			String sHost = sURL.substring(7, nIndex);
			String sProxy = mHttpHub.getProxy();
			boolean bUseProxy = (sProxy != null && sProxy.length() > 0);
			
			// In proxy form the proxy becomes the URL host, and the real host travels in the
			// X-Online-Host header.
			if (bUseProxy) { 
				sURL = "http://" + sProxy + sURL.substring(nIndex); 
			}
			
			// A host without a dot is rejected and reported as an error.
			if (sHost.indexOf(".") < 0)
				throw new Exception("Error of host!"); 
			
			// Each cancel check throws into the catch, which sets ERROR; setStatus refuses to
			// overwrite USERCANCELED, so the stub is delivered as cancelled.
			if(stub.IsCancelled())
				throw new Exception("User cancel!");
			URL urlRequest = new URL(sURL);
			oConnection = (HttpURLConnection) urlRequest.openConnection();
			stub.setConnection(oConnection);

			oConnection.setDoInput(true);
			oConnection.setDoOutput(true);
			oConnection.setUseCaches(false);
			
			if (bUseProxy) {
				oConnection.setRequestProperty("X-Online-Host", sHost);
				oConnection.setRequestProperty("Accept", "*/*");
			}
			oConnection.setRequestProperty("Content-type", "application/octet-stream");
			
			oConnection.setRequestProperty("Cache-Control", "no-cache");
			oConnection.setRequestProperty("Pragma", "no-cache");
			
			// Ask for gzip-compressed responses.
			String sContentEncoding = "gzip";
			
			oConnection.setRequestProperty("Accept-Encoding", sContentEncoding);
			
			// Reports READY and blocks until Update has called OnHttpOpen, so that listener can
			// still set the method, body or headers before they are applied.
			AddNotifyList(stub);
			
			oConnection.setRequestMethod(stub.getMethod());
			
			if(stub.getDate() > 0)
				oConnection.setIfModifiedSince(stub.getDate());
			
			if(stub.IsCancelled())
				throw new Exception("User cancel!");
			oConnection.connect();
			  
			if(stub.getRequestContent() != null && stub.getRequestContent().length > 0) {
				os = oConnection.getOutputStream();
				bUseOs = true;
				os.write(stub.getRequestContent());
				os.close();
				bUseOs = false;
				os = null;
			}

			// The status code and message are stored for every response; only codes below 300 read
			// a body.
			int statusCode = oConnection.getResponseCode();
			stub.setStatusCode(statusCode);
			stub.setStatusMsg(oConnection.getResponseMessage());
			String respondType = oConnection.getContentType();
			if(statusCode < 300) {
				if (respondType != null) {
					respondType = respondType.toLowerCase();
					// "wmlc" always counts as a gateway reply, while plain "wml" counts only while
					// wmlCount is 0, so later wml responses are read as content.
					if (respondType.indexOf("wmlc") >= 0) {
						mHttpHub.wmlCount += 1;
						bCMWap = true;
						throw new Exception("CMCC-WAP?");
					}
					else if (respondType.indexOf("wml") >= 0 && mHttpHub.wmlCount == 0) {
						mHttpHub.wmlCount += 1;
						wapSolution = true;
						throw new Exception("CMCC-WAP?");
					}
				}	
				
				if(stub.IsCancelled())
					throw new Exception("User cancel!");
				is = oConnection.getInputStream();

				byte[] buffer = new byte[512];
				int dataCount = 0;
				baos = new ByteArrayOutputStream();
				bUseIs = true;
				bUseBaos = true;
				while(true){
					dataCount = is.read(buffer);
					if(dataCount == -1)
						break;
					if(stub.IsCancelled())
						throw new Exception("User cancel!");
					baos.write(buffer, 0, dataCount);
				}
				
				// The body is fully buffered before decoding; gzip is unpacked, and any other
				// encoding is copied unchanged.
				String sCE = oConnection.getContentEncoding();
				if (sCE != null && !(sCE.equals(""))) {
					InputStream zis = new ByteArrayInputStream(baos.toByteArray());
					if (sCE.toLowerCase().indexOf("gzip") > -1) {
						zis = new GZIPInputStream(zis);
					}
					
					ByteArrayOutputStream baosDecode = new ByteArrayOutputStream();
					
					while ((dataCount = zis.read(buffer)) != -1) {
						baosDecode.write(buffer, 0, dataCount);
					}
					
					stub.setRespondContent(baosDecode.toByteArray());
					
					zis.close();
				}
				else {
					stub.setRespondContent(baos.toByteArray());
				}
				
				baos.close();
				bUseBaos = false;
				baos = null;
	
				// Stores the server date, which a later request can pass back as its
				// If-Modified-Since date.
				stub.setDate(oConnection.getDate());
			}
			else {
				stub.setRespondContent(null);
			}

			if(stub.getStatus() != JNIHttpStub.JGMSHTTP_ERROR)
				stub.setStatus(JNIHttpStub.JGMSHTTP_DONE);
			
			AddNotifyList(stub);
			return 0;

		} catch(Exception e) {
			// Gateway cases skip this block and return 1 without notifying; every other failure,
			// including a cancel, is reported here and ends the request.
			if (!wapSolution && !bCMWap) {
				try {
					stub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
					AddNotifyList(stub);
				} catch(Exception e1) {
					e1.printStackTrace();
				}
				return 0;
			}
		} finally {
			// Runs on every path and drops the stub's connection, so the header accessors return
			// nothing afterwards.
			try {
				stub.setConnection(null);
				if (bUseOs)
					os.close();
				if (bUseIs && is != null)
					is.close();
				if (bUseBaos)
					baos.close();
				if(oConnection != null) {
					oConnection.disconnect();
					oConnection = null;
				}
			} catch(Exception e2) {}
		}

		// A WAP gateway answered instead of the server; the caller retries.
		return 1;
	}

	/**
	 * Does nothing after Stop. Otherwise it queues the stub and polls every 100 ms until Update
	 * marks it notified or Stop is called.
	 */
	private void AddNotifyList(JNIHttpStub stub) throws InterruptedException {
		if(1 != iDone) {
			stub.setNotified(0);
			synchronized(vResultList) {
				vResultList.addElement(stub);
			}
		} else {
			return;
		}

		while (stub.getNotified() == 0 && iDone == 0) {
			Thread.sleep(100);
		}
	}
	
	/**
	 * Returns 1 while a stub is being processed, otherwise 0.
	 */
	public int isBusy() {
		return (oCurStub != null) ? 1 : 0;
	}
	
	public String getInfo() {
		return (oCurStub != null) ? oCurStub.getURL() : "Free";
	}
}
