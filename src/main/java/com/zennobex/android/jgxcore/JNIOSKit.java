package com.zennobex.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class JNIOSKit {

	public static int copyFile(String src, String dst) {
		int result = 0;
		try {
			FileInputStream input = new FileInputStream(new File(src));
			FileOutputStream output = new FileOutputStream(dst);
			byte[] buf = new byte[5*1024];
			int len;
			while((len = input.read(buf))!=-1) {
				output.write(buf,0,len);
			}
		}catch (FileNotFoundException e) {
			result = -1;
		} catch (IOException e) {
			result = -1;
		}

		return result;
	}	
	public static int moveFile(String src, String dst) {
		int result = 0;
		try {
			File srcfile = new File(src);
			FileInputStream input = new FileInputStream(srcfile);
			FileOutputStream output = new FileOutputStream(dst);
			byte[] buf = new byte[5*1024];
			int len;
			while((len = input.read(buf))!=-1) {
				output.write(buf,0,len);
			}
			srcfile.delete();
		}catch (FileNotFoundException e) {
			result = -1;
		} catch (IOException e) {
			result = -1;
		}

		return result;
	}	
	public static int deleteFile(String src) {
		int ret = 0;
		
		File file = new File(src);
		file.delete();
		return ret;
	}

	public static File[] findFile(String filespec) {
		return null;
	}
	public static int mkDir(String dirname) {
		File dir = new File(dirname);
		dir.mkdirs();
		return 0;
	}
	public static int rmDir(String dirname) {
		int result = 0;
		File dir = new File(dirname);
		if(dir.exists() && dir.isDirectory()) {
			dir.delete();
		} else {
			result = -1;
		}
		return result;
	}
}
