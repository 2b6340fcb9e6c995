package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JNIStream {

	private int pos = 0;
	private byte [] data = null;
	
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
			File file = new File(path);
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
	
	public int write(byte [] data) {
		return 0;
	}
	
	public int seek(int offset, int mode) {
		switch(mode) {
		case 0:
			pos = offset;
			break;
		case 1:
			pos += offset;
			break;
		case 2:
			pos = data == null ? 0 : data.length;
			break;
		}
		return 0;
	}
	
	public int tell() {
		return pos;
	}
}
