/*
 * Runs queued HTTP requests that answer with JSON. request() appends a stub to mRequestList, and
 * one or count worker threads running run() take the oldest one. Each worker sends a GET when
 * there are no params, otherwise a form-encoded POST, and parses the body into the stub. It then
 * posts the stub to handler, which calls the listener on the thread whose looper the Handler was
 * bound to at construction. close() ends the worker loops after their current request.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Vector;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHttpRequest implements Runnable {
	
	/**
	 * FIFO shared by the caller and the workers; all reads and writes of the list lock on it.
	 */
	private Vector<JSONHttpRequestStub> mRequestList = new Vector<JSONHttpRequestStub>();
	/**
	 * Checked by each worker on every pass; setting it false ends the loops.
	 */
	private boolean mRunning = false;
	private DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient();
	private Context mContext = null;
	
    /**
     * what 1 means success with parsed JSON, 0 means an HTTP status other than 200, and -1 means
     * an exception; that 0 or -1 becomes the errcode.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	JSONHttpRequestStub request = (JSONHttpRequestStub)msg.obj;
            if(msg.what == 1) {
            	// Listener is null after cancel, so a result for a request a worker had already
            	// taken is dropped silently.
            	if(request.mListener != null) {
            		request.mListener.OnJSONRequestDone(request);
            	}
            } else {
            	if(request.mListener != null) {
            		request.mListener.OnJSONRequestError(request, msg.what);
            	}            	
            }
        };
    };
    	
	public JSONHttpRequest(Context ctx) {
		mContext = ctx;
		mRunning = true;
		new Thread(this).start();
	}

	public JSONHttpRequest(Context ctx, int count) {
		mContext = ctx;
		mRunning = true;
		// The threads share the client, so its connections come from a thread-safe pool.
		mDefaultHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(mDefaultHttpClient.getParams(),
				mDefaultHttpClient.getConnectionManager().getSchemeRegistry()), mDefaultHttpClient.getParams());
		// With count 0 no worker starts, so queued requests are never sent.
		for(int i=0;i<count;i++) {
			new Thread(this).start();
		}
	}
	
	public JSONHttpRequestStub request(String url, List<NameValuePair> params, JSONHttpRequestListener listener, Object userdata) {
		JSONHttpRequestStub request = new JSONHttpRequestStub();
		
		request.mListener = listener;
		request.mURL = url;
		request.mUserData = userdata;
		request.mParams = params;
		
		synchronized (mRequestList) {
			mRequestList.add(request);
		}
		
		return request;
	}
	
	/**
	 * The cancel callback runs at once on the caller's thread, even if a worker is already sending
	 * the request.
	 */
	public void cancel(JSONHttpRequestStub request) {
		synchronized (mRequestList) {
			mRequestList.removeElement(request);
		}
		if(request.mListener != null) {
			request.mListener.OnJSONRequestCancel(request);
		}		
		request.mListener = null;
	}
	
	public void close() {
		this.mRunning = false;
		this.mRequestList.clear();
	}
	
	public void run() {
		while(mRunning) {
			JSONHttpRequestStub request = null;
			synchronized(mRequestList) {
				if(!mRequestList.isEmpty()) {
					request = mRequestList.firstElement();
					mRequestList.remove(0);
				}
			}
			
			if(request != null) {
				try {
					String url = request.mURL;
					HttpUriRequest httprequest = null;
					if(request.mParams == null) {
						httprequest = new HttpGet(url);
					} else {
						httprequest = new HttpPost(url);
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(request.mParams, HTTP.UTF_8);
						((HttpPost)httprequest).setEntity(entity);
					}
					
					// Turns off "Expect: 100-continue" so a POST body is sent with the headers
					// without waiting for the server.
					httprequest.getParams().setBooleanParameter("http.protocol.expect-continue", false);
					httprequest.addHeader("Cache-Control", "no-cache");
					httprequest.addHeader("Pragma", "no-cache");
					HttpHost proxy = this.getProxy();
		            if(proxy != null) {
		            	httprequest.getParams().setParameter("http.route.default-proxy", proxy);
		            	httprequest.addHeader("Accept", "*/*");
		            }
					HttpResponse response = mDefaultHttpClient.execute(httprequest);
		            // Only 200 counts as success; any other status, 204 included, is reported as
		            // error 0.
		            if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
		            	String jsoncode = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
						Object object = new JSONTokener(jsoncode).nextValue();
						// Exact class check: a top-level string or number still reports success
						// with both JSON fields null.
						if(object.getClass().equals(JSONObject.class)) {
							request.mJSONObject = (JSONObject)object;
						} else if(object.getClass().equals(JSONArray.class)) {
							request.mJSONArray = (JSONArray)object;
						}
						
						this.handler.obtainMessage(1, request).sendToTarget();
		            } else {
		            	this.handler.obtainMessage(0, request).sendToTarget();
		            }
				}catch(Exception e) {
					// Network failures and JSON parse errors both arrive here as error -1.
					this.handler.obtainMessage(-1, request).sendToTarget();
					e.printStackTrace();
				}
				
			} else {
				// The idle workers poll the queue every 100 ms.
				try {
					Thread.sleep(100);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null whenever WiFi is enabled and connection info is available; otherwise it returns
	 * the system default proxy if its port is positive, or null.
	 */
	private HttpHost getProxy() {
		HttpHost proxy = null;
        
		// 在wifi的情况下不改
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.isWifiEnabled()) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
            	return proxy;
            }
        }
        
		// 有端口时使用系统默认代理
		int port = Proxy.getDefaultPort();
		if (port > 0) {
			String host = Proxy.getDefaultHost();

			proxy = new HttpHost(host, port);
		}
        return proxy;
	}

}
