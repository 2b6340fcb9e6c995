/*
 * Serves the engine's file requests from three sources: packaged assets under "res/", HTTP
 * downloads backed by a versioned disk cache, or an immediate 404 for any other scheme. Every
 * request becomes a LoaderStub in mStubs. Assets, cache hits and unknown schemes finish at once;
 * HTTP stubs finish when the hub calls OnHttpDone, OnHttpError or OnHttpCancel. update() then
 * removes finished stubs and reports each to native code with its engine object id, either as data
 * or as an error status.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

public class JNIFileLoader implements JNIHttpListener {

	public File mCacheDir = null;
	public File mTempDir = null;
	public String mAppCache = null;
	public String mDKTPath = null;

	private JNIApp mMainApp = null;
	/**
	 * These are {mask, url} pairs added by setHttpBatch; the first pair whose mask prefixes a url
	 * rewrites it.
	 */
	private Vector<String[]> mHttpBatches = new Vector<String[]>();
	/**
	 * Every stub not yet delivered or cancelled. nextFinished and findStub lock this Vector while
	 * scanning it.
	 */
	private Vector<LoaderStub> mStubs = new Vector<LoaderStub>();

	/**
	 * One file job of the engine object cobj; finished once it holds its data or an error status.
	 */
	private class LoaderStub {
		private int mCObj;
		private int mFlag;
		private int mVersion;
		private String mURL;
		private JNIHttpStub mHttpStub = null;
		private File mFile = null;
		/**
		 * The app cache name is written into the cache entry; it is empty when no app cache was
		 * set.
		 */
		private String mApp = "";
		/**
		 * This is the cached entry's date, or 0 without an entry; it is passed to the hub with the
		 * request.
		 */
		private long mDate = 0;
		private int mCachedVersion = 0;
		private boolean mDone = false;
		private byte[] mData = null;
		private int mStatus = 0;

		LoaderStub(String url, int flag, int version, int cobj) {
			mURL = url;
			mFlag = flag;
			mVersion = version;
			mCObj = cobj;
		}

		void finish(byte[] data, int status) {
			mData = data;
			mStatus = status;
			mDone = true;
		}
	}

	public JNIFileLoader(JNIApp app) {
		mMainApp = app;
		mCacheDir = new File(app.mMainActivity.getCacheDir(), "jgx");
		mCacheDir.mkdirs();
		mTempDir = new File(app.mMainActivity.getCacheDir(), "temp");
		mTempDir.mkdirs();
	}

	public Object loadFile(String url, int flag, int version, int async, int priority, int cobj) {
		return load(url, flag, version, async, priority, cobj, null);
	}

	public Object loadFileWithPost(String url, int flag, int version, int async, int priority, int cobj, byte[] postdata) {
		return load(url, flag, version, async, priority, cobj, postdata);
	}

	private LoaderStub load(String url, int flag, int version, int async, int priority, int cobj, byte[] postdata) {
		if (url.startsWith("dkt://")) {
			if (mDKTPath != null)
				url = mDKTPath + url.substring(6);
			else
				url = "res://" + url.substring(6);
		}
		LoaderStub stub = new LoaderStub(url, flag, version, cobj);
		if (url.startsWith("res://")) {
			// The 404 only matters when readAsset returned null, because update() reports data
			// whenever it is present.
			stub.finish(readAsset(url.substring(6)), HttpURLConnection.HTTP_NOT_FOUND);
		} else if (url.startsWith("http://")) {
			// Only GET requests use the cache; POST answers are never read from it or written to
			// it.
			if (postdata == null) {
				// The cache file sits in a two-digit slot directory; clearAppCache scans slots 00
				// to 31.
				stub.mFile = new File(mCacheDir, String.format("%02d/%s", TextKit.getCacheSlotNum(url), TextKit.getURLCacheName(url, mAppCache)));
				stub.mApp = (mAppCache != null) ? mAppCache : "";
				byte[] data = readEntry(stub);
				// A hit needs the entry's stored url to match and its version to equal the
				// requested one. A stale entry still leaves its date on the stub for the request.
				if (data != null && stub.mCachedVersion == version)
					stub.finish(data, 0);
			}
			if (!stub.mDone) {
				// The hub gets the batch-rewritten url, while mURL and the cache file stay keyed
				// by the original url.
				stub.mHttpStub = mMainApp.mHttpHub.request(getBatchURL(url), this, stub.mDate, async != 0, priority);
				if (postdata != null) {
					// the thread sets the method only after the hub's next Update, so this is in time
					stub.mHttpStub.setMethod(JNIHttpStub.JNIHTTP_POST);
					stub.mHttpStub.setRequestContent(postdata);
				}
			}
		} else {
			stub.finish(null, HttpURLConnection.HTTP_NOT_FOUND);
		}
		// Stubs that are already finished are added too, so their results reach the engine only on
		// the next update().
		mStubs.addElement(stub);
		return stub;
	}

	public void cancel(Object instance) {
		LoaderStub stub = (LoaderStub)instance;
		if (stub.mHttpStub != null)
			stub.mHttpStub.cancel();
		// Once removed, the stub is never reported, and later hub callbacks for it find nothing.
		mStubs.removeElement(stub);
	}

	public void setHttpBatch(String mask, String url) {
		mHttpBatches.addElement(new String[] { mask, url });
	}

	public void setAppCache(String name) {
		mAppCache = name;
	}

	public void closeAppCache() {
		mAppCache = null;
	}

	/**
	 * This deletes, in every slot directory, the cache files whose names start with domain
	 * followed by "_".
	 */
	public void clearAppCache(String domain) {
		String prefix = domain + "_";
		for (int i = 0; i < 32; i++) {
			File[] files = new File(mCacheDir, String.format("%02d", i)).listFiles();
			if (files == null)
				continue;
			for (int j = 0; j < files.length; j++) {
				if (files[j].getName().startsWith(prefix))
					files[j].delete();
			}
		}
	}

	/**
	 * Files under dir are deleted recursively, but the directories themselves are kept.
	 */
	public void clearSystemCache(String dir) {
		deleteFiles(new File(mCacheDir, dir));
	}

	/**
	 * Hands each finished stub to the engine, on the GL thread.
	 */
	public void update() {
		LoaderStub stub;
		// Stubs are taken out one at a time, and each scan starts from the front of the list.
		while ((stub = nextFinished()) != null) {
			if (stub.mData != null)
				nativeOnFileDone(stub.mCObj, stub.mData, stub.mData.length);
			else
				nativeOnFileError(stub.mCObj, stub.mStatus);
		}
	}

	private LoaderStub nextFinished() {
		synchronized (mStubs) {
			for (int i = 0; i < mStubs.size(); i++) {
				LoaderStub stub = mStubs.elementAt(i);
				if (stub.mDone) {
					mStubs.removeElementAt(i);
					return stub;
				}
			}
		}
		return null;
	}

	private LoaderStub findStub(JNIHttpStub httpstub) {
		synchronized (mStubs) {
			for (int i = 0; i < mStubs.size(); i++) {
				// Stubs are matched by identity, so only the hub stub this loader created is
				// found.
				if (mStubs.elementAt(i).mHttpStub == httpstub)
					return mStubs.elementAt(i);
			}
		}
		return null;
	}

	private String getBatchURL(String url) {
		for (int i = 0; i < mHttpBatches.size(); i++) {
			String[] batch = mHttpBatches.elementAt(i);
			if (url.startsWith(batch[0]))
				return batch[1] + url.substring(batch[0].length());
		}
		return url;
	}

	private byte[] readAsset(String name) {
		// Query, ";" parameters and "#" fragment are cut off, so "ui/a.png?v=2" opens
		// "res/ui/a.png".
		int pos = name.indexOf("?");
		if (pos >= 0)
			name = name.substring(0, pos);
		pos = name.indexOf(";");
		if (pos >= 0)
			name = name.substring(0, pos);
		pos = name.indexOf("#");
		if (pos >= 0)
			name = name.substring(0, pos);
		InputStream is = null;
		try {
			is = mMainApp.mAssetManager.open("res/" + name);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				baos.write(buf, 0, n);
			return baos.toByteArray();
		} catch (Exception e) {
			// Any failure, including a missing asset, yields null, which update() reports as an
			// error.
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the stub's cache entry: keeps its date and version on the stub and returns its content,
	 * or null when there is no entry for this url.
	 */
	private byte[] readEntry(LoaderStub stub) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(stub.mFile));
			// Two urls can share a cache file name, and the stored url tells them apart; a
			// mismatch counts as a miss.
			if (!dis.readUTF().equals(stub.mURL))
				return null;
			// The app cache name is skipped; reading it only keeps the stream aligned with
			// writeEntry's layout.
			dis.readUTF();
			long date = dis.readLong();
			byte[] data = new byte[(int)dis.readLong()];
			int version = dis.readInt();
			dis.readFully(data);
			// The date and version are set on the stub only after the whole entry has been read.
			stub.mDate = date;
			stub.mCachedVersion = version;
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the cache entry: url, app cache, server date, content length, version, then the content.
	 */
	private void writeEntry(LoaderStub stub, byte[] data, long date) {
		// Failures are ignored, so a download is still delivered even when its entry cannot be
		// written.
		DataOutputStream dos = null;
		try {
			stub.mFile.getParentFile().mkdirs();
			dos = new DataOutputStream(new FileOutputStream(stub.mFile));
			dos.writeUTF(stub.mURL);
			dos.writeUTF(stub.mApp);
			dos.writeLong(date);
			dos.writeLong(data.length);
			dos.writeInt(stub.mVersion);
			dos.write(data);
		} catch (Exception e) {
		} finally {
			try {
				dos.close();
			} catch (Exception e) {
			}
		}
	}

	private void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				deleteFiles(files[i]);
			else
				files[i].delete();
		}
	}

	public int OnHttpOpen(JNIHttpStub httpstub) {
		return 0;
	}

	public int OnHttpDone(JNIHttpStub httpstub) {
		LoaderStub stub = findStub(httpstub);
		if (stub == null)
			return 0;
		int status = httpstub.getStatusCode();
		byte[] data = httpstub.getRespondContent();
		// mFile is non-null only for cacheable GET requests, so only those store a 200 answer.
		if (status == HttpURLConnection.HTTP_OK && data != null) {
			if (stub.mFile != null)
				writeEntry(stub, data, httpstub.getDate());
			stub.finish(data, status);
		} else if (status == HttpURLConnection.HTTP_NOT_MODIFIED && stub.mFile != null && (data = readEntry(stub)) != null) {
			// not modified: the entry now holds this version too
			writeEntry(stub, data, stub.mDate);
			stub.finish(data, status);
		} else {
			// Any other status, or a 304 without a readable entry, ends the stub with that status
			// and no data.
			stub.finish(null, status);
		}
		return 0;
	}

	public int OnHttpError(JNIHttpStub httpstub) {
		LoaderStub stub = findStub(httpstub);
		if (stub != null)
			stub.finish(null, httpstub.getStatusCode());
		return 0;
	}

	/* a stub cancelled through cancel() is gone already; one the hub's Reset cancelled fails */
	public int OnHttpCancel(JNIHttpStub httpstub) {
		return OnHttpError(httpstub);
	}

	private native void nativeOnFileDone(int cobj, byte[] data, int length);
	private native void nativeOnFileError(int cobj, int status);
}
