/*
 * Reads values from an in-memory byte array through a DataInputStream, swapping the multi-byte
 * integer and character reads into little-endian order. SetBuf must be called before any read,
 * since both streams start out null. Strings arrive as a little-endian length prefix followed by
 * UTF-16 units or UTF-8 bytes.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class InputBuf {
	ByteArrayInputStream iByteBuf = null;
	DataInputStream iInBuf = null;
	
	public InputBuf()
	{
		iByteBuf = null;
		iInBuf = null;
	}
	
	public void SetBuf(byte[] aBuf)
	{
		iByteBuf = new ByteArrayInputStream( aBuf );
		iInBuf = new DataInputStream( iByteBuf );
	}

	public void Reset() throws IOException
	{
		// No mark is ever set, so this returns to the start of the array given to SetBuf.
		iInBuf.reset();
	}
	
	public int ReadByte() throws IOException
	{
		return iInBuf.read();	
	}
	
	public void ReadData( byte[] aBuf ) throws IOException
	{
		iInBuf.read( aBuf );
	}
	
	public int ReadInt() throws IOException
	{
		int tmp = iInBuf.readInt();
		// Reverses the four bytes of the big-endian read, so the bytes 01 02 03 04 give
		// 0x04030201.
		return (tmp <<24) | ((tmp <<8) & 0x00ff0000) | ((tmp >>8) & 0x0000ff00) | ((tmp >>24) & 0xff);
	}
	
	public long ReadUInt32() throws IOException
	{
		long tmp = iInBuf.readInt();
		// The masks keep the result in 0..4294967295, so the bytes FF FF FF FF give 4294967295
		// rather than -1.
		return ((tmp <<24) & 0xff000000L) | ((tmp <<8) & 0x00ff0000) | ((tmp >>8) & 0x0000ff00) | ((tmp >>24) & 0xff);
	}
	
	public long ReadLong() throws IOException
	{
		return Long.reverseBytes( iInBuf.readLong() );
	}
		
	public int ReadChar() throws IOException
	{
		int tmp = iInBuf.readChar();
		return ((tmp <<8) & 0xff00) | ((tmp >>8) & 0x000000ff);
	}
	
	public short ReadShort() throws IOException
	{
		short tmp = iInBuf.readShort();
		return (short) (((tmp <<8) & 0xff00) | ((tmp >>8) & 0x000000ff));
	}
	
	public String ReadStr() throws IOException
	{
		int len = ReadInt();
		if( len<0 )
			throw new IOException( "Invalid string length: " + len );
		// The length is checked before allocating, so an oversized length fails with EOFException
		// instead of building a huge array.
		if( (long)len*2 > iInBuf.available() )
			throw new EOFException();
		char[] txt = new char[len];
		for( int i=0; i<len; i++ )
			txt[i] = (char) ReadChar();
		
		// An odd count is followed by one extra UTF-16 unit that keeps the data 4-byte aligned: a
		// length of 3 consumes 4 prefix bytes, 6 text bytes and 2 pad bytes.
		if( (len & 1)!=0 )
			ReadChar();
		
		return new String( txt );
	}
	
	
	public String ReadUTF8() throws IOException
	{		
		int len = ReadInt();
		String s = null;
		// A negative length returns null and reads nothing further.
		if( len>0 )
		{
			if( len > iInBuf.available() )
				throw new EOFException();
			byte[] buf = new byte[ len ];
			iInBuf.read( buf );			
			s = new String( buf,"UTF-8" );
		}
		else if( len==0 )
		{
			s = "";
		}
		return s;
	}
	
	public void close()
	{
		try
		{
			iInBuf.close();
			iByteBuf.close();
		}
		catch( IOException e )
		{}
	}
}
