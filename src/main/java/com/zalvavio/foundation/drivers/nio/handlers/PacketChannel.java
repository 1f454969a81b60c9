/*
 * Wraps one TCP connection's Channel, writes outgoing ByteBuffers onto it in order and hands
 * incoming-data, completion and error events to a PacketChannelListener. Pending output is held
 * either as a single outBuffer or as the outBuffers queue from which outBuffer is refilled.
 * sendBuffer and sendVector take one of two paths. The synchronous path loops on a thread waiting
 * for write notifications. The asynchronous path writes once and asks the selector for another
 * notification. The isWriteWaiting flag and this object's monitor link a waiting synchronous
 * writer to the handleWrite call that wakes it.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * <P>The class <CODE>PacketChannel</CODE> is a connectable channel on top of the raw sockets.
 * It represents one end of the TCP connection.
 * </P>
 */

public class PacketChannel implements ChannelListener  
{
  protected final PacketChannelListener myListener; // installed packet arrival handler
  protected final Channel myChannel; // Channel over this
  protected final fBufferManagement myBufMgr; // Buffer manager
  protected ByteBuffer outBuffer; // Out going buffer
  /**
   * Buffers pending after the current one; set to null whenever it empties, so null means nothing
   * is queued.
   */
  protected fCircularQueue outBuffers;
  /**
   * True while a synchronous writer is blocked waiting for a write notification; handleWrite
   * clears it and wakes that writer.
   */
  protected boolean isWriteWaiting;
  /**
   * Set by close while data is pending and checked after each completed send, so the close happens
   * once that buffer has gone.
   */
  protected boolean closeRequested;
  
  /**
   * Creates a <CODE>PacketChannel</CODE> over the supplied <CODE>SocketChannel</CODE>.
   * @param handleInChannel The socket channel to work over
   * @param selector Related selector
   * @param bufmgr The buffer manager for this connection
   */
  
  public PacketChannel( SocketChannel handleInChannel, 
                     SelectorThread selector, fBufferManagement bufmgr, PacketChannelListener listener,ChannelFactory factory) throws Exception
  {
    myListener = listener;
    isWriteWaiting = false;
    closeRequested = false;
    myBufMgr = bufmgr;
    myChannel = factory.createChannel(handleInChannel,selector,this);
    try
    {
      // If completing the channel fails, the underlying channel is closed before rethrowing, so a
      // half-set-up socket is not left open.
      myChannel.complete();
    }
    catch (Exception e)
    {
      try{myChannel.close();}catch(Throwable tex1){}
      throw e;
    }
  }
  
  public Channel getChannel()
  {
    return myChannel;
  }

  /**
   * Close the underlying socket
   */
  public void close()
  {
    try
    {
      // Close is deferred only when both a current buffer and a queue exist; a single pending
      // outBuffer with no queue does not delay it.
      if (outBuffers!=null && outBuffer!=null)
      {
        closeRequested = true;
      }
      else
      {
        myChannel.close();
      }
    }
    catch (IOException e)
    {
      fLogger.println(e);
    }
  }
  /**
   * Handle a read notification by passing it on to the packet listener.
   */
  public void handleRead()
  {
    try
    {
      // The listener receives a null buffer; any failure it throws is reported through
      // socketException and the channel is then closed.
      processInBuffer(null);
    }
    catch(IOException e)
    {
      myListener.socketException(this,e);
      close();
    }
    catch(Throwable thr)
    {
      myListener.socketException(this,new IOException(thr.getMessage()));
      close();
    }
  }
   
  public void handleClose()
  {
    myListener.channelClosed();
  }
  
  public void disableReading() throws IOException
  {
    myChannel.unregisterForRead();
  }
  
  public void reactivateReading() throws IOException
  {
    myChannel.registerForRead();
  }
  
  private boolean processInBuffer(ByteBuffer myBuffer) throws IOException
  {
    //myBuffer might be null here
    return myListener.packetArrived(this,myBuffer);
  }

  /**
   * Send a queue of buffers to the remote end of the connection.
   * The buffers are appended to any buffers still waiting to be sent.
   * @param theBuffers Each entry will contain a ByteBuffer
   * @param sync Is this a synchronous send
   */
  
  public synchronized void sendVector(fCircularQueue theBuffers,boolean sync) throws IOException
  {
    // Incoming buffers are drained into the existing queue so earlier pending buffers keep their
    // place ahead of them.
    if (outBuffers!=null)
    {
      while(theBuffers.size()!=0)
      {
        outBuffers.put(theBuffers.get());
      }
    }
    else
    {
      outBuffers = theBuffers;
    }
    outBuffer = null;
    handleWrite(sync);
  }
  
  public synchronized void sendBuffer(ByteBuffer buffer, boolean sync) throws IOException
  {
    if (outBuffers!=null) 
    {
      outBuffers.put(buffer);
      outBuffer = null;
    }
    else
    {
      outBuffer = buffer;
    }
    handleWrite(sync);
  }
  
  /**
   * Request a write notification from the socket. This is used to
   * wake up a synchronous send or when we have more data to write.
   * @throws IOException 
   */
  
  private void requestWrite() throws IOException
  {
    myChannel.registerForWrite();
  }
  
  /**
   * Handle an NIO write notification. This is only called asynchronously
   * unless we are running on the same thread as the socket is attached to
   */
  
  public void handleWrite(boolean canWrite)
  {
    synchronized (this)
    {
      if (isWriteWaiting)
      {
        isWriteWaiting = false;
        this.notify();
        return;
      }
    }
    // canWrite carries the caller's sync flag. On the selector's own thread the blocking
    // synchronous loop is handed to a write-pool worker, because that loop waits for a write
    // notification delivered through handleWrite.
    if (canWrite)
    {
      if (myChannel.getSelector().isThread(Thread.currentThread()))
      {
        synchronized (this)
        {
          isWriteWaiting = false;
          this.notify();
          fThreadPool.getWritePool().addTask(new fSelectorWorker());
        }
      }
      else
      {    
        handleSyncWrite();
      }
    }
    else
    {
      handleAsyncWrite();
    }
  }
  
  private void handleSyncWrite()
  {
    boolean newStart = true;
    long stallStart=-1;
    // Each pass takes the next queued buffer if none is current and writes once under the lock. A
    // finished buffer is then reported to the listener outside the lock.
    while (newStart && myChannel.mySocketChannel.isOpen())
    {
      newStart = false;
      ByteBuffer rem = null;
      boolean sent = false;
      int workingAllSent = 0;
      synchronized(this)
      {
        try
        {
          if (outBuffers!=null && outBuffer==null)
          {  
            outBuffer =(ByteBuffer)outBuffers.get();  
            if (outBuffers.size()==0) 
            {
              outBuffers=null;
            }  
          }
          if (outBuffer!=null)
          {
            workingAllSent = doWrite();
            if (outBuffer.hasRemaining())
            {
              newStart = true;
            }
            else
            {
              sent=true;
              rem = outBuffer;
              outBuffer = null;
              if (outBuffers!=null && outBuffers.size()!=0) newStart = true;
            }
          }
          else
          {
            return;
          }
        }
        catch(Throwable e)
        {
          try{myChannel.close();}catch(Throwable tex1){}
          IOException ioe = new IOException(e.getMessage());
          myListener.socketException(this,ioe);
          return;
        }
      }      
      if (sent)
      {
        myListener.packetSent(this,rem);
        if (closeRequested)
        {  
          close();
        }
      }
      // A write of zero bytes starts the stall clock. If later passes keep writing nothing for
      // more than 120000 fTimer ticks, the loop logs a warning and gives up, while any progress
      // resets the clock to -1.
      if (workingAllSent==0)
      {
        if (stallStart==-1)
        {
          stallStart = fTimer.getTicks();
        }
        else if(fTimer.getTicks()-stallStart>120000)
        {
          fLogger.println(fLogger.sWarning,"Synchronous write stalled, releasing thread ");
          try
          {
            // Thrown and caught at once so the warning log carries a stack trace naming the
            // stalled thread.
            throw new Exception("Synchronous write stalled, releasing thread "+Thread.currentThread().getName());
          }
          catch(Exception e)
          {
            fLogger.println(fLogger.sWarning,e);
          }
          return;
        }
      }
      else
      {
        stallStart=-1;
      }
      if (newStart)
      {
        try
        {
          synchronized (this)
          {
            isWriteWaiting = true;
            requestWrite();
            // Waits up to 10000 ms, in 1000 ms slices, for handleWrite to clear isWriteWaiting;
            // past the deadline the channel is closed and a timeout is reported.
            long stopTime = fTimer.currentTimeMillis()+10000;
            while(isWriteWaiting && myChannel.mySocketChannel.isOpen() && stopTime>fTimer.currentTimeMillis())
            {
              this.wait(1000);
            }
            if (stopTime<fTimer.currentTimeMillis())
            {
              close();
              IOException ioe = new IOException("NIO synchronous write exceeded timeout");
              myListener.socketException(this,ioe);
              return;
            }
          }
        }
        catch(Exception e)
        {
          fLogger.println(e);
        }
      }
    }
  }

  private void handleAsyncWrite()
  {
    ByteBuffer rem = null;
    boolean sent = false;
    synchronized(this)
    {
      try
      {
        boolean needsWrite = true;
        boolean newStart = true;
        while(newStart)
        {
          if (outBuffers!=null && outBuffer==null)
          {  
            Object b = outBuffers.get();
            if (outBuffers.size()==0) 
            {
              outBuffers=null;
            }  
            outBuffer = (ByteBuffer)b;
          }
          if (outBuffer!=null)
          {
            // Only one write happens per call; if bytes remain, a write notification is requested
            // so the selector calls back to continue.
            doWrite();
            needsWrite=false;
            newStart = false;
            if (outBuffer.hasRemaining())
            {
              needsWrite=true;
            }
            else if (outBuffers!=null)
            {
              // With a queue, each finished buffer is reported inside the lock and the next queued
              // one is written in the same call.
              rem = outBuffer;
              outBuffer = null;
              myListener.packetSent(this,rem);
              if (outBuffers!=null && outBuffers.size()!=0)
              {
                needsWrite=true;
                newStart=true;
              }
            }
          }
          else
          {
            return;
          }
        }
        if (needsWrite)
        {
          requestWrite();
        }
        else if (outBuffers==null)
        {
          // A lone outBuffer with no queue is reported after the lock is released, followed by any
          // requested close.
          rem = outBuffer;
          outBuffer = null;
          sent = true;
        }
      }
      catch(Throwable e)
      {
        try{myChannel.close();}catch(Throwable tex1){}
        IOException ioe = new IOException(e.getMessage());
        myListener.socketException(this,ioe);
      }
    }
    if (sent)
    {
      myListener.packetSent(this,rem);
      if (closeRequested)
      {
        close();
      }
    }
  }

  /**
   * Fetch the underlying Channel for this PacketChannel.
   */
  
  public Channel getSocketChannel()
  {
     return myChannel;
  }

  /**
   * Only the socket's out-of-buffer-space message triggers retries. With 100 ms sleeps and
   * retryWrite(50), the write is attempted up to 52 times, with about 5.1 s of sleeping, before
   * the exception is rethrown.
   */
  public int doWrite() throws IOException
  {
    try
    {
      return myChannel.write(outBuffer);
    }
    catch(IOException e)
    {
      //Retry when the socket reports it has run out of buffer space
      if (e.getMessage() != null && e.getMessage().indexOf("An operation on a socket could not be performed because the system lacked sufficient buffer space or because a queue was full") !=-1)
      {
        try
        {
          Thread.sleep(100);
        }
        catch(InterruptedException ie)
        {}
        return retryWrite(50);
      }
      throw e;
    }
  }

  private int retryWrite(int c) throws IOException
  {
    try
    {
      return myChannel.write(outBuffer);
    }
    catch(IOException e)
    {
      if (c>0 && e.getMessage() != null && e.getMessage().indexOf("An operation on a socket could not be performed because the system lacked sufficient buffer space or because a queue was full") !=-1)
      {
        try
        {
          Thread.sleep(100);
        }
        catch(InterruptedException ie)
        {}
        return retryWrite(c-1);
      }
      throw e;
    }
  }  
  /**
   * Pool task that runs the synchronous write loop for handleWrite on a thread other than the
   * selector's.
   */
  public class fSelectorWorker implements fTask
  {

    public fSelectorWorker()
    {
      
    }

    public void execute()
    {
      PacketChannel.this.handleSyncWrite();
    }

    public boolean reQueue()
    {
      return false;
    }
  }
}
