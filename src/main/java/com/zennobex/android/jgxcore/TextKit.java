/*
 * URL and text helpers, all static and sharing no state. One group splits a URL into host, domain
 * and directory prefix, resolves relative links against a base, pulls out file names and
 * extensions, and maps a URL to a cache slot from 0 to 31 or to a flat cache file name. Another
 * group has ASCII character tests, a finder for line-break points in mixed Latin and CJK text, and
 * a replace-all. The last group does percent-encoding and decoding through UTF-8, and these two
 * methods throw a plain Exception on malformed input.
 */
package com.zennobex.android.jgxcore;

public class TextKit
{
	/**
	 * Holds the pieces of one URL, which the constructor fills in.
	 */
	public static class URLCompoents
	{
		public String url;
		public String protocol = null;
		public String domain = null;
		public String path = null;
		public String host = null;
		
		URLCompoents(String url)
		{
			this.url = url;
			int pos = this.url.indexOf("://");
			if(pos < 0) //相对的地址
			{
				domain = this.url;
				path = this.url;
				host = this.url;
				protocol = this.url;
			}
			else //绝对地址,需要解析对应的协议，主机，host等信息
			{
				protocol = this.url.substring(0, pos);
				int pos2 = this.url.indexOf("/", pos+3);
				if(pos2>=0)
				{
					host = this.url.substring(pos+3, pos2);
					domain = this.url.substring(0, pos2);
					pos2 = this.url.lastIndexOf('/');
					path = this.url.substring(0, pos2+1);
				}
				else
				{
					host = this.url.substring(pos+3);
					domain = this.url;
					path = domain+"/";
				}
			}
		}
	}
	
	public static URLCompoents parseURL(String url)
	{
		return new URLCompoents(url);
	}
	
	public static String genURL(String baseurl,String url)
	{
		URLCompoents cmps = new URLCompoents(baseurl);
		if(url.indexOf("://") < 0)
		{
			if(url.startsWith("/"))
			{
				url = cmps.domain+url;
			}
			else
			{
				url = cmps.path+url;
			}
		}
		return url;
	}

	
	/**
	 * Only ASCII letters count, so accented and CJK letters return false.
	 */
	public static boolean isLetter(char ch)
	{
		if(ch>='a' && ch<='z') return true;
		if(ch>='A' && ch<='Z') return true;
		return false;
	}
	
	public static boolean isLetterOrDigit(char ch)
	{
		if(ch>='a' && ch<='z') return true;
		if(ch>='A' && ch<='Z') return true;
		// Character.isDigit accepts any Unicode decimal digit, while letters here are ASCII only.
		if(Character.isDigit(ch)) return true;
		return false;
	}
	
	/**
	 * Covers U+0000 to U+001F and U+007F to U+009F.
	 */
	public static boolean isISOControl(char ch)
	{
		if(ch>='\0' && ch<='\u001F') return true;
		if(ch>='\u007F' && ch<='\u009F') return true;
		return false;
	}
	
	public static boolean isSpaceChar(char ch)
	{
		// Only the ASCII space counts; tab and newline return false.
		return (ch==' ');
	}
	
	public static boolean isWhiteSpace(int ch)
	{
		// These are space, tab, CR, LF, vertical tab, form feed, and the separator controls 28 to
		// 31.
		if(ch == 32 || ch == 9 || ch == 13 || ch == 10 || ch == 11 || ch == 12 || ch == 28 || ch == 29 || ch == 30 || ch == 31)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Accepts ASCII letters, '_' (95) and '$' (36) only.
	 */
	public static boolean isJavaIdentifierStart(int ch) {
		if(ch >= 65 && ch <= 90) return true;
		if(ch >= 97 && ch <= 122) return true;
		if(ch == 95 || ch == 36) return true;
		else return false;
	}
	
	/**
	 * Same set as isJavaIdentifierStart plus the digits 48 to 57.
	 */
	public static boolean isJavaIdentifierPart(int ch) {
		if(ch >= 65 && ch <= 90) return true;
		if(ch >= 97 && ch <= 122) return true;
		if(ch >= 48 && ch <= 57) return true;
		if(ch == 95 || ch == 36) return true;
		else return false;
	}
	
	/**
	 * Tells whether a line may break between index-1 and index. Index 0 always gives false, so no
	 * break comes before the first character. Index must be below text.length() or charAt throws.
	 */
	public static boolean isBreakableChar(String text, int index)
	{
		if(index >= 1)
		{
			int ch = text.charAt(index);
			int lch = text.charAt(index-1);
			// A break is always allowed right after a space or tab, whatever follows.
			if(lch == 32 || lch == 9) //空白字符特殊处理
			{
				return true;
			}
			else if(ch > 256) //中文直接可以断行
			{
				// Any character above 256 may start a new line, so CJK text can wrap between any
				// two characters.
				return true;
			}
			else if((ch >= 65 && ch <= 90) || (ch >= 97 && ch <= 122)) //以下是处理大小写英文字符
			{
				// A letter after a letter gives false, so words stay whole. After a digit,
				// printable ASCII punctuation or anything above 'z', a break is allowed: "1a" may
				// break before 'a' but "ab" may not. A preceding control character other than tab
				// gives false.
				if((lch >= 65 && lch <= 90) || (lch >= 97 && lch <= 122))
				{
					return false;
				}
				else if(lch >= 48 && lch <= 57)
				{
					return true;
				}
				else if(lch < 48 && lch >= 32)
				{
					return true;
				}
				else if(lch > 57 && lch < 65)
				{
					return true;
				}
				else if(lch > 90 && lch < 97)
				{
					return true;
				}
				else if(lch > 122)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if(ch >= 48 && ch <= 57) //数字
			{
				// Digits use the same table. "a1" may not break, but two digits may, so "123" can
				// break at every position.
				if((lch >= 65 && lch <= 90) || (lch >= 97 && lch <= 122))
				{
					return false;
				}
				else if(lch >= 48 && lch <= 57)
				{
					return true;
				}
				else if(lch < 48 && lch >= 32)
				{
					return true;
				}
				else if(lch > 57 && lch < 65)
				{
					return true;
				}
				else if(lch > 90 && lch < 97)
				{
					return true;
				}
				else if(lch > 122)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// Every other character, such as punctuation up to 256, allows a break before it.
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the first index from start below `to` where isBreakableChar allows a break, or `to`
	 * when there is none. A result equal to start means the break falls before start itself.
	 */
	public static int breakalbeString(String intext,int start,int to)
	{
		int i = start;
		for(i = start; i < to; i++)
		{
			if(isBreakableChar(intext,i)) break;
		}
		return i;
	}
	
	/**
	 * Replaces every occurrence from left to right. The search resumes after the inserted totxt,
	 * so a replacement that contains fmtxt is not matched again: "aXb" with X→XX gives "aXXb".
	 */
	public static String replace(String text,String fmtxt,String totxt)
	{
		int len = fmtxt.length();
		int toLen = totxt.length();
		int pos = text.indexOf(fmtxt);
		while(pos>=0)
		{
			text = text.substring(0,pos)+totxt+text.substring(pos+len);
			pos += toLen;
			pos = text.indexOf(fmtxt, pos);
		}
		return text;
	}
	
	public static String getFileNameWithoutPath(String url)
	{
		String name = "";
		int pos = url.indexOf(";");
		int pos2 = url.indexOf("?");
		if(pos2 >= 0 && (pos < 0 || pos2 < pos)) pos = pos2;
		pos2 = url.indexOf("#");
		if(pos2 >= 0 && (pos < 0 || pos2 < pos)) pos = pos2;
		if(pos < 0) pos = url.length();

		pos2 = url.lastIndexOf('/', pos-1);
		if(pos2>=0 && pos2 < pos )
		{
			name = url.substring(pos2+1,pos);
		}
		return name;
	}
	/**
	 * Uses the same cut as getFileNameWithoutPath but takes the text after the last '.' of the file
	 * name before it: "f.png;x?v=1" gives "png", and "http://a.com/f" gives "".
	 */
	public static String getFileExt(String url)
	{
		String ext = "";
		int pos = url.indexOf(";");
		int pos2 = url.indexOf("?");
		if(pos2 >= 0 && (pos < 0 || pos2 < pos)) pos = pos2;
		pos2 = url.indexOf("#");
		if(pos2 >= 0 && (pos < 0 || pos2 < pos)) pos = pos2;
		if(pos < 0) pos = url.length();

		pos2 = url.lastIndexOf('.', pos-1);
		if(pos2>=0 && pos2 > url.lastIndexOf('/', pos-1) )
		{
			ext = url.substring(pos2+1,pos);
		}
		return ext;
	}

	/**
	 * Trims the URL before hashing. A '#' fragment is dropped. A ';' segment is cut out up to its
	 * '?', and the '?' itself goes too, so "a;s=1?x=2" hashes as "ax=2". For .jml URLs the query
	 * is dropped. '#' or ';' at index 0 stays, since the checks need pos > 0.
	 */
	public static int getCacheSlotNum(String url)
	{
		String ret = url;
		int pos = ret.indexOf("#");
		if(pos > 0) ret = ret.substring(0,pos);
		pos = ret.indexOf(";");
		if(pos > 0)
		{
			int pos1 = ret.indexOf("?",pos);
			if(pos1 > 0)
			{
				ret = ret.substring(0, pos) + ret.substring(pos1+1);
			}
			else
			{
				ret = ret.substring(0, pos);
			}
		}
		pos = ret.indexOf(".jml");
		if(pos > 0)
		{
			int pos1 = ret.indexOf("?",pos);
			if(pos1 > 0)
			{
				ret = ret.substring(0, pos1);
			}
		}
		// The 0x1F mask keeps the slot in 0..31 even when hashCode is negative.
		return ret.hashCode()&0x1F;
	}
	public static String getURLCacheName(String url,String app)
	{
		String ret = url.replace("/", "_").replace(":", "_").replace("\\", "_");
		int pos = ret.indexOf("#");
		if(pos > 0) ret = ret.substring(0,pos);
		pos = ret.indexOf(";");
		if(pos > 0)
		{
			int pos1 = ret.indexOf("?",pos);
			if(pos1 >= 0)
			{
				ret = ret.substring(0, pos) + ret.substring(pos1+1);
			}
			else
			{
				ret = ret.substring(0, pos);
			}
		}
		pos = ret.indexOf(".jml");
		if(pos >= 0)
		{
			int pos1 = ret.indexOf("?",pos);
			if(pos1 >= 0)
			{
				ret = ret.substring(0, pos1);
			}
		}
		ret = ret.replace(".", "_").replace("?", "_");
		if(app != null && app.length() > 0) ret = app + "_" + ret;
		return ret;
	}
	
	/**
	 * Percent-encodes each character that encodeUnescaped rejects as its UTF-8 bytes in lowercase
	 * hex, so "é" becomes "%c3%a9". Returns text itself when nothing needs escaping. Throws on a
	 * lone low surrogate or on a high surrogate not followed by a low one.
	 */
	public static String encode(String text,boolean fullUri) throws Exception
	{
		  byte[] utf8buf = null;
		  StringBuffer sb = null;

		  int length = text.length();
		  for (int k = 0; k != length; ++k) {
		      char ch = text.charAt(k);
		      if (encodeUnescaped(ch, fullUri)) {
		          if (sb != null) {
		              sb.append(ch);
		          }
		      } else {
		          // The buffer is made only at the first escaped character and seeded with text[0,
		          // k), because the characters kept before that point were never appended.
		          if (sb == null) {
		              sb = new StringBuffer(length + 3);
		              sb.append(text);
		              sb.setLength(k);
		              // Six bytes hold the longest form that oneUcs4ToUtf8Char writes.
		              utf8buf = new byte[6];
		          }
		          if ('\uDC00' <= ch && ch <= '\uDFFF') {
		             throw new Exception("msg.bad.uri");
		          }
		          int ucs4;
		          if ('\uD800' <= ch && ch <= '\uDBFF') {
		              ++k;
		              char lowSurrogate;
		              if (k == length || !('\uDC00' <= (lowSurrogate = text.charAt(k)
		                                              ) && lowSurrogate <= '\uDFFF')) {
		            	  throw new Exception("msg.bad.uri");
		              }
		              // Joins the pair into one code point: D83D DE00 gives (0x3D << 10) + 0x200 +
		              // 0x10000 = 0x1F600.
		              ucs4 = ((ch - '\uD800') << 10)
		                  + (lowSurrogate - '\uDC00') + 0x10000;
		          } else {
		              ucs4 = ch;
		          }

		          int utf8Length = oneUcs4ToUtf8Char(utf8buf, ucs4);
		          for (int j = 0; j < utf8Length; ++j) {
		              // The mask undoes byte sign extension so both hex digits come from 0..255.
		              int val = 0xFF & utf8buf[j];
		              sb.append('%');
		              sb.append(toHexChar(val >>> 4));
		              sb.append(toHexChar(val & 0xF));
		          }
		      }
		  }

		  return (sb == null) ? text : sb.toString();
	}
	
	private static char toHexChar(int i)
	{
		return (char)(i < 10 ? i + '0' : i - 10 + 'a');
	}

	/**
	 * Convert hexadecimal character to its integer value.
	 *
	 * @return 0..15 for valid hexadecimal character, -1 otherwise
	 */
	private static int unHex(char c)
	{
		if ('A' <= c && c <= 'F') {
			return c - 'A' + 10;
		} else if ('a' <= c && c <= 'f') {
			return c - 'a' + 10;
		} else if ('0' <= c && c <= '9') {
			return c - '0';
		} else {
			return -1;
		}
	}

	/**
	 * Combines two hex digits into 0..255, so 'C','3' gives 0xC3, or returns -1 if either digit is
	 * not hex.
	 */
	private static int unHex(char c1, char c2)
	{
		int i1 = unHex(c1);
		int i2 = unHex(c2);
		if (i1 >= 0 && i2 >= 0) {
			return (i1 << 4) | i2;
		}
		return -1;
	}
	/**
	 * With fullUri, decode leaves these characters in their escaped form.
	 */
	private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";
	
	/**
	 * Reads each run of %XX escapes as UTF-8 and yields one char or a surrogate pair. The buffer
	 * is made at the first '%' with text.length() chars. That is enough, because three input chars
	 * give at most one char and a twelve-char four-byte sequence gives two. Returns text itself
	 * when it has no '%'.
	 */
	public static String decode(String text,boolean fullUri) throws Exception
	{
		char[] buf = null;
		int bufTop = 0;

		for (int k = 0, length = text.length(); k != length;)
		{
			char ch = text.charAt(k);
		    if (ch != '%')
		    {
		    	if (buf != null) {
		            buf[bufTop++] = ch;
		        }
		        ++k;
		        continue;
		    }
		    if (buf == null)
		    {
		        buf = new char[length];
		        text.getChars(0, k, buf, 0);
		        bufTop = k;
		    }
		    int start = k;
		    // A '%' needs two more characters, so a trailing "%4" throws.
		    if (k + 3 > length)
		    {
		    	throw new Exception("msg.bad.uri");
		    }
		    int c1 = unHex(text.charAt(k + 1), text.charAt(k + 2));
		    if (c1 < 0) {
		    	throw new Exception("msg.bad.uri");
		    }
		    k += 3;
		    if ((c1 & 0x80) != 0)
		    {
		        int utf8tail, ucs4char, minUcs4Char;
		        // The lead byte sets the tail length and the smallest code point allowed for it. A
		        // bare continuation byte 10xxxxxx, or 0xFE or 0xFF, throws.
		        if ((c1 & 0xC0) == 0x80) {
		        	throw new Exception("msg.bad.uri");
		        } else if ((c1 & 0x20) == 0) {
		            // 110xxxxx
		            utf8tail = 1; ucs4char = c1 & 0x1F; minUcs4Char = 0x80;
		        } else if ((c1 & 0x10) == 0) {
		            // 1110xxxx
		            utf8tail = 2; ucs4char = c1 & 0x0F; minUcs4Char = 0x800;
		        } else if ((c1 & 0x08) == 0) {
		            // 11110xxx
		            utf8tail = 3; ucs4char = c1 & 0x07; minUcs4Char = 0x10000;
		        } else if ((c1 & 0x04) == 0) {
		            // 111110xx
		            utf8tail = 4; ucs4char = c1 & 0x03; minUcs4Char = 0x200000;
		        } else if ((c1 & 0x02) == 0) {
		            // 1111110x
		            utf8tail = 5; ucs4char = c1 & 0x01; minUcs4Char = 0x4000000;
		        } else {
		        	throw new Exception("msg.bad.uri");
		        }
		        // Each tail byte needs its own three-char %XX escape, so the room for all of them
		        // is checked before reading.
		        if (k + utf8tail * 3 > length) {
		        	throw new Exception("msg.bad.uri");
		        }
		        for (int j = 0; j != utf8tail; j++)
		        {
		        	if (text.charAt(k) != '%') {
		        		throw new Exception("msg.bad.uri");
		        	}
		        	c1 = unHex(text.charAt(k + 1), text.charAt(k + 2));
		            if (c1 < 0 || (c1 & 0xC0) != 0x80) {
		        		throw new Exception("msg.bad.uri");
		            }
		            // Each continuation adds six bits: %C3%A9 gives (0x03 << 6) | 0x29 = 0xE9.
		            ucs4char = (ucs4char << 6) | (c1 & 0x3F);
		            k += 3;
		        }
		        // Check for overlongs and other should-not-occur codes
		        if (ucs4char < minUcs4Char
		            || ucs4char == 0xFFFE || ucs4char == 0xFFFF)
		        {
		        	ucs4char = 0xFFFD;
		        }
		        if (ucs4char >= 0x10000) {
		            ucs4char -= 0x10000;
		            // Once 0x10000 is subtracted, anything above 0xFFFFF lies beyond U+10FFFF and
		            // no surrogate pair can hold it.
		            if (ucs4char > 0xFFFFF) {
		            	throw new Exception("msg.bad.uri");
		            }
		            // The high surrogate goes straight into the buffer. The low one stays in ch
		            // for the shared append below.
		            buf[bufTop++] = (char)((ucs4char >>> 10) + 0xD800);
		            ch = (char)((ucs4char & 0x3FF) + 0xDC00);
		        } else {
		        	ch = (char)ucs4char;
		        }
		    } else {
		        ch = (char)c1;
		    }
		    // A reserved character decoded with fullUri gets its original escape text copied back,
		    // so "%2F" stays "%2F". Without fullUri it becomes "/".
		    if (fullUri && URI_DECODE_RESERVED.indexOf(ch) >= 0)
		    {
		        for (int x = start; x != k; ++x) {
		            buf[bufTop++] = text.charAt(x);
		        }
		    } else {
		        buf[bufTop++] = ch;
		    }
		}
		return (buf == null) ? text : (new String(buf, 0, bufTop));
	}
	/**
	 * Returns true for characters which need no escaping: letters, digits and
	 * "-_.!~*'()", and with fullUri also the URI reserved characters.
	 *
	 * @param c a character to check for non-escaping
	 * @param fullUri whether URI reserved characters are left unescaped
	 * @return true for the characters to keep as they are
	 */
	private static boolean encodeUnescaped(char c, boolean fullUri) {
		if (('A' <= c && c <= 'Z')
			|| ('a' <= c && c <= 'z')
			|| ('0' <= c && c <= '9'))
		{
		    return true;
		}
		if ("-_.!~*'()".indexOf(c) >= 0) {
		    return true;
		}
		if (!fullUri) {
		    return false;
		}
		if (";/?:@&=+$,#".indexOf(c) >= 0) {
		    return true;
		}
		return false;
	 }

	/**
	 * Writes the UTF-8 bytes of one code point from index 0 and returns how many it wrote. Below
	 * 0x80 this is one byte. Otherwise the length starts at 2 and grows by one for each further
	 * 5-bit group above bit 11: 0xE9 gives 2, 0x20AC gives 3 and 0x1F600 gives 4.
	 */
	private static int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char) {
		int utf8Length = 1;

		//JS's UCS-4 based on unsigned
		if ((ucs4Char & 0xFFFFFF80) != 0) {
		    utf8Length = 2;
		    int i = ucs4Char >>> 11;
		    while (i != 0) {
		        i >>>= 5;
		        ++utf8Length;
		    }
		    i = utf8Length;
		    // Fills continuation bytes from the end, six low bits each marked with 0x80. The bits
		    // left over go into the lead byte.
		    do {
		        utf8Buffer[--i] = (byte)((ucs4Char & 0x3F) | 0x80);
		        ucs4Char >>>= 6;
		    } while (i > 1);
		    // 256 - (1 << (8 - len)) is 0xC0, 0xE0 or 0xF0 for 2, 3 or 4 bytes. For 0xE9 the lead
		    // byte is 0xC0 + 3 = 0xC3, followed by 0xA9.
		    int mask = 256 - (1 << (8 - utf8Length));
		    utf8Buffer[0] = (byte)(mask + ucs4Char);
		} else {
		    utf8Buffer[0] = (byte)ucs4Char;
		}
		return utf8Length;
	}


}
