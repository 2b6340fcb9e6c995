package com.zennobex.android.jgxcore;

import java.security.MessageDigest;

public class SHACode {

	/**
	 * Get the SHA-1 code of a string.
	 * @param text
	 * @return lower case hex string of the digest.
	 */
	public static String getCode( String text ) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for( int i=0; i<digest.length; i++ )
			sb.append(String.format("%02x", digest[i] & 0xff));
		return sb.toString();
	}
}
