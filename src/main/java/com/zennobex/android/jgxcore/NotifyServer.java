/*
 * Keeps a queue of signed purchase data and signatures and posts each entry to a verification URL
 * on a background thread until the server answers "OK". Entries are added with insertData, written
 * to a file in the app's files directory after every change, and read back in the constructor. The
 * worker thread walks the queue with a cursor and retries failed entries after growing delays. It
 * may route the request through the system default proxy. Calling close stops the loop and saves
 * the queue once more.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NotifyServer implements Runnable {
	private Context mContext;
	private DefaultHttpClient mDefaultHttpClient;
	private final String SIGNDATA = "signedData";
	private final String SIGNATURE = "signature";
	private final String APPID = "appId";
	private final String FILE_NAME = "gppsigneddata.dat";
	private String mNotifyURL = "http://p.verify.example/paypal/verifyGooglePlay.jsp";
	/**
	 * Delay in milliseconds before each try, indexed by mTryCount: 0, 1, 5, 10 and 60 minutes;
	 * after five failed tries an entry is skipped but kept in the queue.
	 */
	private final long[] mTryTime = { 0, 60000, 5 * 60000, 10 * 60000, 60 * 60000 };
	private boolean mRunning = false;
	/**
	 * Shared by the worker thread and callers of insertData, so every read or change is made
	 * inside a block synchronized on it.
	 */
	private Vector<SignedInfo> mSignedInfoStore = new Vector<SignedInfo>();
	
	class SignedInfo {
		public String mSignedData = "";
		public String mSignature = "";
		public int mTryCount = 0;
		public long mRequestTime = 0;
	}
	
	public NotifyServer(Context ctx) {
		mContext = ctx;
		mDefaultHttpClient = new DefaultHttpClient();
		// Loading runs before the thread starts so that stored entries are picked up on the first
		// pass.
		load();
		mRunning = true;
		new Thread(this).start();
	}
	
	public void close() {
		// The loop sees this only after its current request and 500 ms sleep end.
		mRunning = false;
		save();
	}
	
	public void setNotifyURL(String url) {
		if (!TextUtils.isEmpty(url)) {
			mNotifyURL = url;
		}
	}
	
	public void insertData(String signedData, String signature) {
		synchronized (mSignedInfoStore) {
			SignedInfo signedinfo = new SignedInfo();
			signedinfo.mSignedData = signedData;
			signedinfo.mSignature = signature;
			signedinfo.mRequestTime = System.currentTimeMillis();
			mSignedInfoStore.add(signedinfo);
		}
		save();
	}

	@Override
	public void run() {
		int it = 0;
		while (mRunning) {
			SignedInfo signedinfo = null;
			synchronized (mSignedInfoStore) {
				// The cursor can point past the end after removals, so it wraps back to the first
				// entry.
				if (it < 0 || it >= mSignedInfoStore.size()) {
					it = 0;
				}
				for (; it < mSignedInfoStore.size(); ++it) {
					signedinfo = mSignedInfoStore.elementAt(it);
					if (signedinfo.mTryCount >= mTryTime.length) {
						signedinfo = null;
						continue;
					}
					// An entry is due once its wait has passed since the last try; for example,
					// with mTryCount 2 and mRequestTime at T, it is sent after T plus 300000 ms.
					if (signedinfo.mRequestTime + mTryTime[signedinfo.mTryCount] < System.currentTimeMillis()) {
						break;
					}
					signedinfo = null;
				}
			}
			
			if (signedinfo != null) {
				try {
					// Stamped before sending, so the next delay counts from the start of this try.
					signedinfo.mRequestTime = System.currentTimeMillis();
					
					String requestURL = mNotifyURL;
					int posIndex = requestURL.indexOf("/", 7);
					if (posIndex < 0) {
						posIndex = requestURL.length();
					}
					String hostName = requestURL.substring(7, posIndex);
					
					String proxyStr = getProxy();
					if (proxyStr != null && proxyStr.length() > 0) {
						// Through a proxy, the request goes to the proxy address with the original
						// path, and X-Online-Host carries the real host.
						requestURL = "http://"+proxyStr+requestURL.substring(posIndex);
					}
					
					List<NameValuePair> params = new ArrayList<NameValuePair>();   
			        params.add(new BasicNameValuePair(SIGNDATA, signedinfo.mSignedData));
			        params.add(new BasicNameValuePair(SIGNATURE, signedinfo.mSignature));
			        params.add(new BasicNameValuePair(APPID, mContext.getPackageName()));
			        
					HttpPost httprequest = new HttpPost(requestURL);

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			        httprequest.setEntity(entity);
					
					httprequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
					httprequest.addHeader("Cache-Control", "no-cache");
					httprequest.addHeader("Pragma", "no-cache");
					
					if (proxyStr != null) {
						httprequest.addHeader("X-Online-Host", hostName);
						httprequest.addHeader("Accept", "*/*");
					}
					
					HttpResponse httpResponse = mDefaultHttpClient.execute(httprequest);    
					String responseContent = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
					if (200 == httpResponse.getStatusLine().getStatusCode() && "OK".equals(responseContent)) {
						// success
						synchronized (mSignedInfoStore) {
							// The cursor is not advanced here because removing the entry shifts
							// the next one into the same index.
							mSignedInfoStore.remove(signedinfo);
							save();
						}
					}
					else {
						// error
						++signedinfo.mTryCount;
						// Moving the cursor on lets the other entries be tried before this one
						// again.
						++it;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					// error
					++signedinfo.mTryCount;
					++it;
				}
			}
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when Wi-Fi is enabled and has connection info; otherwise returns "host" or
	 * "host:port" of the default proxy, leaving out port 80.
	 */
	private String getProxy() {
		WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.isWifiEnabled()) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				return null;
			}
		}
        int port = android.net.Proxy.getDefaultPort();
        if (port > 0) {
        	String ret = Proxy.getDefaultHost();
            if (80 != Proxy.getDefaultPort()) {
            	ret += ":"+Proxy.getDefaultPort();	
            }
            return ret;
        }
        return null;
	}
	
	private void load() {
		mSignedInfoStore.clear();
		try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(mContext.getFilesDir(), FILE_NAME)))) {
			int n = dis.readInt();
			for (int i = 0; i < n; ++i) {
				SignedInfo signedinfo = new SignedInfo();
				// Try counts and times are not stored, so each loaded entry starts again with a
				// zero delay.
				signedinfo.mRequestTime = System.currentTimeMillis();
				signedinfo.mSignedData = dis.readUTF();
				signedinfo.mSignature = dis.readUTF();
				mSignedInfoStore.add(signedinfo);
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void save() {
		// The file holds an int count followed by a modified-UTF-8 signed-data and signature pair
		// for each entry.
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mContext.getFilesDir(), FILE_NAME)))) {
			synchronized (mSignedInfoStore) {
				dos.writeInt(mSignedInfoStore.size());
				for (int i = 0; i < mSignedInfoStore.size(); ++i) {
					SignedInfo signedinfo = mSignedInfoStore.elementAt(i);
					dos.writeUTF(signedinfo.mSignedData);
					dos.writeUTF(signedinfo.mSignature);
				}
			}
			dos.flush();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
