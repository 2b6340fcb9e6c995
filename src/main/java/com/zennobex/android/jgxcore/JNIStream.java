package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class JNIStream {

	private int pos = 0;
	private byte [] data = null;
	private File file = null;
	
	public boolean open(JNIApp app, String path) {
		boolean ok = true;
		
		if (path.startsWith("res://")) {
			String filepath = "res/" + path.substring(6);

			InputStream is = null;
			try {
				is = app.mAssetManager.open(filepath);
			} catch(IOException e) {
			}
			if(is != null) {
				try {
					byte[] buf = new byte[256];
					
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					int len;
					do {
						len = is.read(buf);
						if(len > 0) {
							stream.write(buf, 0, len);
						}
					} while(len>=0);
					
					data = stream.toByteArray();
					stream.close();
					is.close();
				} catch(IOException e) {
					ok = false;
				}
			} else {
				ok = false;
			}
		} else {
			file = new File(path);
			if(file.exists() && file.canRead()) {
				int len = (int)file.length();
				data = new byte[len];		
				
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					fis.read(data);
					fis.close();
				} catch(Exception e) {
					data = null;
					ok = false;
				}
			} else if(!file.exists()) {
				// A missing file still opens successfully as an empty stream; write's "rw"
				// RandomAccessFile will create it.
				data = new byte [0];
			} else {
				ok = false;
			}
		}

		return ok;
	}
	
	public void close() {
		data = null;
	}
	
	public byte [] read(int len) {
		byte [] result = null;
		
		if(data == null) {
			result = null;
		} else {
			// Reads are cut short at the end, e.g. 10 bytes with pos 7 make read(5) return 3
			// bytes, and a read at the end returns an empty array.
			int reallen = data.length - pos;
			if(len <= reallen) {
				reallen = len;
			}
			
			result = new byte [reallen];
			System.arraycopy(data, pos, result, 0, reallen);
			pos += reallen;
		}
		return result;
	}
	
	public int write(byte [] buf) {
		// Only plain paths are writable; res:// streams have no file.
		if(file == null || data == null)
			return 0;
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.seek(pos);
			raf.write(buf);
			raf.close();
		} catch(IOException e) {
			return 0;
		}
		// Grows the in-memory copy when a write runs past its end, so it keeps matching the file
		// just written.
		if(pos + buf.length > data.length)
			data = Arrays.copyOf(data, pos + buf.length);
		System.arraycopy(buf, 0, data, pos, buf.length);
		pos += buf.length;
		return buf.length;
	}
	
	/**
	 * Mode 0 is absolute, 1 is relative to pos and 2 is relative to the end; other modes leave pos
	 * unchanged, and the result is always 0.
	 */
	public int seek(int offset, int mode) {
		switch(mode) {
		case 0:
			pos = offset;
			break;
		case 1:
			pos += offset;
			break;
		case 2:
			pos = (data == null ? 0 : data.length) + offset;
			break;
		}
		return 0;
	}
	
	public int tell() {
		return pos;
	}
}
