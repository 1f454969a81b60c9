/*
 * Serves a comet connection over HTTP long polling: each client poll request is parked as a task
 * until outgoing data is buffered or a wait runs out, and is then answered with the whole buffer
 * as one JSON array or JSONP callback body. Data from the client comes in through pushData. Data
 * for the client is written into LockedOutputStream, whose flush moves the waiting poll's task
 * between two static queues that every driver instance shares: an idle queue with a long deadline
 * and an active queue with a short one. sendBuffer then closes the array, may gzip it, and writes
 * it with generated headers to the poll's own connection.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fAsciiEncoder;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class fLongPollDriver extends fBaseCometDriver
{
	/**
	 * Shared by all instances; holds poll tasks that have nothing to send yet, each with a
	 * deadline of now plus myIdleWait.
	 */
	private static final fLongPollDriverFlusher myIdleQueue = new fLongPollDriverFlusher();

	/**
	 * Shared by all instances; holds poll tasks with data ready, each with a short deadline (now
	 * plus myCompletionWait, or now) so that writes arriving close together are sent in one
	 * response.
	 */
	private static final fLongPollDriverFlusher myActiveQueue = new fLongPollDriverFlusher();

	/**
	 * Defaults: idle polls wait 60000 ms and ready polls 50 ms; both can be changed through the
	 * setters below.
	 */
	private long myIdleWait = 60000;
	private long myCompletionWait = 50;

	private static final byte[] startPackingLP = "LPReadyStateCB([".getBytes();

	/**
	 * Buffers everything written for the client between polls; writes, flushes and scheduling are
	 * synchronized on this stream, so a send cannot interleave with a write.
	 */
	public class LockedOutputStream extends fStreamWrapperInterface
	{
		private final fByteArrayOutputStream myOs;
        private boolean isIdle;				
        private boolean responseQueued;
        private fLongPollTask myTask;
        private boolean isFirstFlushInt = true;
		
		public LockedOutputStream()
		{
			super(new fByteArrayOutputStream(fBaseCometDriver.sPipedBufferSize));
			myOs = (fByteArrayOutputStream) myOutputStream;
			isIdle = true;
			isClosing = false;
			myTask = null;
			responseQueued = false;
		}

		@Override
		public synchronized void write(byte[] aB) throws IOException
		{
			if (isClosed)
			{
				throw new IOException("Connection closed");
			}
			myOutputStream.write(aB);
			bytesSent += aB.length;
		}
		
        @Override
		public synchronized void write(int aI) throws IOException
        {
            if (isClosed)
            {
                throw new IOException("Connection closed");
            }
            myOutputStream.write(aI);
            bytesSent++;
        }


        @Override
		public synchronized void write(byte[] aB, int aOffset, int aLength) throws IOException
		{
			if (isClosed)
			{
				throw new IOException("Connection closed");
			}
			myOutputStream.write(aB, aOffset, aLength);
			bytesSent += aLength;
		}
		
        @Override
		public synchronized void flush() throws IOException
		{
			// Every write and flush rejects a closed stream, so a caller cannot buffer data that
			// will never be sent.
			if (isClosed)
			{
				throw new IOException("Connection closed");
			}
			myOutputStream.flush();
			// Only a non-empty buffer reschedules the pending poll: an idle task moves to the
			// active queue, or has its deadline set to now if it is already there or if
			// flushImmediately was requested.
			if (myOs.size() != 0)
			{
				if (myTask != null)
				{
					if (isIdle)
					{
						isIdle = false;
						myIdleQueue.del(myTask);
						if (!myActiveQueue.contains(myTask))
						{
							if (responseQueued)
							{
								myTask.setTimeout(System.currentTimeMillis());
								responseQueued = false;
							} else
							{
								myTask.setTimeout(System.currentTimeMillis() + myCompletionWait);
							}
							myActiveQueue.add(myTask);
						} else
						{
							myTask.setTimeout(System.currentTimeMillis());
							responseQueued = false;
						}
					} else if (responseQueued)
					{
						myTask.setTimeout(System.currentTimeMillis());
						responseQueued = false;
					}
				}
				notify();
			}
			// Separately from rescheduling, the stream fails once more than 90000 ticks have
			// passed since the last recorded write, which ends the connection through the caller's
			// error handling.
			if (getLastWrite() + 90000 < fTimer.getTicks())
			{
				throw new IOException("Connection timed out");
			}
			setLastWrite();
		}
		
		
        @Override
		public synchronized void markStartOfMessage() throws IOException
		{
			if (isClosed)
			{
				throw new IOException("Stream Closed, Unable to write");
			}
			// The first message of a batch opens the body and writes a counter packet; later
			// messages only add a separator. A JSONP batch of two messages therefore reads
			// LPReadyStateCB([{"d":[7,0]},m1,m2]); once sendBuffer closes it.
			if (!isQueued)
			{
				isQueued = true;
				markStartPacket();
				writeArraySeparator();
			}
			else
			{
    			writeArraySeparator();
			}
		}

		private void markStartPacket() throws IOException
		{
			if (isClosed)
			{
				throw new IOException("Stream Closed, Unable to write");
			}
			if (isJsonPStream())
			{
				myOutputStream.write(startPackingLP);
				bytesSent += startPackingLP.length;
			}
			else
			{
				writeArrayStart();
			}
			// myLastFlushPacket is incremented once per response body, so the client receives 0,
			// 1, 2 and so on in order.
			myOutputStream.write(fStringByteConverter.convert("{\"d\":[7," + myLastFlushPacket++ + "]}"));
		}
		
        @Override
		public synchronized void flushImmediately()
		{
			// Only sets a flag; the next non-empty flush sets the task's deadline to now instead
			// of adding the completion delay.
			responseQueued = true;
		}
		
        @Override
		public synchronized void close() throws IOException
		{
			if (isClosing)
			{
				return;
			}
			// isClosing makes repeated close calls return early; the pending task is taken off
			// both queues and run at once, and any exception it throws is logged so that
			// super.close still runs.
			isIdle = true;
			isClosing = true;
			if (myTask != null)
			{
				myIdleQueue.del(myTask);
				myActiveQueue.del(myTask);
				try
				{
					myTask.run();
				} catch (Throwable e)
				{
					fLogger.println(fLogger.sSuccess, e);
				}
			}
			super.close();
			notify();
		}
		
		public synchronized void scheduleTask(fHTTPDriver aDriver, fHTTPHeader aHeader )
		{
			// A new poll replaces any task still waiting, which is taken off both queues and run
			// first.
			if (myTask != null)
			{
				myActiveQueue.del(myTask);
				myIdleQueue.del(myTask);
				myTask.run();
			}
			myTask = new fLongPollTask(fLongPollDriver.this, aDriver, aHeader);
			// A poll that arrives with nothing buffered, after the first one, waits in the idle
			// queue for up to myIdleWait; the first poll, or one with data already waiting, goes
			// to the active queue with the short delay.
			if (!isFirstFlush && myOs.size() == 0)
			{
				myTask.setTimeout(System.currentTimeMillis() + myIdleWait);
				myIdleQueue.add(myTask);
			} else
			{ 
                isFirstFlush = false;
				myTask.setTimeout(System.currentTimeMillis() + myCompletionWait);
				myActiveQueue.add(myTask);
			}
			aDriver.allocate();
		}
		/**
		 * Closes the batch opened by markStartOfMessage; with no messages queued it still writes
		 * the start packet, so the client always gets a well-formed array holding at least the
		 * counter packet.
		 */
		public synchronized void sendBuffer(fHTTPDriver aDriver, fHTTPHeader aHeader) throws IOException
		{	
			myTask = null;
			isIdle = true;
			if (!isQueued)
			{
				markStartPacket();
			}
			isQueued = false;
			if (isJsonPStream)
			{
			    myOutputStream.write("]);".getBytes());
                bytesSent += 3;
			}
			else
			{
			    myOutputStream.write("]".getBytes());
                bytesSent += 1;
			}

			byte[] returnData = myOs.toByteArray();
			boolean gzipped = false;
			// Gzip is used only when the configuration enables it and the body is larger than its
			// minimum size; the Content-Length is then the compressed length.
			if ((((fHTTPConfig) myBase.getConfig()).getEnableGZIP()) && (returnData.length > ((fHTTPConfig) myBase.getConfig()).getMinimumBytesBeforeGZIP()))
			{
				java.io.ByteArrayOutputStream zipStream = new java.io.ByteArrayOutputStream();
				java.util.zip.GZIPOutputStream zipOut = new java.util.zip.GZIPOutputStream(zipStream);
				zipOut.write(returnData);
				zipOut.flush();
				zipOut.finish();
				fMemoryManager.getInstance().release(returnData);
				returnData = zipStream.toByteArray();
				gzipped = true;
			}
			if (isFirstFlushInt)
			{
				isFirstFlushInt = false;
			}

			OutputStream os = aDriver.getOutputStream();
			generateHeader(os, returnData.length, gzipped, aHeader,true);
			os.write(returnData);
			os.flush();
			// Resetting after the write means that if writing to the connection throws, the
			// buffered data is kept for the next poll.
			myOs.reset();
			fMemoryManager.getInstance().release(returnData);

		}
	}
	
	
	/**
	 * The Date value is fixed when the class is initialised, so every response carries that same
	 * date.
	 */
	private static final byte[] sHTTP11Header = ("HTTP/1.1 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + "Cache-Control: no-store,no-cache\r\nConnection: keep-alive\r\n").getBytes();
	private static final byte[] sHTTP11HeaderClose = ("HTTP/1.1 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + "Cache-Control: no-store,no-cache\r\nConnection: close\r\n").getBytes();
	private static final byte[] sHTTP10Header = ("HTTP/1.0 200 OK\r\nDate: " + new Date() + "\r\n" + fBaseHTTPDriver.sMyServerString + "Cache-Control: no-store,no-cache\r\n").getBytes();
	private static final byte[] sGZipped = "Content-Encoding: gzip\r\n".getBytes();
	private static final byte[] sContentLength =  "Content-Length: ".getBytes();
	private static final byte[] sContentType =  "Content-Type: application/javascript\r\n".getBytes();
	private static final byte[] sEnd = "\r\n".getBytes();
	private static final byte[] sJSOrigin = "Access-Control-Allow-Origin: ".getBytes();
	private static final byte[] sJSOriginCredentials = "Access-Control-Allow-Credentials: true\r\n".getBytes();

	private static final String longPollType = "lp";
	private static final String longPollSType = "lps"; 
	
	private final fConnectionDetails ret;
	private final boolean isJsonPStream;
	private boolean isFirstFlush;
	private long myLastFlushPacket;
	private final LockedOutputStream lockedOutputStream;
	private boolean isClosing = true;

	public fLongPollDriver(fHTTPDriver aDriver, fLoginContext aContext, fSubject aSubject, fHTTPHeader aHeader,  fServerHTTPBaseDriver aBaseDriver) throws IOException
	{
		super(aDriver, aContext, aSubject, aHeader, aBaseDriver);
		ret = aDriver.getLowerDriver().getConnectionDetails();
		// The socket timeout is twice the idle wait (120000 ms by default), so an idle poll is
		// answered before the connection would time out.
		aDriver.getLowerDriver().setTimeout((int) myIdleWait * 2);
		this.isJsonPStream = aHeader.isLongPollJsonP();
		isFirstFlush = true;
		if (isSSL)
		{
			myType=longPollSType;
		}
		else
		{
			myType=longPollType;
		}
		setProtocolId(myType);
		myLastFlushPacket = 0;
		lockedOutputStream = new LockedOutputStream();
		myOutputStream = lockedOutputStream;
	}

	@Override
	public void open() throws IOException, fException
	{
		super.open();
		if (fLogger.canLog(fLogger.sSuccess))
		{
			fLogger.println(fLogger.sSuccess, "Protocol: " + myType + ": " + getId() + " connected.");
		}
	}

	@Override
	public void close() throws IOException, fException
	{
		if (!isClosed)
		{
			myOutputStream.close();
			super.close();
		}
	}

	@Override
	public boolean supportAsyncReading()
	{
		return true;
	}

	@Override
	public boolean supportAsyncWriting()
	{
		return false;
	}

	@Override
	public fConnectionDetails getConnectionDetails()
	{	
		return new fConnectionDetails(fConnectionDetails.s_lp, ret.getHost(), ret.getPort(), ret.getFile());
	}

	@Override
	public int getTimeout()
	{
		return 10;
	}
	
	@Override
	public void registerListener(fAsyncReadListener aListener) throws Exception
	{
		super.registerListener(aListener);
		// Data may be pushed before a listener registers, so a non-empty input pipe is signalled
		// at once rather than left until the next push.
		if (myPis.available() != 0)
		{
			myListener.dataReady();
		}
	}

	@Override
	public InputStream getInputStream()
	{
		return myPis;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return myOutputStream;
	}

	@Override
	public boolean pushData( InputStream is, fHTTPDriver driver, fHTTPHeader aHeader) throws IOException
	{
		// Flush requests are the client's poll requests; all other requests carry client data and
		// must arrive in order. For example, with myNextRequestNumber at 5, request 3 is rejected
		// and request 5 moves it to 6. A counter of 0 accepts any number.
		boolean flush = aHeader.isLongPollFlush();
		if (!flush)
		{
			if (aHeader.cometRequestNumber() < myNextRequestNumber && myNextRequestNumber!=0)
			{
				throw new IOException("Received old javascript request, closing connection.");
			}
			myNextRequestNumber = aHeader.cometRequestNumber()+1;
		}

		if (!aHeader.isGet())
		{
			aHeader.loadRemaining(is);
		}
		// The body is passed with its index and length only when the request declares content;
		// otherwise -1 and 0 mark that there is no body.
		if (aHeader.ContentLength() > 0)
		{
			pushData(aHeader.getBuffer(), aHeader.getParametersStartIndex(), aHeader.getParametersEndIndex() - aHeader.getParametersStartIndex(), aHeader.getBufferIndex(), aHeader.ContentLength());
		}
		else
		{
			pushData(aHeader.getBuffer(), aHeader.getParametersStartIndex(), aHeader.getParametersEndIndex() - aHeader.getParametersStartIndex(), -1, 0);
		}
		
		// A poll is held open as a scheduled task. A data request gets an immediate empty answer:
		// JSONP receives generated headers with length 0, and other requests receive the driver's
		// OK headers and release the driver.
		if (flush)
		{
			lockedOutputStream.scheduleTask(driver, aHeader);
		} else
		{
			if (isJsonPStream)
			{
			    OutputStream os = driver.getOutputStream();
			    generateHeader(os, 0, false, aHeader,false);
				os.flush();
			}
			else
			{
		        aHeader.setCorsSupport(corsSupport);
				driver.sendOKHeaders(aHeader, aHeader.isCometCloseRequest());
				driver.deallocate();
			}
		}
		return false;
	}

	@Override
	public void setLastWrite()
	{
	}

	public void setIdleWait(long aIDLE_WAIT)
	{
		this.myIdleWait = aIDLE_WAIT;
	}

	public void setCompletionWait(long aCOMPLETION_WAIT)
	{
		this.myCompletionWait = aCOMPLETION_WAIT;
	}

	public void flushIO(fHTTPDriver aDriver, fHTTPHeader aReq) throws IOException
	{
		try
		{
 			aDriver.getLowerDriver().setTimeout((int) myIdleWait * 2);
			// The buffer is sent if a first flush has already happened or data is waiting;
			// otherwise the poll is parked. Clearing myTask beforehand keeps scheduleTask from
			// running a previous task.
			if (!lockedOutputStream.isFirstFlushInt || (lockedOutputStream.myOs.size() > 0 && lockedOutputStream.isFirstFlushInt))
			{
				lockedOutputStream.sendBuffer(aDriver, aReq);
				super.setLastWrite();
			} else
			{
				lockedOutputStream.myTask = null;
				lockedOutputStream.scheduleTask(aDriver, aReq);
			}
		} catch (Exception e)
		{
			try
			{
				close();
			} catch (fException err)
			{
				// closing after a failed flush; nothing more to do
			}
		}
	}
	
	private void generateHeader(OutputStream os, int aContentLength, boolean aIsGZipped, fHTTPHeader aHeader, boolean isContentNeeded) throws IOException
	{
		if (aHeader.getVersion() == fHTTPHeader.sHTTPVersion11)
		{
			// Once the Connection: close variant has been chosen, isClosing stays true, so every
			// later HTTP/1.1 response also closes its connection.
			if (!isClosing && !aHeader.isCometCloseRequest())
			{
				os.write(sHTTP11Header);
			}
			else
			{
				isClosing = true;
				os.write(sHTTP11HeaderClose);
			}
		}
		else
		{
			os.write(sHTTP10Header);
		}

		// HTTP/1.1 always gets a Content-Length, so an empty reply sends "Content-Length: 0";
		// HTTP/1.0 gets one only for a non-empty body.
		if (aContentLength > 0 || aHeader.getVersion() == fHTTPHeader.sHTTPVersion11)
		{
			os.write(sContentLength);
			os.write(fAsciiEncoder.encodeInt(aContentLength));
			os.write(sEnd);

			if (isJsonPStream && isContentNeeded)
			{
				os.write(sContentType);
			}
		}
		if (corsSupport)
		{
			writeOrigin(os, aHeader);
		}
		if (aIsGZipped)
		{
			os.write(sGZipped);
		}
		
		
		
		if (myBase.getHeaderFactory().getSize() > 0)
		{
			String h = myBase.getHeaderFactory().getHeaders(aHeader.UserAgent());
			if (h != null)
			{
				os.write(h.getBytes());
			}
		}
		
		os.write(sEnd);
	}	
	
	protected void writeOrigin( OutputStream os, fHTTPHeader aHeader) throws IOException
	{
        int oStart = aHeader.getOriginStartIndex();
        if (oStart > -1)
        {
        	if (hasMatchingOrigin(fStringByteConverter.convert(aHeader.getBuffer(), oStart, aHeader.getOriginEndIndex() - oStart)))
			{
                os.write(sJSOrigin);
                // Copies the origin from the request buffer together with the two bytes after its
                // end index; no sEnd is written after this header.
                os.write(aHeader.getBuffer(), oStart, aHeader.getOriginEndIndex() + 2 - oStart);
                if (((fHTTPConfig) myBase.getConfig()).isAllowCrossOriginCredentials())
                {
                    os.write(sJSOriginCredentials);
                }
            }
            else
            {
            	if (sDebug) log("[CORS] Connection " + fStringByteConverter.convert(aHeader.getBuffer(), oStart, aHeader.getOriginEndIndex() - oStart) + " reject as did not match " + ((fHTTPConfig) myBase.getConfig()).getAllowedOrigins());
            }
        }
	}
	private boolean hasMatchingOrigin(String aOrigin)
	{
		String[] allowedOriginsAsArray = ((fHTTPConfig) myBase.getConfig()).getAllowedOriginsAsArray();
		if (((fHTTPConfig) myBase.getConfig()).isAllowedAllOrigins())
		{
			return true;
		}
		if (allowedOriginsAsArray == null)
		{
			return false;
		}
		for(String allowedOrigin : allowedOriginsAsArray)
		{
			for(String requestOrigin : aOrigin.split(" "))
			{
				int protocolIndex = requestOrigin.indexOf(":");
				
				int portIndex = requestOrigin.lastIndexOf(":") <= protocolIndex ? requestOrigin.length():requestOrigin.lastIndexOf(":");
				// Strict CORS compares hosts case-sensitively; otherwise case is ignored. Any one
				// space-separated request origin that matches any one allowed entry is accepted.
				if (myBase.isStrictCORS)
				{
					if (allowedOrigin.equals(requestOrigin.substring(protocolIndex + 3, portIndex)))
					{
						return true;
					}
				}
				else
				{
					if (allowedOrigin.equalsIgnoreCase(requestOrigin.substring(protocolIndex + 3, portIndex)))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isJsonPStream()
	{
		return isJsonPStream;
	}
}
