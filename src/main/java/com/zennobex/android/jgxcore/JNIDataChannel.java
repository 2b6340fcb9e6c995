/*
 * Carries a TCP byte stream for a native object identified by iCObject. connect resolves the host
 * and starts a send thread, which opens the socket, reports state 1 and starts the receive thread.
 * From then on the send thread writes out data queued by send every 10 ms. The receive thread
 * hands each chunk it reads to nativeOnRecvData. Any failure is reported as state -1 unless close
 * has already set bClosed.
 */
package com.zennobex.android.jgxcore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class JNIDataChannel {
	private final int KBufferSize = 64*1024;
	private volatile boolean bClosed = false;
	private Socket oSocket = null;
	private InetAddress oAddr = null; 	 
	int iPort = 80;

	private Thread oSendThread = null;
	private Thread oRecvThread = null;
	
	private Vector<byte[]> vSendList = new Vector<byte[]>();
	
	private int iCObject = 0;
	
	public JNIDataChannel( int cobj )
	{
		iCObject = cobj;		
	}

	public void connect( String url )
	{
		// Text before the first colon is the host and text after it is the port; with no colon,
		// iPort stays 80. A lookup or port-parsing failure is reported as state -1.
		int index = url.indexOf( ':' );
		
		try{		
			if( -1 != index ){				
				oAddr = InetAddress.getByName(url.substring( 0, index ));
				iPort = new Integer( url.substring( index+1 ));							
			}else{
				oAddr = InetAddress.getByName(url);
			}
			
			
			oSendThread = new Thread( oSendFunc );			
			oRecvThread = new Thread( oRecvFunc );
		
			oSendThread.start();
		}catch( Exception e ){
			nativeOnStateChange(iCObject,-1);
		}
		 
	}

	public void close()
	{
		bClosed = true;
		
		oSendThread = null;
		oRecvThread = null;
		
		try{
			// Closing the socket makes blocked reads and writes in both threads fail, and bClosed
			// keeps those failures from reaching native code.
			oSocket.close();
		}catch( Exception e ) {}
		
		oSocket = null; 
		
		 
	}
	
    private Runnable oSendFunc = new Runnable(){
		public void run() {
			try{
				byte[] buf = new byte[KBufferSize];
				oSocket = new Socket();
				 
				// Reads wait at most 120 seconds; the receive loop ignores the timeout and reads
				// again.
				oSocket.setSoTimeout(120000);
				oSocket.setTcpNoDelay(true);				 
				oSocket.setKeepAlive(true);
				oSocket.setSendBufferSize(KBufferSize);
				oSocket.setReceiveBufferSize(KBufferSize);
				
				
				oSocket.connect(new InetSocketAddress(oAddr, iPort));
				
				if( !bClosed)
					nativeOnStateChange(iCObject,1);
				else
					oSocket.close();
				
				oRecvThread.start();
				
				OutputStream os = oSocket.getOutputStream();
			
				while( !bClosed ){		 
					if( oSocket.isConnected() && !oSocket.isOutputShutdown() ){	
						int size = 0;
						synchronized (vSendList) {
							while( vSendList.size()>0 ){
								byte[] data = vSendList.firstElement();
								// Whole arrays are batched in queue order until the next one would
								// push the batch past KBufferSize; a larger array goes alone. With 40
								// KiB and 30 KiB queued, the first goes now and the second on the next
								// pass.
								if( size!=0 && data.length+size>KBufferSize ) break;
								
								vSendList.remove(0);
								if( data.length>buf.length )
									buf = new byte[data.length];
								System.arraycopy( data, 0, buf, size, data.length );
								size += data.length;
							}
						}
						
						if( size>0 ){
							os.write(buf,0,size);
							os.flush();
						}
					}
					
					try{
						Thread.sleep( 10 );
					}catch( Exception e ){}
					
				}
			}catch( Exception e ){
				if( !bClosed )
					nativeOnStateChange(iCObject,-1);
			}
		}};
						
				
    private Runnable oRecvFunc = new Runnable(){    	
		public void run() {
			try{
				byte[] data = new byte[KBufferSize];			
				InputStream inputStream = null;
				 
				try{
					inputStream = oSocket.getInputStream();
				}catch( IOException e ){				
					
				}
				
				while( !bClosed ){
					
					if( oSocket.isConnected() && !oSocket.isInputShutdown() ){
						try{
							int len = inputStream.read(data);
						 
							// End of stream ends the loop through the outer catch, which reports it.
							if( len < 0 )
								throw new Exception( "Closed by server" );
							if( len >0 && !bClosed )
								nativeOnRecvData( iCObject, data, len );
							
						}catch( SocketTimeoutException e ){
							
						}catch( IOException e ){
							if( !bClosed )
								nativeOnStateChange(iCObject,-1);
							break;
						}
					}
					
					try{
						Thread.sleep( 10 );
					}catch( Exception e ){}
				}
			}catch( Exception e ){
				if( !bClosed )
					nativeOnStateChange(iCObject,-1);				
			}
		}};
				
						
    public void send( byte[] aBuf ){
    	synchronized (vSendList) {
    		// The array is queued by reference and copied only when the send thread batches it, so
    		// callers must not change it after this call.
    		vSendList.addElement(aBuf);
    	} 
    }

	
	private native void nativeOnRecvData(int aObject, byte[] aBuf, int atotal );	
	private native void nativeOnStateChange(int aObject, int aStatus);
		    
}
