package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OutputBuf {
	private ByteArrayOutputStream iOutByteBuf;
	private DataOutputStream iOutBuf;
	
	public OutputBuf() {
		iOutByteBuf = new ByteArrayOutputStream();
		iOutBuf = new DataOutputStream( iOutByteBuf );
	}
	
	public int Size() {
		return iOutByteBuf.size();
	}
	
	public byte[] ToByteArray() {
		return iOutByteBuf.toByteArray();
	}
	
	public void Reset() {
		iOutByteBuf.reset();
	}
	
	public void Write( byte[] b ) throws IOException {
		iOutBuf.write(b);
	}
	
	public void Write( byte[] b, int offset, int len ) throws IOException {
		iOutBuf.write(b, offset, len);
	}
	
	public void WriteLong( long value ) throws IOException {
		iOutBuf.writeLong(Long.reverseBytes(value));
	}
	
	public void WriteInt( int value ) throws IOException {
		int tmp = ((value << 24) | ((value << 8) & 0x00FF0000) | ((value >> 8) & 0x0000FF00) | (value >> 24) & 0x000000FF);
		iOutBuf.writeInt(tmp);
	}
	
	public void WriteUInt32( long value ) throws IOException {
		int tmp = (int)((value << 24) & 0xFF000000 | ((value << 8) & 0x00FF0000) | ((value >> 8) & 0x0000FF00) | (value >> 24) & 0x000000FF);
		iOutBuf.writeInt(tmp);
	}
	
	public void WriteShort( int value ) throws IOException {
		int tmp = ((value << 8) & 0x0000FF00 | ((value >> 8) & 0x000000FF));
		iOutBuf.writeShort(tmp);
	}
	
	public void WriteChar( char value ) throws IOException {
		int tmp = ((value << 8) & 0x0000FF00 | ((value >> 8) & 0x000000FF));
		iOutBuf.writeShort(tmp);
	}
	
	public void WriteStr( String value ) throws IOException
    {
        int len = value.length();
        WriteInt(len);
        for (int i = 0; i < len; i++)
        {
            WriteChar(value.charAt(i));
        }
        if ((len & 0x01) != 0) {
	    	WriteChar('\u0000');
		}
    }
	
	public void WriteUTF8( String value ) throws IOException
    {
		if (value != null && value.length() > 0) {
			byte[] buf = value.getBytes();
			WriteInt(buf.length);
			iOutBuf.write( buf );
		} else if (value != null) {
			WriteInt(0);
		} else {
			WriteInt(-1);
		}
    }
	
	public void close() {
		try {
			iOutByteBuf.close();
			iOutBuf.close();
		} catch (Exception e) {
		}
	}
}
