/*
 * Reads back the values that fEventOutputStream writes, taking them from a wrapped InputStream.
 * Numbers arrive either as fixed-width big-endian bytes or, when compressed binary is on, as a
 * variable-length code. Strings, byte arrays and long arrays carry a length prefix, and events are
 * built by a factory. Every typed read goes through readComplete, which first drains the push-back
 * buffer filled by the rollback methods, then loops on the underlying stream until the requested
 * count arrives, and adds to the byte counter. The readFullBuffer flag decides whether the
 * InputStream read methods go through readComplete or may return partial data. A max buffer size
 * caps every length-prefixed allocation and every readComplete request, and it is passed on to the
 * factory.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of the fBaseEventInputStream that other classes can extend
 * @version $Revision: 1.54.2.1 $
 */
public class fEventInputStream extends InputStream 
{
    /** My Classs Version Identifier */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.54.2.1 $";
    
    /**
     * Shared by all instances: it supplies the 8-byte scratch buffer and the buffers for strings
     * and byte arrays, and it takes the scratch buffer back in close.
     */
    protected static fMemoryManager myMemoryManager = fMemoryManager.getInstance();
    
    /**
     * Returned by readByteArray for every zero or negative length, so callers get the same empty
     * instance each time.
     */
    protected final byte[] myZeroByte = new byte[0];
    /**
     * One-byte scratch reused by readByte and readBinary, so single-byte reads allocate nothing.
     */
    private final byte[] myTmpBinary = new byte[1];
    /**
     * Receives the bytes for readNative; 8 bytes covers the widest value, a long.
     */
    protected final byte[] myTempBuf;
    
    /**
     * Decides for every int, short, long, float and double whether readBinary or readNative is
     * used; it has to match the writer's setting, or the bytes are decoded in the wrong format.
     */
    private final boolean canCompressBinary;
    
    /**
     * Grows only in readComplete, so bytes taken by read() or read(byte[]) while readFullBuffer is
     * false are not counted.
     */
    private long myByteCount;
        
    private final InputStream myInputStream;
    
    private fBaseEventFactory myFactory;
    private Object myContext = null;  
    /**
     * When true, the InputStream read methods fill the whole request or throw EOFException; when
     * false they may return fewer bytes, and read() passes on the stream's -1.
     */
    private boolean readFullBuffer = true; 
    /**
     * Zero or negative means no limit; checked against every length prefix and every readComplete
     * request.
     */
    protected int myMaxBufferSize;
    
    private final boolean isVirtual; 
    
    protected fMemoryExceptionHandler myMemoryHandler;
	/**
	 * Pending pushed-back bytes, served before the underlying stream; the read paths set it to
	 * null once every pending byte is taken.
	 */
	private byte myRollbackByte[] = null;
 
    /**
     * Default implementation of an event stream
     * @throws IOException
     */
    public fEventInputStream() throws IOException
    {
        this(null, 10000, false);
    }
    
    /**
     * Creates a default event stream using the supplied InputStream 
     * as the underlying source for bytes
     * @param anInputStream
     * @throws IOException
     */
    public fEventInputStream(InputStream anInputStream) throws IOException
    {
        this(anInputStream, 10000, false);
    }
    
    public fEventInputStream(InputStream anInputStream, int aMaxSize) throws IOException
    {
        this(anInputStream, aMaxSize, false);
    }
    
    public fEventInputStream(InputStream anInputStream, int aMaxSize, boolean isCompressedBinary) throws IOException
    {
        myInputStream = anInputStream;
        myFactory = null;   
        canCompressBinary = isCompressedBinary;
        myMemoryHandler = null;
        myTempBuf = myMemoryManager.allocateBuffer(8);  
        isVirtual = false;
        setMaxBufferSize(aMaxSize);
    }
    
    /**
     * Creates an input stream using the supplied InputStream and fBaseEventFactory
     * @param anInputStream
     * @param aFactory
     * @throws IOException
     */
    public fEventInputStream(InputStream anInputStream, fBaseEventFactory aFactory) throws IOException
    {
        // Compression follows aFactory.enableCompression() and the limit is 10000000, so aFactory
        // must be non-null.
        this(anInputStream, aFactory, 10000000);
    }
    
    public fEventInputStream(InputStream anInputStream, fBaseEventFactory aFactory, boolean isCompressedBinary) throws IOException
    {
        myInputStream = anInputStream;
        myFactory = aFactory;   
        canCompressBinary = isCompressedBinary;
        myMemoryHandler = null;
        myTempBuf = myMemoryManager.allocateBuffer(8);  
        isVirtual = false;
        
        // Runs after myFactory is set, so the factory receives the same 10000000 limit.
        setMaxBufferSize(10000000);
    }
    
    public fEventInputStream(InputStream anInputStream, fBaseEventFactory aFactory, int aMaxSize) throws IOException
    {
        myInputStream = anInputStream;
        myFactory = aFactory;  
        // Compression follows the factory's setting, so a null aFactory fails here with
        // NullPointerException.
        canCompressBinary = aFactory.enableCompression();
        myMemoryHandler = null;
        myTempBuf = myMemoryManager.allocateBuffer(8);
        isVirtual = false;
        setMaxBufferSize(aMaxSize);
    }
    
	/**
	 * Creates an event stream that wraps an existing input stream, but uses
	 * a different factory.
	 * @param anInputStream
	 * @param aFactory
	 * @param aMaxSize
	 */
    public fEventInputStream(InputStream anInputStream, fBaseEventFactory aFactory, int aMaxSize, boolean isV) 
    {
        myInputStream = anInputStream;
        myFactory = aFactory;   
        canCompressBinary = aFactory.enableCompression();
        myMemoryHandler = null;
        myTempBuf = myMemoryManager.allocateBuffer(8);
        isVirtual = isV;
        setMaxBufferSize(aMaxSize);
    }
    
    public boolean isVirtual()
    {
    	return isVirtual;
    }
    
   /**
    * Returns the InputStream given to the fEventInputStream constructor. This method 
    * would be used to obtain the underlying InputStream so that direct access 
    * to the InputStream can be used,
    * for natively supports claim calls.
    * @return The InputStream passed into this fEventInputStream constructor
    */
    public InputStream getPrimitiveInputStream()
    {
        return this.myInputStream;
    }
    
    public void setMemoryExceptionHandler(fMemoryExceptionHandler anExHandler)
    {
        myMemoryHandler = anExHandler;
    }
    
    /**
     * Set the maximum buffer size for the EventStream.
     * This value can be used to limit the amount of memory
     * that the Stream can allocate.
     * If set to a value <= 0, the buffer size is unlimited.
     * @param aMaxSize
     */
    public void setMaxBufferSize(int aMaxSize)
    {
        // Also pushed to the factory when one is set; setFactory does not pass the current limit
        // to a factory attached later.
        myMaxBufferSize = aMaxSize;
        if (myFactory != null)
        {
            myFactory.setMaxBufferSize(aMaxSize);
        }
    }
    
    public boolean isReadFullBuffer() 
    {
        return this.readFullBuffer;
    }
    
    public void setReadFullBuffer(boolean aReadFullBufferFlag)
    {
        this.readFullBuffer = aReadFullBufferFlag;
    }
    
    /** 
     * Is compressed binary enabled
     */
    public boolean isCanCompressBinary() 
    {
        return canCompressBinary;
    }

    public int available() throws IOException
    {
    	int size = 0;
    	// Pending rollback bytes count too, since the next reads return them before touching the
    	// stream.
    	if ( this.myRollbackByte != null )
    	{
    		size += this.myRollbackByte.length;
    	}
        return  size + myInputStream.available();
    }

    public void close()
    {
        try
        {   
            // Close errors are logged, not thrown, so the scratch buffer below is still released.
            if (myInputStream != null) myInputStream.close();
        }
        catch (Exception ex)
        {
            fLogger.println(fLogger.sSuccess, "Failed to close InputStream=" + myInputStream + " - " + ex);
        }
        // Gives the 8-byte buffer back to the shared memory manager; readNative fills that buffer,
        // so typed reads belong before close.
        myMemoryManager.release(myTempBuf);
    }
    
    public boolean readBoolean() throws IOException
    {
        // Any byte other than 1 reads as false; writeBoolean sends only 1 or 0.
        return (readByte() == 1);
    }
    
    public byte readByte() throws IOException
    {   
        // readComplete either fills the byte or throws EOFException, so no -1 result comes from
        // here.
        readComplete(this.myTmpBinary, 1);
        return this.myTmpBinary[0];
    }

    public int read(byte[] anOutput, int off, int len) throws IOException
    {
    	// Reads into a fresh array of len bytes through read(byte[]) and copies the count obtained
    	// to off, so the readFullBuffer mode applies here too. Example: len 4 with 2 pending
    	// rollback bytes in partial mode copies just those 2.
    	byte[] tmp = new byte[len];
    	int size = read(tmp);
    	if ( size < 0 )
    		throw new IOException("Stream closed");
    	
    	System.arraycopy(tmp, 0, anOutput, off, size);
    	return size;
    }
    

    public int read() throws IOException 
    {
    	// In full-buffer mode end of stream raises EOFException instead of -1; the mask turns byte
    	// -1 into 255 so it is not taken for end of stream.
    	if ( this.readFullBuffer )
    		return readByte() & 0xFF;
    	
        int result = -1;
        // Takes the first pending byte and keeps the rest in a shorter copy; example: pending
        // [7,8,9] returns 7 and leaves [8,9].
        if ( this.myRollbackByte != null )
        {
        	result = this.myRollbackByte[0] & 0xFF;
        	if ( this.myRollbackByte.length > 1 )
        	{
        		byte[] tmp = new byte[this.myRollbackByte.length-1];
                System.arraycopy(this.myRollbackByte, 1, tmp, 0, tmp.length);
                this.myRollbackByte = tmp;
        	}
        	else
        	{
        		this.myRollbackByte = null;
        	}
        }
        else
        {
        	result = this.myInputStream.read();
        }
        
        byte myOneByte[] = new byte[1];
		myOneByte[0] = (byte)result;
		
        return result;
        
    }
    
    public int readInt() throws IOException
    {
        // The compressed form is decoded as a long and truncated. The native form reads 4
        // big-endian bytes as an unsigned value, and the cast turns it back into a signed int;
        // e.g. FF FF FF FE gives 4294967294, then -2.
        if ( canCompressBinary )
        {
            return (int)readBinary();
        }
        else
        {
            return (int)readNative(4);
        }
    }
    
    public short readShort() throws IOException  
    {   
        if ( canCompressBinary )
        {
            return (short)readBinary();
        }
        else
        {
            return (short)readNative(2);
        }
    }
        
    public long readLong() throws IOException   
    {
        if ( canCompressBinary )
        {
            return readBinary();
        }
        else
        {
            return readNative(8);
        }
    }
        
    public float readFloat() throws IOException
    {
        if ( canCompressBinary )
        {
            // The raw IEEE bits travel as an int, so the writer's floatToIntBits value comes back
            // exactly, NaN payloads included.
            return Float.intBitsToFloat((int)readBinary());
        }
        else
        {
            return Float.intBitsToFloat((int)readNative(4));
        }
    }
    
    public double readDouble() throws IOException
    {
        if ( canCompressBinary )
        {
            return Double.longBitsToDouble(readBinary());
        }
        else
        {
            return Double.longBitsToDouble(readNative(8));
        }
    }
    
	/**
	 * Pushes back one byte, given as an int as read() returns it
	 */
	public void rollback(int aByte)
	{
		// The cast keeps the low 8 bits, so a value from read() such as 255 is pushed back as byte
		// -1 and reads again as 255.
		rollback((byte) aByte);
	}

	/**
	 * Pushes back aLength bytes of anArray from anOffset; they are copied
	 */
	public void rollback(byte[] anArray, int anOffset, int aLength)
	{
		// Copies the range, so the caller may reuse anArray once this returns.
		byte[] bytes = new byte[aLength];
		System.arraycopy(anArray, anOffset, bytes, 0, aLength);
		rollback(bytes);
	}

	public void rollback(byte byte1) 
	{
		byte[] bytes = new byte[1];
		bytes[0] = byte1;
		rollback(bytes);
	}
	
	public void rollback(byte[] bytes) 
	{
		if ( this.myRollbackByte == null )
		{
			// The array is kept as given, not copied, so later changes the caller makes to it show
			// up in later reads.
			this.myRollbackByte = bytes;
		}
		else
		{
			// New bytes go in front of those already pending, so the latest rollback is read
			// first; example: pending [3,4] plus rollback([1,2]) gives [1,2,3,4].
			byte[] tmp = new byte[ this.myRollbackByte.length + bytes.length];
			System.arraycopy(bytes, 0, tmp, 0, bytes.length);
			System.arraycopy(this.myRollbackByte, 0, tmp, bytes.length, this.myRollbackByte.length);
			this.myRollbackByte = tmp;
		}
	}
    
    public String readString() throws IOException,  ClassNotFoundException
    {
        // The length prefix comes from writeString; zero, which writeString also sends for null,
        // or a negative length gives "".
        int len = readInt();
        if (myMaxBufferSize > 0 && len > myMaxBufferSize)
        {
            fLogger.log.report(fLogger.sFailure, "IO : Input exceeded input buffer size");
            throw new IOException("IO : Input exceeded input buffer size");
        }
        if (len > 0)
        {               
        	// Allocated through the memory manager with the handler from
        	// setMemoryExceptionHandler, which stays null until that setter is called.
        	byte[] bytes = myMemoryManager.allocateBuffer(len, myMemoryHandler);
            readComplete(bytes, len);
            // Convert back to a string.
            return fStringByteConverter.convert(bytes);
        }
        return ""; //$NON-NLS-1$
    }
    
    public byte[] readByteArray() throws IOException, ClassNotFoundException
    {
        int len = readInt();

        if ( myMaxBufferSize > 0 && len > this.myMaxBufferSize)
        {
            fLogger.log.report(fLogger.sFailure, "IO : Input exceeded input buffer size:" + myMaxBufferSize + " requested [" + len + "]");
            throw new IOException("IO : Input exceeded input buffer size");
        }
        else if ( len > 0 )
        {
            // Allocate the buffer space and return the result.
        	byte[] bytes = myMemoryManager.allocateBuffer(len, myMemoryHandler);
            readComplete(bytes, len);
            return bytes;
        }
        return this.myZeroByte;
    }
    
    /**
     * Reads what fEventOutputStream.writeLongArray wrote: a count, then the values
     */
    public long[] readLongArray() throws IOException
    {
        int len = readInt();
        // A native long takes 8 bytes, so the count limit is the byte limit divided by 8 with
        // integer division; example: a limit of 10000 allows 1250 values.
        if ( myMaxBufferSize > 0 && len > this.myMaxBufferSize / 8)
        {
            throw new IOException("IO : Input exceeded input buffer size");
        }
        // A zero or negative count yields an empty array, matching the 0 that writeLongArray sends
        // for null.
        long[] values = new long[len > 0 ? len : 0];
        for (int idx = 0; idx < values.length; idx++)
        {
            values[idx] = readLong();
        }
        return values;
    }

    /**
     * @return the object attached with setContext, or null
     */
    public Object getContext()
    {
        return myContext;
    }

    /**
     * Attaches an object to the stream for the code reading from it
     */
    public void setContext(Object aContext)
    {
        myContext = aContext;
    }

    /**
     * Replaces the factory used by readEvent
     */
    public void setFactory(fBaseEventFactory aFactory)
    {
        myFactory = aFactory;
    }

    public fBaseEvent readEvent() throws IOException, ClassNotFoundException
    {
        if ( myFactory != null )
        {
            int id = readInt();
            // Id 8 marks a no-op event: skip its 4 byte body and read the next event
            while ( id == 8 )
            {
            	// In full-buffer mode read fills all 4 bytes or throws EOFException. Otherwise it may
            	// return fewer, so the loop reads until all 4 have come.
            	byte []tmp = new byte[4];
                int got = 0;
                while ( got < tmp.length )
                {
                    int n = read(tmp, got, tmp.length - got);
                    if ( n == -1 )
                    {
                        throw new IOException("End of file reached");                   
                    }
                    got += n;
                }
                id = readInt();
            }
            // The factory supplies the instance for the id, and readExternal fills it from this
            // stream, so its fields follow this stream's compression and limits.
            fBaseEvent be = myFactory.getEvent(id);
            be.readExternal(this);
            return be;
        }
        else
        {
            throw new IOException("No factory to load fExternalable classes");
        }
    }

    public int read(byte[] anArray) throws IOException
    {
    	// Full-buffer mode fills every slot or throws, so the return is always the array length.
    	if ( this.readFullBuffer )
    	{
    		this.readComplete(anArray, anArray.length);
    		return anArray.length;
    	}
    	
        // In partial mode, any pending rollback bytes are returned on their own, up to the array
        // length, without touching the stream; example: 3 pending and an array of 5 return 3.
        int rc = 0;
        int length = anArray.length;
        if ( this.myRollbackByte != null )
        {
        	for (; (rc < this.myRollbackByte.length ) && (rc < length); rc++ )
        	{
        		anArray[rc] = this.myRollbackByte[rc];
        	}
        	
        	if ( rc == this.myRollbackByte.length )
        	{
        		this.myRollbackByte = null;
        	}
        	else
        	{
        		byte tmp[] = new byte[this.myRollbackByte.length-rc];
        		System.arraycopy(this.myRollbackByte, rc, tmp, 0, tmp.length);
        		this.myRollbackByte = tmp;
        	}
        }
        if ( rc != 0 )
        	return rc;
        	
        // With nothing pending, the underlying stream decides the count, including -1 at end.
        return this.myInputStream.read(anArray, rc, length-rc);
    }
    
    
    public long getByteCount()
    {
        return myByteCount;
    }
    
    protected void readComplete(byte bytes[], int len) throws IOException
    {
        // The limit applies to each request, so a positive limit below 8 also rejects
        // readNative(8).
        if ( (myMaxBufferSize > 0) && ( len > myMaxBufferSize ) )
        {
            throw new IOException("Exceeded maximum buffer size");
        }
        int rc = 0;
        // Pending bytes are consumed first; example: pending [a,b] with len 4 copies 2 here and
        // reads the other 2 from the stream.
        if (myRollbackByte != null)
        {
        	while ( (rc < myRollbackByte.length) && (rc < len) )
        	{
                bytes[rc] = myRollbackByte[rc];
        		rc++;
        	}
        	if ( rc == myRollbackByte.length )
        	{
        		myRollbackByte = null;
        	}
        	else
        	{
        		byte tmp[] = new byte[myRollbackByte.length-rc];
        		System.arraycopy(myRollbackByte, rc, tmp, 0, tmp.length);
        		myRollbackByte = tmp;
        	}
        }
        int offset = rc;
        // The underlying read may return fewer bytes than asked, so this loops; -1 before len is
        // reached throws EOFException with bytes only partly filled.
        while (offset < len)
        {           
            rc = myInputStream.read(bytes, offset, len-offset);
            if (rc == -1) throw new EOFException("Socket Stream reach EOF");
            offset+= rc;
        }
        
        // This adds the requested length, rollback bytes included.
        myByteCount += len;
    }
    
    public long readNative(int aSize) throws IOException
    {
        // Bytes are big-endian, most significant first, matching writeNative; any size other than
        // 8 or 4 is read as 2, e.g. 01 02 gives 258. Each byte is masked with 0xFF so sign
        // extension cannot spill into higher bits.
        this.readComplete(this.myTempBuf, aSize);               
        long lval = 0L;
        
        if ( aSize == 8 )
        {
            lval |= ( (long)(this.myTempBuf[0] & 0xFF) << 56 )
                | ( (long)(this.myTempBuf[1] & 0xFF) << 48 )
                | ( (long)(this.myTempBuf[2] & 0xFF) << 40 )
                | ( (long)(this.myTempBuf[3] & 0xFF) << 32 )
                | ( (long)(this.myTempBuf[4] & 0xFF) << 24 )
                | ( (long)(this.myTempBuf[5] & 0xFF) << 16 )
                | ( (long)(this.myTempBuf[6] & 0xFF) << 8 )
                | ( (long)(this.myTempBuf[7] & 0xFF) );
        }
        else if ( aSize == 4 )
        {
            lval |= ( (long)(this.myTempBuf[0] & 0xFF) << 24 )
                | ( (long)(this.myTempBuf[1] & 0xFF) << 16 )
                | ( (long)(this.myTempBuf[2] & 0xFF) << 8 )
                | ( (long)(this.myTempBuf[3] & 0xFF) );
        }
        else
         {
            lval |= ( (long)(this.myTempBuf[0] & 0xFF) << 8 )
                | ( (long)(this.myTempBuf[1] & 0xFF) );
        }
        return lval;
    }
    
    private long readBinary() throws IOException
    {
        // In the first byte, bit 7 means more bytes follow, bit 6 marks a negative value and bits
        // 0-5 hold the lowest 6 bits; each later byte adds 7 bits above those, with bit 7 again
        // meaning more. Negatives arrive complemented and are flipped back at the end. Example:
        // 164 then 1 gives 36 + (1<<6) = 100; the single byte 64 gives ~0 = -1.
        long result = 0;
        readComplete(this.myTmpBinary, 1);
        result += (myTmpBinary[0] & 63);
        boolean hasNext = (myTmpBinary[0] & 128) != 0;
        boolean isNeg = (myTmpBinary[0] & 64) != 0;
        int shift = 6;
        while ( hasNext )
        {
            readComplete(myTmpBinary, 1);
            long l = (myTmpBinary[0] & 127);
            result += (l<<shift);
            hasNext = (myTmpBinary[0] & 128) != 0;
            shift += 7;
        }
        if (isNeg)
        {
            result = ~ result;
        }
        return result;
    }
    
    public fBaseEventFactory getFactory()
    {
        return myFactory;
    }
}
