/*
 * Wraps a lower driver connection as an HTTP session whose input is fed through a pipe, while
 * output goes straight to the lower driver's output stream. pushData takes a parsed header plus
 * the request stream and copies the body into the pipe, using pushDataChunked for chunked bodies
 * and pushDataNormal for fixed-length ones, then fires dataReady on the registered listener so
 * readers of getInputStream see the bytes. The inWrite flag, set while a push runs under the
 * object lock, is shared with close, which polls it before dropping its references, and with
 * pushData, which waits briefly for an earlier push. Closing notifies the base driver, closes the
 * lower driver, pipes and streams, and passes any recorded exception to the listener.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class fHTTPDSession extends fHTTPInstanceDriver
{
	/**
	 * Read by the bufSize field initializer, so a new value only affects sessions created
	 * afterwards.
	 */
	private static int sMyBufferSize = 2000;
	/**
	 * Capacity handed to the pipe constructor.
	 */
	private static int sPipedBufferSize=1024*5;

	/**
	 * @return Returns the default read buffer size.
	 */
	public static int getBufferSize()
	{
		return sMyBufferSize;
	}

	/**
	 * @param bufSize The default read buffer size to set.
	 */
	public static void setBufferSize(int bufSize)
	{
		fHTTPDSession.sMyBufferSize = bufSize;
	}

	/**
	 * Carriage return that ends a chunk length line in findLen.
	 */
	private static final byte sReturn = (byte)'\r';

	/**
	 * Holds the hex digits of the chunk length being read; findLen throws once all 10 slots are
	 * used.
	 */
	private byte[] myLengthBuffer = new byte[10];
	private int myLengthBufferIdx;
	protected String myClientHost;

	public boolean isSecure(){return isSSL;}
	protected long myKey;
	protected long myCreationTime;
	private final byte[] myCookie;

	protected PipedInputStream myPis;
	protected PipedOutputStream myPos;
	protected OutputStream myOutputStream;
	protected int bufSize = sMyBufferSize;
	protected byte[] myBuffer = new byte[bufSize];
	protected fDriver myLowerDriver;
	protected boolean isSSL;
	/**
	 * Counts dataReady calls during one push; pushData sends a final notification when it is still
	 * zero.
	 */
	private int notifyCount;
	protected fServerHTTPBaseDriver myBase;
	/**
	 * True while pushData holds the lock and writes into the pipe; close polls it before nulling
	 * fields.
	 */
	private boolean inWrite;
	/**
	 * Set by setException and given to the listener when the session closes.
	 */
	private Exception myCloseException = null;

	public fHTTPDSession(fDriver myLowerDriver, fLoginContext context,fSubject mySubject, long aKey, String aClientHost, fServerHTTPBaseDriver aBase,byte[] aCookie) throws IOException
	{
		super(context);
		this.myKey = aKey;
		this.myCookie=aCookie;
		this.myClientHost = aClientHost;
		this.myCreationTime = fTimer.getTicks();
		this.myLowerDriver = myLowerDriver;
		this.myOutputStream = this.myLowerDriver.getOutputStream();
		this.myPos = new PipedOutputStream();
		this.myPis = new PipedInputStream(myPos,sPipedBufferSize);
		this.mySubject=mySubject;
		// isSSL is only derived when the lower driver is an fHTTPDriver; otherwise it stays false
		// and the type is "nhp".
		if(myLowerDriver instanceof fHTTPDriver)
		{
			fHTTPDriver myTmp = (fHTTPDriver) myLowerDriver;
			this.isSSL = myTmp.getLowerDriver().isSecure();
		}
		if(isSSL)
		{
			myType="nhps";
		}
		else
		{
			myType="nhp";
		}
		myLowerDriver.setProtocolId(myType);
		myBase = aBase;
	}
	public boolean supportAsyncReading()
	{
		return myLowerDriver.supportAsyncReading();
	}
	public boolean supportAsyncWriting()
	{
		return myLowerDriver.supportAsyncWriting();
	}
	/**
	 * Returns "[Closed]" once close has nulled the lower driver.
	 */
	public String getId()
	{
		if(this.myLowerDriver != null){
			return this.myLowerDriver.getId();
		}
		return "[Closed]";
	}

	public int getLocalPort()
	{
		return this.myLowerDriver.getLocalPort();
	}

	public String getLocalId()
	{
		if(this.myLowerDriver != null){
			return this.myLowerDriver.getLocalId();
		}
		return "[Closed]";
	}

	public fConnectionDetails getConnectionDetails()
	{
		return this.myLowerDriver.getConnectionDetails();
	}

	public fDriver getRawDriver(){return myLowerDriver;}
	public long getLastRead(){return this.myLowerDriver.getLastRead();}
	public long getLastWrite(){return this.myLowerDriver.getLastWrite();}
	public void setLastWrite(){this.myLowerDriver.setLastWrite();}
	public void setLastRead(){this.myLowerDriver.setLastRead();}
	public int getTimeout()
	{
		return this.myLowerDriver.getTimeout();
	}

	public String getClientHost() {return this.myClientHost;}

	public void setTimeout(int aTimeout)
	{
		try
		{
			this.myLowerDriver.setTimeout(aTimeout);
			// Keeps the pipe's read timeout in step with the lower driver; failures are logged,
			// not thrown.
			this.myPis.setTimeout(aTimeout);
		}
		catch(Exception e)
		{
			fLogger.println(fLogger.sFailure, e);
		}
	}

	public void open() throws IOException, fException
	{
		super.open();
		if (fLogger.canLog(fLogger.sSuccess))
		{
			String myTmpMsg = (this.isSSL)?"NHPS":"NHP";
			fLogger.println(fLogger.sSuccess, "Protocol: " + myTmpMsg + ": " + getId() + " connected.");
		}
	}
	public void registerListener(fAsyncReadListener listener) throws Exception
	{
		// Hooks an AsyncListener onto the driver beneath the fHTTPDriver, so failures there close
		// this session.
		if(this.myLowerDriver instanceof fHTTPDriver)
		{
			((fHTTPDriver)this.myLowerDriver).getLowerDriver().registerListener(new AsyncListener());
		}
		super.registerListener(listener);
		// Data pushed before the listener existed would otherwise go unannounced, so notify now.
		if(this.myPis.available() != 0)
		{
			this.myListener.dataReady();
		}
	}

	public InputStream getInputStream()
	{
		return this.myPis;
	}

	public OutputStream getOutputStream() throws IOException
	{
		return this.myOutputStream;
	}

	public void close() throws IOException, fException
	{
		if(this.isClosed == false)
		{
			if (fLogger.canLog(fLogger.sSuccess))
			{
				String myTmpMsg = (this.isSSL)?"NHPS":"NHP";
				fLogger.println(fLogger.sSuccess, "Protocol: " + myTmpMsg + ": " + getId() + " disconnected.");
			}
			// Set before any closing so re-entrant calls, from AsyncListener or from pushData,
			// return at once.
			this.isClosed = true;
			try
			{
				try
				{
					// Nested finally blocks make the lower driver close even if the base throws,
					// and the pipes and streams close even if either throws.
					myBase.closeDriver(this);
				}
				finally
				{
					myLowerDriver.close();
				}
			}
			finally
			{
				myPis.close();
				super.close();
				myPos.close();
				myOutputStream.close();
			}
			if(myListener!= null)
			{
				// The listener is handed the recorded exception before its own close.
				if(myListener instanceof fExceptionHandler)
				{
					if(myCloseException!= null)
					{
						((fExceptionHandler)myListener).setException(myCloseException);
					}
				}
				myListener.close();
			}
			// Waits at most 20 × 10 ms for a running push; fields are nulled only if none is in
			// progress, so a push still running keeps valid references.
			int x =0;
			while(this.inWrite==true && x<20)
			{
				x++;
				try{Thread.sleep(10);}catch(InterruptedException e2){}
			}
			if(this.inWrite==false)
			{
				myLowerDriver=null;
				myPis=null;
				myPos=null;
				myBuffer=null;
				myOutputStream=null;
			}
		}
	}

	public fSubject getSubject()
	{
		if (this.mySubject != null)
			return this.mySubject;

		// Fetched lazily from the lower driver when none was supplied; a null result is fetched
		// again on the next call.
		this.mySubject = this.myLowerDriver.getSubject();

		return this.mySubject;
	}

	public boolean pushData(InputStream aIin, fHTTPDriver aASession, fHTTPHeader aHdr) throws IOException
	{
		// The header buffer may already hold body bytes: they run from idx up to len.
		int remaining = aHdr.ContentLength();
		byte[] b  = aHdr.getBuffer();
		int idx = aHdr.getBufferIndex();
		int len = aHdr.getEndOfBuffer();
		this.myLowerDriver.setLastRead();
		// Gives an earlier push up to 100 ms to finish before treating the transfer as stalled.
		long endTick = fTimer.currentTimeMillis()+100;
		while(this.inWrite == true && endTick>fTimer.currentTimeMillis())
		{
			fJDKHelper.park(1);
		}
		if(this.inWrite == true)
		{
			fLogger.println(fLogger.sFailure, "HTTP: Stalled in data transfer, closing connection");
			//Something has locked out more data till the client closes the socket, close socket and carry on
			try
			{
				close();
			}
			catch(fException e)
			{
			}
			return true;
		}
		synchronized(this)
		{
			try
			{
				// Checked again under the lock because close may have run during the wait.
				if(this.isClosed == true)
				{
					fLogger.println(fLogger.sFailure, "HTTP: Partial data pushed as connection was closed");
					return true;//Data is incomplete however connection has been closed so just return true
				}
				this.inWrite = true;
				notifyCount = 0;
				if(aHdr.isChunkedInput() == true)
				{
					pushDataChunked(aIin,b,idx,len);
				}
				else
				{
					pushDataNormal(aIin,remaining,b,idx,len);
				}
				// Guarantees at least one dataReady per push, even for an empty body.
				if(notifyCount == 0 && this.myListener != null)
				{
					this.myListener.dataReady();
				}
			}
			finally
			{
				this.inWrite = false;
			}
		}
		return true;
	}
	/**
	 * Lengths are parsed from the header buffer first and then byte by byte from the stream. Each
	 * chunk starts after the line ending of its length, the line ending after each chunk is
	 * skipped, and a zero length ends the body. Any exception, including a bad length, silently
	 * ends the push.
	 */
	private synchronized void pushDataChunked(InputStream aIin,byte[] b,int aIdx,int aLen) throws IOException {
		// Clears the digits left from any previous push.
		for(int i=0;i<this.myLengthBuffer.length;i++)
		{
			this.myLengthBuffer[i]=0;
		}
		myLengthBufferIdx = 0;

		boolean isLenRead = false;
		int idx = aIdx;
		try
		{
			for(;idx<aLen && isLenRead==false ; idx++)
			{
				if(findLen(b[idx])==true)
				{
					byte[] tmp = this.myLengthBuffer;
					int length = parseChunkLength(tmp,this.myLengthBufferIdx);
					// end points past the chunk's trailing CRLF: idx sits on the CR, plus 2 for
					// CRLF, plus the data, plus 2. For idx 5 and length 16, data spans 7 to 22 and
					// end is 25.
					int end = idx+2+length+2;
					// A chunk running past the buffer ends the buffer scan; later chunks come byte
					// by byte from the stream.
					isLenRead = end>aLen;
					// When the CR is the last buffered byte, its LF is still in the stream.
					if(idx+1>=aLen)aIin.read();
					// Takes the chunk's bytes from the buffer first and the rest from the stream.
					pushDataNormal(aIin,length,b,Math.min(idx+2,aLen),aLen);
					// Reads from the stream only the trailing CRLF bytes lying beyond the buffer;
					// with aLen 20 and end 25, bytes 23 and 24 are read.
					for(int i=Math.max(aLen,end-2);i<end;i++)aIin.read();
					myLengthBufferIdx=0;
					if(length==0)return;
					// The loop increment then puts idx on the next length line.
					idx = end-1;
				}
			}
			int tmp=0;
			// Stream phase: gather digits up to the CR, skip the LF, push the chunk, then skip its
			// CRLF; a zero length or end of stream stops.
			while(tmp != -1)
			{
				tmp = aIin.read();
				if(tmp ==-1)continue;
				if(findLen((byte)tmp)==true)
				{
					byte[] tmpB = this.myLengthBuffer;
					int length = parseChunkLength(tmpB,this.myLengthBufferIdx);
                    aIin.read();
					pushDataNormal(aIin,length,null,aLen,aLen);
					aIin.read();
					aIin.read();
					myLengthBufferIdx=0;
					if(length==0)tmp=-1;
				}
			}
		}
		catch(Throwable t){}
	}
	private int parseChunkLength(byte[] aBuffer,int aLen) throws IOException
	{
		// Non-hex or empty digits make parseInt throw; the caller's catch ends the push.
		int length = Integer.parseInt(fStringByteConverter.convert(aBuffer,0,aLen),16);
		if(length<0)
		{
			throw new IOException("HTTP: Invalid chunk length");
		}
		return length;
	}
	/**
	 * Returns true at the CR without storing it; any other byte is appended as a digit.
	 */
	private boolean findLen(byte aByte)
	{
		if(aByte==sReturn)
		{
			return true;
		}
		if(this.myLengthBufferIdx>=this.myLengthBuffer.length)
		{
			throw new NumberFormatException("HTTP: Chunk length too long");
		}
		this.myLengthBuffer[this.myLengthBufferIdx++] = aByte;
		return false;
	}
	private synchronized void pushDataNormal(InputStream aIin,int remaining,byte[] b,int idx,int len) throws IOException
	{
		int lTotalSize = remaining;
		// Buffered bytes used, capped by the body length. For remaining 100, idx 10 and len 50, 40
		// come from the buffer and 60 from the stream.
		int lRemaining = len-idx;
		if(remaining<lRemaining)
		{
			lRemaining = remaining;
		}
		boolean notified=false;
		if(idx<len)
		{
			// An empty pipe gets the split write-then-notify; otherwise the reader is told first,
			// since it already has pending data.
			if(this.myPis.available() == 0)
			{
				pushAllWithNotify(b,idx,lRemaining);
				notified = true;
			}
			else
			{
				if(this.myListener != null)
				{
					this.myListener.dataReady();
					this.notifyCount ++;
				}
				pushAll(b,idx,lRemaining);
			}
		}
		// From here remaining counts bytes still to be read from the stream.
		remaining = lTotalSize - lRemaining;
		if(remaining==0)
		{
			this.myPos.flush();
			if(notified == false && this.myListener != null)
			{
				this.myListener.dataReady();
				this.notifyCount++;
			}
			return;
		}
		int len2=0;
		int myZeroCount=0;
		while(remaining != 0)
		{
			if(remaining < this.bufSize)
			{
				len2 = aIin.read(this.myBuffer,0,remaining);
			}
			else
			{
				len2 = aIin.read(this.myBuffer,0,this.bufSize);
			}
			// After more than 100 zero-length reads in a row, the stream is treated as ended.
			if(len2==0){myZeroCount++;if(myZeroCount>100){fLogger.println(fLogger.sFailure,"HTTP: Unable to read data from stream");len2=-1;}}
			if(len2 == -1)
			{
				// Bytes are still owed, so the session is closed; the loop continues only if close
				// throws.
				if(lRemaining != lTotalSize)
				{
					fLogger.println(fLogger.sFailure, "HTTP: Partial data received before connection closed");
					//We haven't recieved all the data we were expecting
					try
					{
						close();
						return;
					}
					catch(Exception e)
					{

					}
				}
				continue;
			}
			remaining = remaining - len2;
			myZeroCount=0;
			lRemaining += len2;
			if(lRemaining>=lTotalSize)
			{
				len2-=lRemaining-lTotalSize;
			}
			pushAllWithNotify(this.myBuffer,0,len2);
		}
	}

	private void pushAll(byte[] b,int idx,int len) throws IOException
	{
		this.myPos.write(b,idx,len);
		this.myPos.flush();
	}

	private void pushAllWithNotify(byte[] b,int idx,int len) throws IOException
	{
		//Push the first 10 bytes and notify the listener before pushing the rest
		if(len>10)
		{
			pushAll(b,idx,10);
			idx+=10;
			len-=10;
			if(this.myListener != null)
			{
				this.myListener.dataReady();
				this.notifyCount ++;
			}
			pushAll(b,idx,len);
		}
		else
		{
			// A short piece is written whole and then announced.
			pushAll(b,idx,len);
			if(this.myListener != null)
			{
				this.myListener.dataReady();
				this.notifyCount ++;
			}
		}
	}
	public long getKey(){return this.myKey;}
	public byte[] getCookieAsBytes(){return this.myCookie;}

	public long getCreationTime()
	{
		return this.myCreationTime;
	}

	/**
	 * Registered on the underlying driver; dataReady only probes available() to detect a failed
	 * connection, and on IOException records it and closes the session.
	 */
	public class AsyncListener implements fAsyncReadListener
	{
		public void dataReady() throws IOException
		{
			try
			{
				fHTTPDSession.this.myLowerDriver.getInputStream().available();
			}
			catch(IOException e)
			{
				fHTTPDSession.this.setException(e);
				this.close();
			}
		}
		public void close()
		{
			try
			{
				fHTTPDSession.this.close();
			}
			catch (Exception e)
			{
				fLogger.println(e);
			}
		}
	}
	public void setException(Exception t)
	{
		this.myCloseException = t;
		
	}
	public Exception getException()
	{
		return this.myCloseException;
	}
}
