package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fNIOOutputStream;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An output stream implementing the fNIOOutputStream interface on top of an
 * fBufferDriver. Written data is collected into buffers which are queued and
 * handed to the driver, so that writes behave asynchronously.
 */
public class fPipedOutputStream extends OutputStream implements fNIOOutputStream
{
    private fBufferDriver myPC;
    private fBufferManagement myBufferManager;
    private ByteBuffer myLastUsed;
    private ByteBuffer myActiveBuffer;
    private fCircularQueue myList;
    private fWriteReadyCallback myCallback;
    private boolean closed = false;
    private boolean isClosing = false;
    private final byte[] tmp = new byte[1];
    /**
     * Number of buffers handed to the driver whose sendComplete has not arrived yet. isWriting is
     * true while it is non-zero.
     */
    int pktCount;


    /**
     * Constructor takes the driver that writes the buffers and the buffer
     * manager used to allocate them.
     * 
     * @param in the driver the buffers are written to
     * @param asyncBufferManager the buffer manager
     */
    public fPipedOutputStream(fBufferDriver in, fBufferManagement asyncBufferManager)
    {
        myPC = in;
        myBufferManager = asyncBufferManager;
        myCallback = null;
        myLastUsed = null;
    }

    /**
     * Register an fWriteReadyCallback callback
     * <p>
     * 
     * @see com.zalvavio.foundation.drivers.fWriteReadyCallback
     * @param callback The writeReady interface
     */
    public void registerCallback(fWriteReadyCallback callback)
    {
        myCallback = callback;
    }

    /**
     * Writes a single byte to the stream
     * 
     * @param b byte to write
     */
    public void write(int b) throws IOException
    {
        tmp[0] = (byte) b;
        write(tmp, 0, 1);
    }

    /**
     * Write a byte array to the stream
     * 
     * @param buff bytes to write
     */
    public void write(byte[] buff) throws IOException
    {
        if (closed == true)
        {
            throw new IOException("Output Stream is closed");
        }
        write(buff, 0, buff.length);
    }

    /**
     * Writes a specified range from a byte array to the stream
     * <p>
     * 
     * @param buff The byte array
     */
    public void write(byte[] buff, int off, int length) throws IOException
    {
        // Fills the active buffer, flipping and queueing each buffer that becomes full. With 100
        // bytes remaining and limit-100 buffers, a 250-byte write queues two full buffers and
        // leaves 50 bytes in the active one. An exact fit stays in the active buffer unflipped
        // until flush.
        myPC.setLastWrite();
        if (closed == true)
        {
            throw new IOException("Output Stream is closed");
        }
        boolean flush = false;
        synchronized (this)
        {
            // Do we have space ...
            if (myActiveBuffer == null)
            {
                // Reuses the one buffer kept back by sendComplete before asking the pool.
                if (myLastUsed != null)
                {
                    myActiveBuffer = myLastUsed;
                    myLastUsed = null;
                }
                else
                {
                    myActiveBuffer = myBufferManager.allocate();
                }
            }

            int toWrite = length;
            int start = off;
            int rem = myActiveBuffer.remaining();
            while (toWrite > rem)
            {
                myActiveBuffer.put(buff, start, rem);
                myActiveBuffer.flip();
                if(myList == null){
                	myList = new fCircularQueue(12, false, true);
                }
                myList.put(myActiveBuffer);

                start += rem;
                toWrite -= rem;
                if (toWrite > 0)
                {
                    myActiveBuffer = myBufferManager.allocate();
                    rem = myActiveBuffer.limit();
                }
                else
                {
                    myActiveBuffer = null;
                    toWrite = rem;
                }
            }
            if (myActiveBuffer != null)
            {
                try
                {
                    myActiveBuffer.put(buff, start, toWrite);
                }
                catch (Exception e)
                {
                }
            }

            // More than 10 queued buffers (11 or more) forces a flush and wait.
            if (myList != null)
            {
                if (myList.size() > 10)
                {
                    flush = true;
                }
            }
        }
        // Done outside the lock so that sendComplete can run while this thread waits.
        if(flush){
        	flush();
        	waitForFlush(10000);
        }
        // Counts the full requested length, whether or not a flush happened.
        myPC.updateSent(length);
    }

    public void updateUsage()
    {
        myPC.setLastRead();
        myPC.setLastWrite();
    }

    /**
     * Flush the stream
     */
    public void flush() throws IOException
    {
        // Sends nothing while an earlier batch is still pending. Queued data then waits for
        // sendComplete to flush it.
        myPC.setLastWrite();
        if (closed == true)
        {
            throw new IOException("Output Stream is closed");
        }
        if (isWriting() == true)
        {
            return;
        }

        fCircularQueue listToWrite = null;
        ByteBuffer theBuffer = null;
        synchronized (this)
        {
            if (myActiveBuffer == null && myList == null)
            {
                return;
            }
            
            // The active buffer joins the queue if there is one; otherwise it is sent on its own.
            if (myActiveBuffer != null)
            {
                myActiveBuffer.flip();
                if (myList != null)
                {
                    // Add to the list
                    myList.put(myActiveBuffer);
                    myActiveBuffer = null;
                }
                else
                {
                    pktCount = 1; // Done here to ensure that there will always
                                  // be the buffer
                    theBuffer = myActiveBuffer;
                    myActiveBuffer = null;
                }
            }
           
            if (myList != null)
            {
                // Set before handing the batch over, so each sendComplete decrement matches one
                // buffer sent.
                pktCount = myList.size();
                listToWrite = myList;
                myList = null;
            }
        }
        
        if (listToWrite != null)
        {
            // The second argument is true only when no write-ready callback is registered.
            myPC.write(listToWrite, (myCallback==null));            
        }

        if (theBuffer != null)
        {
            myPC.write(theBuffer, (myCallback==null));            
        }
    }

    public void waitForFlush(long timeout)
    {
    	boolean waitingFor = true;
    	int count = 0;
    	if (myCallback != null)
        {
            // Waits up to timeout cycles of about 1 ms, flushing whenever the last batch is done.
            while (closed == false && waitingFor == true && (count < timeout))
            {
                count++;
                fJDKHelper.park(1);
                if (myActiveBuffer == null && myList == null)
                {
                    waitingFor = false;
                }else
                {
                    if (isWriting() == false)
                    {
                        try
                        {
                            flush();
                        }
                        catch (IOException ioe) // might have been closed in the
                        // meanwhile
                        {
                        }
                    }
                }
            }
        }else{
        	// Without a callback, polls up to 100 times, re-flushing until nothing is buffered.
        	while(waitingFor == true && (count < 100 && myCallback == null)){
        		count++;
                fJDKHelper.park(1);
                if (myActiveBuffer == null && myList == null)
                {
                    waitingFor = false;
                }else
                {
                        try
                        {
                            flush();
                        }
                        catch (IOException ioe) // might have been closed in the
                        // meanwhile
                        {
                        }
                    }
            }
        }
        
        // Then waits, again for up to timeout cycles, for the last batch to leave.
        long doneCyclesPause = timeout;
        while(isWriting() && closed == false){
            fJDKHelper.park(1);        	
            doneCyclesPause -= 1;
            if(doneCyclesPause <= 0){
            	return;
            }
        }
    }

    /**
     * Return the closed state of this channel
     * 
     * @return Is this channel closed?
     */
    public boolean isClosed()
    {
        // Reflects the driver's state, not this stream's closed flag.
        return myPC.isClosed();
    }

    /**
     * Is this set of buffers still on the wire and is this available for
     * writing
     * 
     * @return Is all the buffer written already
     */
    public boolean isWriting()
    {
        // Just return the state of the groups count
        // additional checks are made on the counter so that this code
        // returns the correct state as this may drop below 0 in certain circumstances

        if (pktCount < 0)
        {
            pktCount = 0;
        }
        return (pktCount != 0);
    }

    /**
     * Return how many buffers are written before this one ..
     * 
     * @return How many buffers are already queued
     */
    public synchronized int getBufferSize()
    {
        // The active buffer is not counted, only sent-but-unconfirmed and queued buffers.
        if (pktCount < 0)
        {
            pktCount = 0;
        }
        if (myList != null)
        {
            return (pktCount + myList.size());
        }
        return pktCount;
    }

    /**
     * This is called when a buffer has been written to the socket. The buffer
     * is recycled and, once all packets are written, the stream is flushed or
     * the callback is notified.
     */
    public void sendComplete(ByteBuffer buff)
    {
        // The first returned buffer is cleared and kept for reuse; any other is released to the
        // pool.
        boolean report = false;
        synchronized (this)
        {
            if (myLastUsed == null)
            {
                buff.clear();
                myLastUsed = buff;
            }
            else
            {
                // Release to the pool
                myBufferManager.release(buff);
            }
            pktCount--;
            // No follow-up once clearForClose has set isClosing.
            if (pktCount == 0 && isClosing == false)
            {
                report = true;
            }
        }
        if (report)
        {
            boolean callListener = true;
            // Without a callback, the next queued data is flushed. With one, a flush happens only
            // if data is buffered; otherwise writeReady is called.
            if (myCallback != null)
            {
                callListener = false;
                if (myList != null)
                {
                    callListener = (myList.size() != 0);
                }

                if (callListener == false && myActiveBuffer != null)
                {
                    callListener = true;
                }
            }

            if (callListener && isWriting() == false)
            {
                try
                {
                    // flush locks this object too; the lock is re-entrant.
                    synchronized(this){
                        flush();                                                    
                    }
                }
                catch (IOException ignored)
                {
                }
            }
            else if (myCallback != null)
            {
                myCallback.writeReady();
            }
        }
    }

    /**
     * Close the channel
     * 
     * @throws IOException if socket close fails
     */
    public void close() throws IOException
    {
        myPC.setLastWrite();
        try{
            // Pending data is flushed and waited for. Buffers still queued afterwards, and the
            // kept-back buffer, go back to the pool.
            if (myList != null || myActiveBuffer != null)
            {
                flush();
                waitForFlush(10000);
                while (myList != null && myList.size() != 0)
                {
                    ByteBuffer buff = (ByteBuffer) myList.get();
                    myBufferManager.release(buff);
                }
            }
            if (myLastUsed != null)
            {
                myBufferManager.release(myLastUsed);
                myLastUsed = null;
            }
            closed = true;
            // Closes the underlying driver as well; any exception here is ignored.
            myPC.close();
            synchronized (this)
            {
                myList = null;
                pktCount = 0;
            }
        }
        catch(Exception ignored)
        {
            if (closed == false)
            {
                closed = true;
                try
                {
                    myPC.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    
    /**
     * This is called when we issue a close to the outputstream and we want the 
     * control stuff to write before the socket gets closed. Should only be used
     * from the closing points from session and channels
     */
    public void clearForClose() throws IOException
    {
        // Set before the last flush so that completions of this batch trigger neither another
        // flush nor writeReady.
        isClosing=true;
        flush();
    }
}
