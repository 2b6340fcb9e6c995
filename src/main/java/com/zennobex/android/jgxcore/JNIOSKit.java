/*
 * Static file helpers that take path strings and return an int status, 0 on success and -1 on
 * failure; deleteFile and mkDir always return 0, and rmDir returns -1 only when the path is not an
 * existing directory.
 */
package com.zennobex.android.jgxcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class JNIOSKit {

	public static int copyFile(String src, String dst) {
		int result = 0;
		try (FileInputStream input = new FileInputStream(new File(src));
				FileOutputStream output = new FileOutputStream(dst)) {
			// Copies in 5 KB chunks; the output file is created or overwritten, and both streams
			// close even on error.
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
		File srcfile = new File(src);
		try (FileInputStream input = new FileInputStream(srcfile);
				FileOutputStream output = new FileOutputStream(dst)) {
			byte[] buf = new byte[5*1024];
			int len;
			while((len = input.read(buf))!=-1) {
				output.write(buf,0,len);
			}
			// The source is deleted only after every byte has been written, so a failed copy
			// leaves it in place.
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
		// The last part of the spec is a name pattern: * any run of characters, ? one character.
		File spec = new File(filespec).getAbsoluteFile();
		// Literal parts are quoted, e.g. "*.sav" becomes \Q\E.*\Q.sav\E and matches any name
		// ending in ".sav", with the dot taken literally.
		final String regex = "\\Q" + spec.getName().replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E";
		File[] files = spec.getParentFile().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		});
		// Null means either the directory could not be listed or nothing matched.
		return files == null || files.length == 0 ? null : files;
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
