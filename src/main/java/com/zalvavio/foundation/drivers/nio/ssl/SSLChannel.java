/*
 * Wraps a non-blocking socket with an SSLEngine so callers read and write plaintext while
 * encrypted records travel over the socket. complete() starts the handshake, which
 * executeHandshake drives by running delegated tasks, wrapping into sendData and flushing, or
 * reading and unwrapping through readAndDecrypt; the selector callbacks handleRead and handleWrite
 * resume it. Until completeInitialHandshake clears executingInitialHandshake, read and write
 * return 0 and read or write interest is only recorded, then replayed. Inbound bytes flow socket,
 * receivedData, unwrap, decryptedData, caller; outbound bytes flow caller, wrap, sendData, socket.
 * Errors seen in callbacks are stored and rethrown by the next public call.
 */
package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class SSLChannel extends Channel
{
	private SSLEngine mySSlEngine;
	private SSLSelectorThread mySelector;
	private ByteBuffer decryptedData; // Inbound data fully decrypted
	private ByteBuffer receivedData; // ByteBuffer for inbound encrypted data
	private ByteBuffer sendData; // ByteBuffer for outbound encrypted data

	private byte[] myWorkingBuffer; //allocate once for decrypt
	private byte[] myZeroBuffer; //allocate once for decrypt
	/**
	 * Cleared by fireReadEvent and fireWriteEvent, and registerForRead or registerForWrite do
	 * nothing while their flag is set, so the caller must register again for each further
	 * callback.
	 */
	private boolean hasReadInterest = false;
    private boolean hasWriteInterest = false;
    /**
     * True from complete() until the engine reports FINISHED; while set, read and write return 0
     * and registration calls only set the interest flags.
     */
    private boolean executingInitialHandshake = false;
    private HandshakeStatus currentHandshakeStatus;
    /**
     * Empty source for wrap calls that produce handshake or close records without application
     * data.
     */
    private ByteBuffer unused;
    /**
     * Set once unwrap reports CLOSED; handleRead and handleWrite then continue the shutdown
     * instead of notifying the listener.
     */
    private boolean hasShutdown = false;
    private boolean hasClosed = false;
    /**
     * Status of the last unwrap; BUFFER_UNDERFLOW means receivedData holds only part of a record,
     * so unwrapping the leftover bytes again is pointless until more arrive.
     */
    private Status myStatus = null;


    //if attempts to read or write fail the IOException captured here and rethrown
    private IOException hasGeneratedException = null;
    private HandshakeCompletedListener myHandshakeListener = null;

    //output timings of SSL Handshake
    private final boolean timeHandshake = fDriver.isSSLDebug();

	/**
	 * Sizes receivedData, sendData and the work buffers to the session packet size and
	 * decryptedData to the application buffer size. The cast requires the selector thread to be an
	 * SSLSelectorThread. decryptedData and sendData start with position at limit so hasRemaining()
	 * is false, which the class treats as nothing pending; receivedData starts empty in fill mode,
	 * ready for socket reads.
	 */
	public SSLChannel(SelectorThread mySelectorThread, SocketChannel mySocketChannel, ChannelListener myListener,
			SSLEngine engine) throws Exception
	{
		super(mySelectorThread, mySocketChannel, myListener);
		mySSlEngine = engine;
		mySelector = (SSLSelectorThread)mySelectorThread;
		receivedData = ByteBuffer.allocate(mySSlEngine.getSession().getPacketBufferSize());
		decryptedData = ByteBuffer.allocate(mySSlEngine.getSession().getApplicationBufferSize());
		sendData = ByteBuffer.allocate(mySSlEngine.getSession().getPacketBufferSize());
		myWorkingBuffer = new byte[mySSlEngine.getSession().getPacketBufferSize()];
		myZeroBuffer = new byte[mySSlEngine.getSession().getPacketBufferSize()];
		for(int i=0;i<myZeroBuffer.length;i++)
		{
			myZeroBuffer[i]=0;
		}
		//simulate no data but buffer still holds unread bytes.
		decryptedData.position(decryptedData.limit());
		sendData.position(sendData.limit());
		unused = ByteBuffer.allocate(0);
	}

	/**
	 * Starts the handshake and runs its first steps on the calling thread; later steps resume from
	 * handleRead and handleWrite. The measured time covers only the steps executed within this
	 * call.
	 */
	public void complete() throws IOException
	{
		mySelectorThread.RegisterDelayedChannelInterest(mySocketChannel, 0, this);
        long startTime = 0;
        if(timeHandshake)
        {
          startTime = System.currentTimeMillis();
        }
        mySSlEngine.beginHandshake();
        currentHandshakeStatus = mySSlEngine.getHandshakeStatus();
        executingInitialHandshake = true;
        // Only sets hasReadInterest here, since executingInitialHandshake is already true;
        // completeInitialHandshake replays it.
        registerForRead();
        executeHandshake();
        if(timeHandshake)
        {
          long endTime = System.currentTimeMillis();
          fLogger.println(fLogger.sLog, "SSL : Handshake completed in "+(endTime - startTime)+"ms");
        }
	}

	public SSLSession getSession()
	{
		return mySSlEngine.getSession();
	}

	public boolean isClosed()
	{
		return hasClosed;
	}

	/**
	 * Holds a single listener, replacing any earlier one; if the initial handshake is not running
	 * it is called at once with null, which also happens when complete() has not yet been called.
	 */
	public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		myHandshakeListener = listener;
		if(executingInitialHandshake == false)
		{
			myHandshakeListener.handshakeCompleted(null);
		}
	}

	/**
	 * Clears the listener whichever listener is passed.
	 */
	public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		myHandshakeListener = null;
	}

	/**
	 * Throws ClosedChannelException after close(), or wraps the exception stored by
	 * handleAsynchException so a failure seen in a selector callback surfaces on the next caller
	 * operation.
	 */
	private void checkSSLChannelIsOK() throws IOException
	{
		if(hasClosed)
		{
			throw new ClosedChannelException();
		}

		if(hasGeneratedException != null)
		{
			IOException ioe = new IOException("SSL Channel generated exception : "+hasGeneratedException.getMessage());
			ioe.initCause(hasGeneratedException);
			throw ioe;
		}
	}

	/**
	 * Decrypts a new batch only when decryptedData is empty. Returns 0 during the handshake and -1
	 * once the engine's inbound side is done. A decrypt result of 0 or -1 re-arms socket read
	 * interest and is returned as is. Otherwise it copies min(decrypted, dst space, packet size)
	 * bytes; for example 3000 decrypted bytes into a dst with 1024 free copies 1024 and leaves
	 * 1976 for the next call.
	 */
	public int read(ByteBuffer dst) throws IOException
	{
		checkSSLChannelIsOK();
		int rc = 0;
		if(executingInitialHandshake == true)
		{
			return 0;
		}
		if (mySSlEngine.isInboundDone()) {
			return -1;
		}
		synchronized(decryptedData)
		{
			if(decryptedData.hasRemaining() == false)
			{
				rc = readAndDecrypt();
				if (rc == -1 || rc == 0)
		        {
					if(decryptedData.remaining()==0)
	                {
	                  registerSelectorThreadRead();
	                }
					else
					{
						fireReadEvent();
					}
					return rc;
		        }
			}
			int bytesAvailableToGet = decryptedData.remaining();
			int bytesSpaceInDestination = dst.remaining();
			int amount = Math.min(bytesAvailableToGet, bytesSpaceInDestination);

			amount = Math.min(amount, myWorkingBuffer.length);

			decryptedData.get(myWorkingBuffer, 0,amount );
			dst.put(myWorkingBuffer,0,amount);

			// Socket read interest is re-armed only once the decrypted batch is used up; while
			// bytes remain none is set.
			if(decryptedData.remaining()==0)
			{
				registerSelectorThreadRead();
			}
			// Wipes the plaintext just copied out of the shared working buffer.
			System.arraycopy(myZeroBuffer, 0, myWorkingBuffer, 0, amount);
			return amount;
		}
	}

	/**
	 * Returns the number of plaintext bytes ready, 0 if none yet, or -1 on end of stream or a
	 * received close. If undelivered plaintext remains it returns that count without touching the
	 * socket. On return receivedData is back in fill mode with any partial record kept, and
	 * decryptedData is in read mode.
	 */
	private int readAndDecrypt() throws IOException
	{
		synchronized(decryptedData)
		{
			if(decryptedData.remaining() != 0)
			{
				return decryptedData.remaining();
			}
		}
		// End of stream closes the engine's inbound side; it returns -1 unless bytes remain in
		// receivedData and the last unwrap was not an underflow, in which case those bytes are
		// still unwrapped.
		if (mySocketChannel.read(receivedData) == -1) {
			mySSlEngine.closeInbound();
            //process if there's data left in the receivedData buffer
            //underflow is a standard condition under which there
            //  should not be an exception thrown
			if(receivedData.position() != 0 && myStatus != SSLEngineResult.Status.BUFFER_UNDERFLOW)
			{
			}
			else
			{
				return -1;
			}
		}

		SSLEngineResult unwrapResult = null;
		synchronized(decryptedData)
		{
			// Clearing is allowed only because the early check found decryptedData empty; it lets
			// unwrap write from position 0.
			decryptedData.clear();
			receivedData.flip();
			// Repeats unwrap while it succeeds, produces nothing and still needs unwrap, as when a
			// handshake record is consumed and more records wait in receivedData.
			do
			{
			  unwrapResult = mySSlEngine.unwrap(receivedData, decryptedData);
			  //if the bytes produced is zero and the HandshakeStatus needs unwrap need to expressly call unwrap again
			  if(unwrapResult.getStatus() == SSLEngineResult.Status.OK && unwrapResult.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP && unwrapResult.bytesProduced() == 0)
			  {
			    continue;
			  }
			  break;
			} while(true);
			if (unwrapResult.getHandshakeStatus() == HandshakeStatus.FINISHED)
			{
				completeInitialHandshake();
			}
			// Second unwrap when the first produced no plaintext but input remains, such as a
			// record consumed without output followed by an application record.
			if (decryptedData.position() == 0
					&& unwrapResult.getStatus() == Status.OK
					&& receivedData.hasRemaining())
			{
				unwrapResult = mySSlEngine.unwrap(receivedData, decryptedData);
			}

			myStatus = unwrapResult.getStatus();
			currentHandshakeStatus = unwrapResult.getHandshakeStatus();
			// compact keeps a partial record in front of the next socket read; flip exposes the
			// new plaintext to read().
			receivedData.compact();
			decryptedData.flip();

		}

		// CLOSED means the peer's close record arrived, so shutdown wraps and sends the local
		// close record.
		if (myStatus == Status.CLOSED)
        {
			hasShutdown = true;
			executeShutdown();
			return -1;
		}

		 if (currentHandshakeStatus == HandshakeStatus.NEED_TASK ||
		     currentHandshakeStatus == HandshakeStatus.NEED_WRAP  ||
		     currentHandshakeStatus == HandshakeStatus.FINISHED)
		 {
			//expect to be executing the initial handshake no knock on effect if not
			executeHandshake();
		 }

		return decryptedData.remaining();
	}

	/**
	 * Returns the plaintext bytes consumed by one wrap, so a large src may be only partly
	 * consumed. Returns 0 during the handshake or while an earlier record is still unsent in
	 * sendData, so the caller must retry, for example after registerForWrite.
	 */
	public int write(ByteBuffer src) throws IOException
	{
		checkSSLChannelIsOK();
		SSLEngineResult wrapResult;
		if(executingInitialHandshake == true)
		{
			return 0;
		}

		if (sendData.hasRemaining())
		{
		  return 0;
		}

		sendData.clear();
		// Every wrap in this class locks the engine object, so wraps from different threads do not
		// interleave.
		synchronized(mySSlEngine)
		{
		  wrapResult = mySSlEngine.wrap(src, sendData);
		}
		sendData.flip();
        flushOutgoingData();
		return wrapResult.bytesConsumed();
	}

	/**
	 * Plaintext already buffered is delivered through a selector registration; encrypted bytes
	 * waiting in receivedData fire a read event directly on this thread; otherwise socket read
	 * interest is armed.
	 */
	public void registerForRead() throws IOException
	{
		checkSSLChannelIsOK();
		if (!hasReadInterest)
		{
			hasReadInterest = true;
			//initial register for read wait for completion of the handshake
			if(executingInitialHandshake == true)
			{
				return;
			}
			if (decryptedData.hasRemaining())
			{
				mySelector.registerForRead(this);
			}
			else
			{
			  //simulate a read event if there is data already queued in the
			  //  buffers not yet handled
			  //Don't simulate read event when previous state was
			  // underflow as network buffers remain unchanged and result is a
			  // selector busy loop
			  if(receivedData.position() != 0 && myStatus != SSLEngineResult.Status.BUFFER_UNDERFLOW)
			  {
			    fireReadEvent();
			  }
			  else
			  {
			    registerSelectorThreadRead();
			  }
			}
			
		}
	}

	public void unregisterForRead() throws IOException
	{
		checkSSLChannelIsOK();
		// Clearing the flag during the handshake also stops completeInitialHandshake from
		// replaying it.
		hasReadInterest = false;
		mySelector.unregisterForRead(this);
	}

	public void registerForWrite() throws IOException
	{
		checkSSLChannelIsOK();
		if(!hasWriteInterest)
		{
			hasWriteInterest = true;
			//initial register for write wait for completion of the handshake
			if(executingInitialHandshake == true)
			{
				return;
			}
			// When a record is still unsent, no registration is made here; flushOutgoingData has
			// armed socket write interest and handleWrite registers once sendData drains.
			if (!sendData.hasRemaining())
			{
				mySelector.registerForWrite(this);
			}

		}
	}

	public void unregisterForWrite() throws IOException
	{
		checkSSLChannelIsOK();
		hasWriteInterest = false;
		mySelector.unregisterForWrite(this);
	}

	/**
	 * Because registerForRead ignores calls while the flag is set, clearing it first lets the
	 * listener register again from inside handleRead. A closed socket produces handleClose
	 * instead; listener exceptions are logged, not propagated.
	 */
	void fireReadEvent()
	{
		hasReadInterest = false;
		try
        {
		  if (mySocketChannel.isOpen())
          {
			myListener.handleRead();
		  } else
          {
			myListener.handleClose();
		  }
		} catch (Throwable t)
        {
		  fLogger.println(fLogger.sSuccess, t);
		}
	}

	void fireWriteEvent()
    {
		hasWriteInterest = false;
		try {
			myListener.handleWrite(false);
		} catch (Exception e) {
			fLogger.println(fLogger.sSuccess, e);
		}
	}

	/**
	 * Sends the local close record. With a stored failure or outbound already done it only closes
	 * the socket. Otherwise it drops both interests and, unless an earlier record is unsent, wraps
	 * an empty buffer and flushes; handleWrite calls this again after a partial flush while
	 * hasShutdown is set. An SSLException from wrap closes the socket.
	 */
	private void executeShutdown() throws IOException {
        if(hasGeneratedException != null || mySSlEngine.isOutboundDone())
        {
          try
          {
            mySocketChannel.close();
          }catch (IOException ex)
          {}
          return;
        }

		unregisterForWrite();
		unregisterForRead();
		try
		{
		  if (sendData.hasRemaining())
		  {
		    return;
		  }
		  sendData.clear();
		  synchronized(mySSlEngine)
		  {
		    mySSlEngine.wrap(unused, sendData);
		  }
		  sendData.flip();
		  flushOutgoingData();
		} catch (SSLException x)
		{
		  try
          {
            mySocketChannel.close();
          }catch (IOException ex)
          {}
		  return;
		}
	}

	/**
	 * Returns at once if already closed. Off the selector thread it arms write interest once and
	 * polls up to 3000 times with park(10) while unsent data remains. It then clears any stored
	 * failure so executeShutdown attempts the close record, closes the engine outbound, marks the
	 * channel closed and closes the socket.
	 */
	public void close()
    {
		if (hasClosed)
        {
			return;
		}
		try
        {
			int count = 0;
			boolean writeFlagged = false;
			while(mySocketChannel.isOpen() && sendData.remaining() != 0 && count<3000 && Thread.currentThread() != ((SelectorThread)mySelector).getNative())
            {
				if(!writeFlagged)
                {
					registerSelectorThreadWrite();
					writeFlagged = true;
				}

				count++;
				fJDKHelper.park(10);
			}
		} catch (Throwable t)
        {
			fLogger.println(fLogger.sInformative,"An error occurred during SSL Channel close: "+t.getMessage());
			fLogger.println(fLogger.sInformative,t);
		}
		hasGeneratedException = null;
		mySSlEngine.closeOutbound();
		try
        {
			executeShutdown();
		} catch (IOException onready) {/*ignore*/}
		hasClosed = true;

		try
        {
		  mySocketChannel.close();
		} catch (IOException ignore) {/* ignore */}
    }

	/**
	 * Leaves handshake mode and replays interest recorded meanwhile, read as socket interest and
	 * write as a selector registration, then notifies the listener with null under the lock that
	 * add and remove use.
	 */
	private void completeInitialHandshake() throws IOException
	{
		if(fDriver.isSSLDebug())
		{
			fLogger.println(fLogger.sSecurity, "Session Established using : Protocol:"+mySSlEngine.getSession().getProtocol()+" Cipher:"+mySSlEngine.getSession().getCipherSuite());
		}
		executingInitialHandshake = false;
		if(hasReadInterest)
		{
			registerSelectorThreadRead();
		}
		if(hasWriteInterest)
		{
			mySelector.registerForWrite(this);
		}
		synchronized(this)
		{
			if(myHandshakeListener != null)
			{
				myHandshakeListener.handshakeCompleted(null);
			}
		}
	}


	/**
	 * Runs handshake steps until it must wait. Tasks run inline; NEED_WRAP wraps into sendData and
	 * flushes, stopping if an earlier record is pending or the socket took only part; NEED_UNWRAP
	 * tries one readAndDecrypt and returns, arming read interest on underflow and asking for a
	 * read callback when plaintext or -1 came back, so handleRead resumes it later.
	 */
	private void executeHandshake() throws IOException {
		SSLEngineResult result;
		while (true) {
			if (currentHandshakeStatus == HandshakeStatus.FINISHED) {
				if(executingInitialHandshake == true)
				{
					completeInitialHandshake();
				}
				return;
			}
			else if (currentHandshakeStatus == HandshakeStatus.NEED_TASK) {
				executeTasks();
			} 
			else if (currentHandshakeStatus == HandshakeStatus.NEED_UNWRAP)
			{
				int rc = 0;
				synchronized (receivedData)
				{
					rc = readAndDecrypt();
				}
				if(myStatus == Status.BUFFER_UNDERFLOW)
				{
					registerSelectorThreadRead();
				}
				if (rc != 0)
				{
					mySelector.registerForRead(this);
				}
				return;
			}
			else if (currentHandshakeStatus == HandshakeStatus.NEED_WRAP)
			{
				if (sendData.hasRemaining()) {
					return;
				}
				sendData.clear();
				synchronized(mySSlEngine)
				{
				  result = mySSlEngine.wrap(unused, sendData);
				}
				currentHandshakeStatus = result.getHandshakeStatus();
				sendData.flip();
				if(!flushOutgoingData())
				{
				  break;
				}
			}
			else if (currentHandshakeStatus == HandshakeStatus.NOT_HANDSHAKING)
			{
				return;
			}
		}
	}

	/**
	 * IOExceptions here are stored through handleAsynchException instead of propagating to the
	 * selector.
	 */
	public void handleRead()
	{
		try
		{
			if(executingInitialHandshake == true)
			{
				executeHandshake();
			}
			else
			{
				if (hasShutdown) {
					executeShutdown();
				} else {
					fireReadEvent();
				}
			}

		} catch (IOException e)
		{
			handleAsynchException(e);
		}
	}

	/**
	 * Returns true when sendData fully drained, false after arming socket write interest for the
	 * rest. On a write error the buffer is marked empty so later hasRemaining checks do not wait
	 * on bytes that will not be sent.
	 */
	private boolean flushOutgoingData() throws IOException
	{
	  try
	  {
	    mySocketChannel.write(sendData);
	  } catch (IOException e)
	  {
	    //set the buffer to emptiness and rethrow exception.
	    sendData.position(sendData.limit());
	    throw e;
	  }
      if (sendData.hasRemaining())
      {
        registerSelectorThreadWrite();
        return false;
      }
      return true;
	}

	/**
	 * Acts only once sendData drains: it resumes the handshake or shutdown, or, if the caller
	 * wanted write interest, registers it with the selector.
	 */
	public void handleWrite()
	{
		try {
		  if (flushOutgoingData()) {
		    if (executingInitialHandshake)
		    {
			  executeHandshake();
		    }
		    else
		    {
		      if (hasShutdown)
		      {
			    executeShutdown();
		      } else if (hasWriteInterest)
		      {
			    mySelector.registerForWrite(this);
		      }
			}
		  }
		} catch (IOException e) {
			handleAsynchException(e);
		}
	}

	/**
	 * Records e so later public calls rethrow it, logs it with the peer address when that can be
	 * read (closed-channel errors are not logged), re-registers pending read and write interest
	 * with the selector, and closes the engine outbound.
	 */
	private void handleAsynchException(IOException e)
	{
		//don't log exceptions that derive from a closed channel
		if(!(e instanceof ClosedChannelException))
		{
			String ipaddress = null;
			try {
				ipaddress = this.mySocketChannel.socket().getRemoteSocketAddress().toString();
			}catch(Throwable ignore)
			{
			}

			if(ipaddress != null)
			{
				fLogger.log.report(fLogger.sInformative,"nio.SSLChannel raised an exception : "+e.getMessage()+" Remote IP:"+ipaddress);
			}
			else
			{
				fLogger.log.report(fLogger.sInformative,"nio.SSLChannel raised an exception : "+e.getMessage());
			}
			fLogger.log.report(fLogger.sInformative, e);
		}

        //remember the failure so later calls rethrow it; outbound is not valid
		hasGeneratedException = e;
        if(hasWriteInterest)
        {
        	mySelector.registerForWrite(this);
        }
        if(hasReadInterest)
        {
        	mySelector.registerForRead(this);
        }
        mySSlEngine.closeOutbound();
	}

    /**
     * Sets read interest directly when running on the selector thread, otherwise queues the change
     * for that thread.
     */
    private void registerSelectorThreadRead() throws IOException
    {
      if(mySelectorThread.isThread(Thread.currentThread()))
      {
        mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel,
            SelectionKey.OP_READ);
      }
      else
      {
        mySelectorThread.RegisterDelayedChannelInterest(myReadMod);
      }
    }

    private void registerSelectorThreadWrite() throws IOException
    {
      if(mySelectorThread.isThread(Thread.currentThread()))
      {
        mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel,
            SelectionKey.OP_WRITE);
      }
      else
      {
        mySelectorThread.RegisterDelayedChannelInterest(myWriteMod);
      }
    }

	/**
	 * Runs delegated tasks synchronously on the current thread, then refreshes the handshake
	 * status that drives executeHandshake's loop.
	 */
	private void executeTasks()
	{
		Runnable task;
		while ((task = mySSlEngine.getDelegatedTask()) != null)
		{
			task.run();
		}
		currentHandshakeStatus = mySSlEngine.getHandshakeStatus();
	}

}
