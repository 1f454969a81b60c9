/*
 * Reads values back from a chain of memory pages, such as the chain returned by
 * BufferedMappedOutputStream.getRecord. setRecord must be called first; it swaps in and flips the
 * head page. Each read calls checkBuffer, which moves to the next chained page once the current
 * one is used up and reports whether the current page holds the whole value. If it does not,
 * readComplete and readNative assemble the value across the page boundary, in big-endian order.
 * Strings and byte arrays carry an int length prefix.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;

public class MappedInputStream extends fEventInputStream
{
    private fPage head;
    private fPage current;

    public MappedInputStream() {
        super(null, null, 10000, false);
        // With a negative maximum, the size checks in readString, readByteArray and readComplete
        // are skipped, because each one requires the maximum to be above zero.
        setMaxBufferSize(-1);
        current = null;
        head = null;
    }
    
	@Override
	public InputStream getPrimitiveInputStream() {
		return null;
	}
	
	public void setMemoryExceptionHandler(fMemoryExceptionHandler h) {
	    myMemoryHandler = h;
	}
    
    @Override
    public boolean isCanCompressBinary() {
        return false;
    }
    
    /**
     * A null page is rejected with IOException. Only the head page is flipped here; later pages
     * are swapped in by checkBuffer as reading reaches them.
     */
    public void setRecord(fPage rec) throws IOException
    {
        if(rec == null)
        {
            throw new IOException("Null record set");
        }
        head = rec;
        current = rec;
        head.swapIn();
        head.flip();
        head.setAccessTime(fTimer.currentTimeMillis());
    }
    
    /**
     * Sums the unread bytes of the current page and every page chained after it; this is 0 before
     * setRecord.
     */
    public int available()
    {
        int av= 0;
        if(current!=null)
        {
            av=current.available();
            fPage temp = current.getChain();
            while(temp != null)
            {
                av+=temp.available();
                temp = temp.getChain();
            }
        }
        return av;
    }
    
    /**
     * Returns the inherited scratch array to the memory manager; any failure is only logged at
     * debug level.
     */
    public void close() {
        try
        {
        	this.myMemoryManager.release(myTempBuf);
        }
        catch (Exception e)
        {
        	fConstants.logger.debug("IO exception : " + e.getMessage());
        	fConstants.logger.debug(e);
        }

    }
    
    /**
     * Throws if no record is set, or if the current page is used up and has no successor. It moves
     * forward at most one page per call, and returns false when the current page holds fewer than
     * length bytes.
     */
    private boolean checkBuffer(int length) throws IOException
    {
        if(current == null )
        {
            throw new IOException("Record not initialised");
        }
        if(current.available() == 0)
        {
            current = current.getChain();
            if(current == null)
            {
                throw new IOException("End of stream reached");
            }
            current.swapIn();
            current.setAccessTime(fTimer.currentTimeMillis());
        }
        if(current.available() < length)
        {
            return false;
        }
        
        return true;
    }

    public boolean readBoolean() throws IOException {
       byte _b = readByte();
        if (_b == 0x01) return true; else return false;
    }
    
    /**
     * checkBuffer is called here for its side effects: the record check and the move to the next
     * page.
     */
    public byte readByte() throws IOException {
       checkBuffer(1);
        return current.getByte();
    }
    
    /**
     * The mask returns 0..255 as InputStream requires; for example, the byte -1 reads as 255.
     */
    public int read()throws IOException
    {
        return readByte() & 0xFF;
    }
    
    public int readInt() throws IOException {
        if(checkBuffer(4))
        {
            return current.getInt();
        }
        else
        {
            // readNative returns the 4 bytes as an unsigned long, and the cast restores the sign:
            // FF FF FF FF gives 4294967295 and then -1.
            return (int)readNative(4);
        }
    }
 
    public short readShort() throws IOException {
        if(checkBuffer(2))
        {
            return current.getShort();
        }
        else
        {
            return (short)readNative(2);
        }
    }
    
    public long readLong() throws IOException {
        if(checkBuffer(8))
        {
            return current.getLong();
        }
        else
        {
            return readNative(8);
        }
    }
    
    public float readFloat() throws IOException {
        int v;
        if(checkBuffer(4))
        {
            v = current.getInt();
        }
        else
        {
            v= (int)readNative(4);
        }
        return Float.intBitsToFloat(v);
    }
    
    public double readDouble() throws IOException {
        long v;
        if(checkBuffer(8))
        {
            v = current.getLong();
        }
        else
        {
            v = readNative(8);
        }
        return Double.longBitsToDouble(v);
    }

    public void rollback(byte b) {
        byte[] nb = new byte[1];
        nb[0] = b;
        rollback(nb);
    }
    
    public void rollback(byte b[]) {
    }
    
    /**
     * A length of 0 or less yields "", so a null written by writeString reads back as empty. The
     * buffer is taken from the memory manager together with this stream's handler.
     */
    public String readString() throws IOException
	{
		 int len = readInt();
		 if(myMaxBufferSize > 0 && len > myMaxBufferSize)
		 {
		 	fConstants.logger.error("IO : Input exceeded input buffer size");
		 	throw new IOException("IO : Input exceeded input buffer size");
		 }
		 if(len > 0)
		 {
		 	byte[] d = myMemoryManager.allocateBuffer(len,myMemoryHandler);
	        readComplete(d,len);
	        String s = fStringByteConverter.convert(d);
	        return s;
		 }
		 else
		 {
		 	return "";
		 }
	}

    public byte[] readByteArray()
	 throws IOException
	 {
		 int len = readInt();
		 if(myMaxBufferSize > 0 && len > myMaxBufferSize)
		 {
		 	fConstants.logger.error("IO : Input exceeded input buffer size:" + myMaxBufferSize + " requested ["+len+"]");
		 	throw new IOException("IO : Input exceeded input buffer size");
		 }
		 if(len>0)
		 {
		 	byte[] d = myMemoryManager.allocateBuffer(len,myMemoryHandler);
	        readComplete(d,len);
	        return d;
		 }
		 else
		 {
		 	// Lengths of 0 or less return the inherited myZeroByte rather than a new array.
		 	return myZeroByte;
		 }
	 }
    
    public fBaseEvent readEvent()
    throws IOException
    {
       // Always fails, because this stream has no factory for event classes.
       throw new IOException("No factory to load fExternalable classes");
    }

    /**
     * Reads exactly b.length bytes, and throws instead of returning a short count.
     */
    public int read(byte[] b) throws IOException
    {
       readComplete(b,b.length);
      return b.length;
    }
    
    /**
     * Always 0, because this stream keeps no byte count.
     */
    public long getByteCount() {
        return 0;
    }
 
    protected void readComplete(byte d[], int len) throws IOException
    {
        readComplete(d,0,len);
    }

    /**
     * Copies what the current page holds, then recurses for the rest, so the next checkBuffer
     * moves to the next page. Example: len 10 with 6 bytes left gives 6 bytes at off, then 4 at
     * off+6 from the next page.
     */
    private void readComplete(byte[] d, int off, int len) throws IOException
    {
    	if(myMaxBufferSize > 0 && len > myMaxBufferSize)
    	{
    	    throw new IOException("Exceeded maximum buffer size");
    	}
        if(checkBuffer(len))
        {
            current.get(d,off,len);
        }
        else
        {
            int av = current.available();
            current.get(d,off,av);
            readComplete(d,off+av,len-av);
        }
    }
    
    /**
     * Reads size bytes into the inherited scratch array and combines them most significant first;
     * for example, 00 00 01 02 with size 4 gives 258. Any size other than 8 or 4 is read as 2
     * bytes, and the result is not sign-extended.
     */
    public long readNative(int size) throws IOException
    {
    	readComplete(myTempBuf,size);
        long ret = 0;
        if (size == 8) {
            ret |= (((long) myTempBuf[0] & 0xFFL) << 56);
            ret |= (((long) myTempBuf[1] & 0xFFL) << 48);
            ret |= (((long) myTempBuf[2] & 0xFFL) << 40);
            ret |= (((long) myTempBuf[3] & 0xFFL) << 32);
            ret |= (((long) myTempBuf[4] & 0xFFL) << 24);
            ret |= (((long) myTempBuf[5] & 0xFFL) << 16);
            ret |= (((long) myTempBuf[6] & 0xFFL) << 8);
            ret |= ((long) myTempBuf[7] & 0xFFL);
        } else if (size == 4) {
            ret |= (((long) myTempBuf[0] & 0xFFL) << 24);
            ret |= (((long) myTempBuf[1] & 0xFFL) << 16);
            ret |= (((long) myTempBuf[2] & 0xFFL) << 8);
            ret |= ((long) myTempBuf[3] & 0xFFL);
        } else {
            ret |= (((long) myTempBuf[0] & 0xFFL) << 8);
            ret |= ((long) myTempBuf[1] & 0xFFL);
        }
        return ret;
    }
}
