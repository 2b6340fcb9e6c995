/*
 * Stores string cookies keyed by name and persists them to a file. The constructor loads the file
 * and drops cookies whose absolute expiry time has passed. setCookie updates the table and
 * rewrites the whole file. getCookieURI joins the non-local, unexpired cookies into key=value
 * pairs, percent-encoding each value as UTF-8. The file holds a record count followed by the
 * records written by Cookie.write.
 */
package com.zennobex.android.jgxcore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class JNIDomain {		
	
	private File mFile = null;
		
	public class Cookie{
		public String sKey;
		public String sVal;
		/**
		 * Absolute expiry time in milliseconds since the epoch; 0 means the cookie never expires.
		 */
		public long   iExpire=0;
		public boolean iLocal=false;		 
		
		public void read( DataInputStream buf ){
	
			try{
				sKey = buf.readUTF();
				// An empty key marks the placeholder record that write emits for a cookie lacking
				// a key or value. It gets iExpire 0, so the loader keeps it under the empty key.
				if( sKey.length()<=0 ){
					sVal = null;
					iExpire = 0;
					iLocal = true;
				}else{
					sVal = buf.readUTF();				
					iExpire = buf.readLong();
					iLocal = buf.readBoolean();
				}						
			}catch( IOException e ){
				iExpire = 0;
			}
		}
		
		// A failed write stops the save at this record; the cookie keeps its expiry.
		public void write( DataOutputStream buf ) throws IOException {
			if( sVal!=null && sKey!=null ) {
				buf.writeUTF( sKey );
				buf.writeUTF( sVal );
				buf.writeLong(iExpire);
				buf.writeBoolean(iLocal);
			}else{
				buf.writeUTF( "" );
			}
		}
	}
	
	private Hashtable<String,Cookie> htCookies = new Hashtable<String,Cookie>();
	
	public JNIDomain( File file ){
		mFile = file;
		DataInputStream fi = null;
		FileInputStream fis = null;
		
		try{
			if( mFile.canRead() ){
				fis = new FileInputStream( mFile );
				fi = new DataInputStream( fis );		
			}
			
			if( fi!=null )
			{
				long curtime = System.currentTimeMillis();
				// A missing or empty file throws here and is caught below, leaving the table
				// empty.
				int n = fi.readInt();
				for( int i=0; i<n; i++ )
				{
					Cookie cookie = new Cookie();
					cookie.read( fi );					
					if( cookie.iExpire>curtime || cookie.iExpire ==0 )
					{
						htCookies.put( cookie.sKey, cookie );							
					}
					
				}
			}
		}catch( Exception e ){
			
		}finally{
			try{
				if( fis!=null ) fis.close();
				if( fi!=null ) fi.close();
			}catch( Exception e ){}
		}
	}
	
	
	public void saveCookie(){
		
		DataOutputStream data = null;
		try{
			// Opening the stream truncates the file, so with no cookies the file is left empty. If
			// opening fails, mFile becomes null and later saves do nothing.
			if( mFile!=null )
				data = new DataOutputStream(new FileOutputStream( mFile ));
		}catch( Exception e ){
			mFile = null;
			return;
		}
		  		
		int n = 0;
		Enumeration<String> emu = htCookies.keys();
		while( emu.hasMoreElements() ){
			emu.nextElement();
			n++;
		}
		
		if( n>0 ){
			try{
				data.writeInt(n);				
				emu = htCookies.keys();
				while( emu.hasMoreElements() ){
					String key = emu.nextElement();
					Cookie ck = htCookies.get( key );
					ck.write(data);				
				}
				data.close();
			}catch( Exception e ){
				if( data!=null ){
					try{
						data.close();
					}catch( IOException e1 ){}
				}
			}		
		}else if( data!=null ){
			try{
				data.close();
			}catch( IOException e ){}
		}
	
	}
	
	public String getCookie( String key ) {
		Cookie ck = htCookies.get( key );
		// An expired entry returns null but stays in the table until the next load filters it out.
		if( ck!=null && (ck.iExpire>System.currentTimeMillis() 
				|| ck.iExpire==0) ){
			return ck.sVal;
		}
		return null;
	}
	
	public void setCookie( String key, String val, long expire, boolean local ){
		Cookie ck = htCookies.get( key );
		if( ck!=null ){
			ck.sVal = val;
			// expire is relative, so 60000 at current time T stores T+60000, while 0 stays 0 and
			// never expires.
			ck.iExpire = expire==0?0:System.currentTimeMillis() + expire;
			ck.iLocal = local; 
			saveCookie();
		}else{
			ck = new Cookie();
			ck.sKey = key;
			ck.sVal = val;
			ck.iExpire = expire==0?0:System.currentTimeMillis() + expire;
			ck.iLocal = local;
			htCookies.put(key, ck);
			saveCookie();
		}
		
	}
	
	public void clearCookies()
	{
		// Only the in-memory table is cleared; the file keeps the old cookies until the next save.
		htCookies.clear();
	}
	
	public String getCookieURI( String mk ) {
		long cur = System.currentTimeMillis();
		Enumeration<Cookie> e = htCookies.elements();
		StringBuffer tmp = new StringBuffer();
		while( e.hasMoreElements() ){
			Cookie ck = e.nextElement();
			if( ck.sVal!=null && ck.sVal.length()>0 && (ck.iExpire>cur || ck.iExpire==0) ){
				if( !ck.iLocal ){
					tmp.append( ck.sKey );
					tmp.append( "=" );
					// Passing false escapes reserved characters such as = and &, so a value cannot
					// break the pair structure.
					tmp.append( encode( ck.sVal, false ));
					tmp.append( mk );					
				}	
			}
		}
		// Each pair is followed by mk, so this drops the last mk. With mk "&", cookies a=1 and
		// b="x y" give "a=1&b=x%20y", in whatever order the Hashtable enumerates them.
		if( tmp.length()>1 )
			tmp.setLength( tmp.length()-mk.length() );
		return tmp.toString();
	}

	
    private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";
    
    // Percent-encodes every character that is not left unescaped, as UTF-8 bytes
    private  String encode(String s, boolean keepReserved)
    {
            byte[] utf8buf = null;
            StringBuffer sb = null;
            int length=s.length();
            for (int k = 0; k != length; k++) {
                char C = s.charAt(k);
                if (encodeUnescaped(C, keepReserved)) {
                    if (sb != null) sb.append(C);
                }
                else { 
                	// The buffer is created at the first escaped character. Appending s and
                	// cutting it to length k keeps the unescaped prefix, so strings with nothing
                	// to escape are returned without copying.
                	if (sb == null) {
                		// The first escaped character
                		sb = new StringBuffer(length + 3);
                		sb.append(s);
                		sb.setLength(k);               	
                		utf8buf = new byte[6];
                	}

                    int V;
                    if (C >= 0xD800 && 0xDBFF >= C) { 
                        // Found high half of surrogate pair,
                        // get low part and encode character
                    	k++;
                        char C2 = s.charAt(k);
                        // Combines the surrogate pair into one code point. The subtraction binds
                        // before the shift, so D83D DE00 gives (0x3D << 10) + 0x200 + 0x10000 =
                        // 0x1F600.
                        V = (C - 0xD800 << 10) + (C2 - 0xDC00) + 0x10000;
                    }
                    else {
                    // No surrogate
                        V = C;
                    }
                    // Each UTF-8 byte becomes % plus two lowercase hex digits, so é (U+00E9)
                    // becomes %c3%a9.
                    int L = oneUcs4ToUtf8Char(utf8buf, V);
                    for (int j = 0; j < L; j++) {
                        int d = 0xff & utf8buf[j];
                        sb.append('%');
                        sb.append(toHexChar(d >>> 4));
                        sb.append(toHexChar(d & 0xf));
                    }
                }
            }
            return (sb == null) ? s : sb.toString();
    }

    
    private boolean encodeUnescaped( char c, boolean isPath )
    {
        if (('A' <= c && c <= 'Z')
                || ('a' <= c && c <= 'z')
                || ('0' <= c && c <= '9'))
        {
            return true;
        }
        // These marks and the alphanumerics are never escaped; the reserved set is kept unescaped
        // only when the second argument is true.
        if ("-_.!~*'()".indexOf( c ) >= 0)
            return true;

        if (isPath) {
            if (URI_DECODE_RESERVED.indexOf( c ) >= 0)
                return true;
        }
        return false;
    }
    
    private int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char)
    {
        int utf8Length = 1; 

        if ((ucs4Char & ~0x7f) == 0) {
            utf8Buffer[0] = (byte)ucs4Char;
        }
        else {
            int i;
            // Each nonzero 5-bit step above bit 11 adds a byte, so 0xE9 needs 2 bytes and 0x20AC,
            // with a = 4, needs 3.
            int a = ucs4Char >>> 11;
            for (utf8Length = 2; a != 0; ++utf8Length) {
                a >>>= 5;
            }
            i = utf8Length;
            while (--i > 0) {
                // Trailing bytes are filled from the end, six bits each, as 10xxxxxx.
                utf8Buffer[i] = (byte)((ucs4Char & 0x3f) | 0x80);
               ucs4Char >>>= 6;
            }
            // The leading byte adds the remaining high bits to the length prefix 0x100 - (1 << (8
            // - L)). For 0xE9, the tail is 0xA9 and 3 remains, so 0xC0 + 3 gives 0xC3.
            utf8Buffer[0] = (byte)(0x100 - (1 << (8 - utf8Length)) + ucs4Char);
        }
        return utf8Length;
    }
    
    private char toHexChar(int i)
    {
        // Maps 0 to 15 to lowercase hex digits.
        if (i < 10)
            return (char)(i + '0');
        else
            return (char)(i - 10 + 'a');
    }



}
