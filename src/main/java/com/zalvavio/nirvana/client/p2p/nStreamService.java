package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Stream view of a service. Bytes written to getOutputStream() are buffered and sent as one buffer
 * on flush. Payloads of incoming events are piped to getInputStream().
 */
@Deprecated
public final class nStreamService extends nService
{
	private final InputStream myInputStream;
	private final OutputStream myOutputStream;
	/**
	 * handleEvent writes incoming data here and getInputStream() reads it back. A pipe writer
	 * blocks once the pipe buffer is full until a reader drains it.
	 */
	private final PipedOutputStream myTmpOut = new PipedOutputStream();

	/**
	 * Gets an output stream for the service. Data written to this stream is
	 * sent to the other end of the service when the stream is flushed.
	 * 
	 * @return An output stream for writing to the other end of the service, or null if the service is not open.
	 */
	public OutputStream getOutputStream()
	{
		if( !isOpen ) return null;
		return myOutputStream;
	}
	
	/**
	 * Retrieves an input stream for the service. Data received from the other
	 * end of the service can be read from this object.
	 * 
	 * @return An input stream for reading data from the other end of the service, or null if the service is not open.
	 */
	public InputStream getInputStream()
	{
		if( !isOpen) return null;
		return myInputStream;
	}	

	/**
	 * Closes the service and its input and output streams.
	 */
	public void close() throws IOException
	{
		try
		{
			super.close();
			// Closing nServiceOutput calls this method again. Its null check on the buffer stops
			// the recursion, so super.close() and the pipe closes run twice.
			myOutputStream.close();
			myTmpOut.close();
			myInputStream.close();
			if( fLogger.canLog(fLogger.sSuccess) )
			{
				fLogger.println(fLogger.sSuccess, "nStreamService : Closed service");
			}
		}
		catch( Exception E)
		{
			fLogger.println(fLogger.sFailure, "nStreamService : Error during close : " + E.getMessage());
			// Any failure, unchecked ones included, is rethrown as IOException carrying only the
			// message.
			throw new IOException(E.getMessage());
		}
	}
	
	/**
	 * Retrieves the out of band service instance for this stream, creating it on first use.
	 */
	public nOutOfBandService getOutOfBandService()
	{
		// Created on first call. Later calls return the same handler.
		if( super.getOOBHandler() == null )
			super.setOOBHandler(new nOutOfBandService(this));
		return (nOutOfBandService)super.getOOBHandler();
	}

	/**
	 * Constructs a new nStreamService object from a service information object.
	 */
	nStreamService(nServiceInfo aInfo, boolean aPartitioned, String aRealm, boolean isApply) throws IOException, nBaseClientException
	{
		
		// Connects the pipe. A PipedOutputStream can be connected to only one reader.
		myInputStream = new PipedInputStream(myTmpOut);
		myOutputStream = new nServiceOutput();
		
		init(aInfo, aPartitioned, aRealm, isApply);
	}
	
	/**
	 * Constructs a new nStreamService object from a service information object,
	 * using the given session.
	 */
	nStreamService(nServiceInfo aInfo, boolean aPartitioned, String aRealm, nSession aSession, boolean isApply) throws IOException, nBaseClientException
	{
		super(aSession);
		
		myInputStream = new PipedInputStream(myTmpOut);
		myOutputStream = new nServiceOutput();
		
		init(aInfo, aPartitioned, aRealm, isApply);
	}
	
	/**
	 * Constructs a new nStreamService object from a service information object
	 * and the given server service.
	 */
	nStreamService(nServiceInfo aInfo, nServerService aService, String aRealm, boolean isApply) throws IOException, nBaseClientException
	{
		myInputStream = new PipedInputStream(myTmpOut);
		myOutputStream = new nServiceOutput();
		
		init(aInfo, aService, aRealm, isApply);
	}
	
	/**
	 * Holds writes in memory. Nothing reaches the other end until flush().
	 */
	protected final class nServiceOutput extends OutputStream
	{
		private ByteArrayOutputStream myOutputStream = new ByteArrayOutputStream();
		/**
		 * Constructs a new stream to write data to the other end of the service.
		 */
		public nServiceOutput()
		{
		}
		
		/**
		 * Closes this stream and the service.
		 */
		public void close() throws IOException
		{
			if( myOutputStream != null )
			{
				myOutputStream.close();
				myOutputStream = null;
				nStreamService.this.close();
			}
		}
		
		/**
		 * Writes a byte to the stream.
		 */
		public void write(int b) throws IOException
		{
			synchronized(this)
			{
				if( myOutputStream == null ) throw new IOException("Stream closed");
				myOutputStream.write(b);
			}
		}
		
		/**
		 * Flushes the stream and sends any buffered data to the remote service.
		 */
		public void flush() throws IOException
		{
			synchronized(this)
			{
				// Send and reset happen under one lock, so bytes written by another thread land in
				// the next flush. Flushing with nothing written sends a zero-length buffer.
				if( myOutputStream == null ) throw new IOException("Stream closed");
				byte[] b = myOutputStream.toByteArray();
				byte[] c = new byte[b.length];
				System.arraycopy(b,0,c,0,b.length);
				sendBuffer(c);
				myOutputStream.reset();
			}
		}
		
		/**
		 * Writes an array of bytes to the stream.
		 * @param b The bytes to write
		 * @throws java.io.IOException
		 */
		public void write(byte[] b) throws IOException
		{
			write(b,0,b.length);
		}
		
		/**
		 * Writes an array of bytes to the stream.
		 * @param b The bytes to write
		 * @throws java.io.IOException
		 */
		public void write(byte[] b, int off, int len) throws IOException
		{
			synchronized(this)
			{
				if( myOutputStream == null ) throw new IOException("Stream closed");
				myOutputStream.write(b,off,len);
			}
		}
	}
	/**
	 * Appends each event payload to the input pipe. Any failure closes the whole service.
	 */
	protected void handleEvent(nConsumeEvent aEvent)
	{
		try
		{
			while( myTmpOut == null )
				Thread.sleep(100);
			myTmpOut.write(aEvent.getEventData());
			myTmpOut.flush();
		}
		catch( Exception E)
		{
			fLogger.println(fLogger.sFailure, "nStreamService : Error handling event : " + E.getMessage());
			try
			{
				close();
			}
			catch( Exception F)
			{
				fLogger.println(fLogger.sFailure, "nStreamService : Error closing after event failure : " + F.getMessage());
			}
		}
	}
}
