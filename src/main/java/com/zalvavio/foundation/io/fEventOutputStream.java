/*
 * Writes values for fEventInputStream to read back. Each int, short, long, float and double goes
 * out either as fixed-width big-endian bytes or, when compressed binary is on, as a
 * variable-length code of 1 to 10 bytes built in a reused working buffer. Strings, byte arrays and
 * long arrays carry an int count first, with null written as count 0, and events carry their
 * factory id before their own fields. Each write method here adds what it writes to a byte counter
 * that callers may read or reset. An fPipedOutputStream target is wrapped in a
 * BufferedOutputStream, so bytes can wait there until flush or close.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.drivers.nio.fPipedOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of the fBaseEventOutputStream that other classes can extend
 * @version $Revision: 1.58 $
 */
public class fEventOutputStream extends OutputStream
{
    /** My Classs Version Identifier */
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.58 $";
    
    /**
     * May be a BufferedOutputStream around the caller's stream, so getPrimitiveOutputStream does
     * not always return the constructor argument.
     */
    private final OutputStream myOutputStream;  
    private boolean myBufferCompression;
    /**
     * Null when the first two constructors are used; writeEvent then throws.
     */
    private final fBaseEventFactory myFactory;
    private Object myContext = null;
    /**
     * 10 bytes hold the longest compressed long, 6 bits and then 9 groups of 7 for 63 significant
     * bits, and any native value; writeBinary and writeNative both fill it.
     */
    private final byte[] workingBuf;
    
    /**
     * Fixed at construction; the reader must use the same setting to decode the numbers.
     */
    private final boolean canCompressBinary;
    protected long myByteCount;
    
    private final boolean isVirtual; 
    
    /**
     * Static, so setDefaultBufferSize changes the value that every caller of getDefaultBufferSize
     * sees.
     */
    private static int sMyDefaultBufferSize = 10*1024;
    
    public static void setDefaultBufferSize(int defaultBufferSize) 
    {
        sMyDefaultBufferSize = defaultBufferSize;
    }
    
    public static int getDefaultBufferSize() 
    {
        return sMyDefaultBufferSize;
    }

    /**
     * Creates a basic stream using the specified OutputStream as a base
     * @param anOutputStream
     * @throws IOException
     */
    public fEventOutputStream(OutputStream anOutputStream) throws IOException
    {
        this(anOutputStream, false);
    }
    
    public fEventOutputStream(OutputStream anOutputStream, boolean isCompressedBinary) throws IOException
    {
        if (anOutputStream instanceof fPipedOutputStream)
        {
            // Collects small writes such as single bytes; they can stay in the buffer until flush,
            // close or a full buffer.
            myOutputStream = new BufferedOutputStream(anOutputStream);
        }
        else
        {
            myOutputStream = anOutputStream;
        }
        myFactory = null;
        workingBuf = new byte[10];
        this.myBufferCompression = false;
        this.canCompressBinary = isCompressedBinary;
        this.isVirtual = false; 
    }
    
    /**
     * Creates a stream using the specified OutputStream and fBaseEventFactory as a base
     * @param anOutputStream
     * @param aFactory
     * @throws IOException
     */
    public fEventOutputStream(OutputStream anOutputStream, fBaseEventFactory aFactory) throws IOException 
    {
        // Compression follows aFactory.enableCompression(), so aFactory must be non-null.
        this(anOutputStream, aFactory, aFactory.enableCompression());
    }

    public fEventOutputStream(OutputStream anOutputStream, fBaseEventFactory aFactory, boolean isCompressedBinary) throws IOException
    {
        this(anOutputStream, aFactory, isCompressedBinary, false);
    }
    
    public fEventOutputStream(OutputStream anOutputStream, fBaseEventFactory aFactory, boolean isCompressedBinary, boolean isVirtualStream)
    {
        if (anOutputStream instanceof fPipedOutputStream)
        {
            myOutputStream = new BufferedOutputStream(anOutputStream);
        }
        else
        {
            myOutputStream = anOutputStream;
        }
        myFactory = aFactory;   
        this.myBufferCompression = false;
        workingBuf = new byte[10];
        this.canCompressBinary = isCompressedBinary;
        this.isVirtual = isVirtualStream; 
    }
    
    /**
     * Is this stream a virtual stream. 
     */
    public boolean isVirtual()
    {
    	return this.isVirtual;
    }

    /**
     * Returns the OutputStream given to the fEventOutputStream constructor. This method 
     * would be used to obtain the underlying OutputStream so that direct access 
     * to the OutputStream can be used,
     * for natively supports claim calls.
     * @return The OutputStream passed into this fEventOutputStream constructor
     */
    public OutputStream getPrimitiveOutputStream()
    {
        return this.myOutputStream;
    }
    
    public boolean isBufferCompressionEnabled() 
    {
        return myBufferCompression;
    }
    
    /** 
     * Is compressed binary enabled
     */
    public boolean canCompressBinary() 
    {
        return canCompressBinary;
    }

    public void setBufferCompression(boolean compress) 
    {
        myBufferCompression = compress;
    }
    
    public void writeBoolean(boolean value) throws IOException
    {
        // readBoolean treats only 1 as true.
        if ( value )
            writeByte((byte)1);
        else
            writeByte((byte)0);
    }

    public void writeByte(byte aByte) throws IOException
    {
        // OutputStream.write keeps the low 8 bits, and the counter grows by exactly one.
        myOutputStream.write(aByte);
        myByteCount++;
    }
    
    public void writeInt(int value) throws IOException
    {
        if ( canCompressBinary )
        {
            // The int is sign-extended to long before encoding, and readInt truncates it back;
            // e.g. -2 becomes the single byte 65, since ~(-2) = 1 with bit 6 set.
            writeBinary(value);
        }
        else
        {
            writeNative(value, 4);
        }
    }

    public void write(int aByte) throws IOException
    {
        writeByte((byte)aByte);
    }

    public void writeLong(long value) throws IOException
    {
        if ( canCompressBinary )
        {
            writeBinary(value);
        }
        else
        {
            writeNative(value, 8);
        }
    }    

    public void writeShort(short value) throws IOException
    {
        if ( canCompressBinary )
        {
            writeBinary(value);
        }
        else
        {
            writeNative(value, 2);
        }
    }

    public void writeFloat(float value) throws IOException
    {
        if ( canCompressBinary )
        {
            writeBinary (Float.floatToIntBits(value));
        }
        else
        {
            writeNative(Float.floatToIntBits(value), 4);
        }
    }
    
    public void writeDouble(double value) throws IOException    
    {
        if ( canCompressBinary )
        {
            writeBinary(Double.doubleToLongBits(value));
        }
        else
        {
            writeNative(Double.doubleToLongBits(value), 8);
        }
    }
    
    public void writeString(String aString) throws IOException
    {
        if ( aString == null )
        {
            // The reader turns a 0 length into "", so null and empty strings both read back as "".
            writeInt(0);
        }
        else
        {
            // Convert the string to an array of byte data.
            byte[] bytes = fStringByteConverter.convert(aString);

            // Write the byte array to the stream.
            writeInt(bytes.length);      
            // write(byte[]) adds the length to myByteCount.
            write(bytes);
        }
    }

    public void writeByteArray(byte[] aByteArray) throws IOException
    {
        if ( aByteArray == null )
        {
            writeInt(0);
        }
        else
        {
            int length = aByteArray.length;
            writeInt(length);
            // Writes directly to the target, so the count is added here.
            myOutputStream.write(aByteArray, 0, length);
            myByteCount += length;
        }
    }
    
    /**
     * Writes a count, then the values; null is written as an empty array
     */
    public void writeLongArray(long[] aLongArray) throws IOException
    {
        if ( aLongArray == null )
        {
            writeInt(0);
            return;
        }
        // The count comes first and each value then goes through writeLong, so every element uses
        // the chosen encoding; the reader rejects counts above its limit divided by 8.
        writeInt(aLongArray.length);
        for (long value : aLongArray)
        {
            writeLong(value);
        }
    }

    /**
     * @return the object attached with setContext, or null
     */
    public Object getContext()
    {
        return myContext;
    }

    /**
     * Attaches an object to the stream for the code writing to it
     */
    public void setContext(Object aContext)
    {
        myContext = aContext;
    }

    public void writeEvent(fBaseEvent anEvent) throws IOException
    {
    	if ( this.myFactory != null )
        {
            // The id goes first, so readEvent can get the matching instance from its factory
            // before reading the fields.
            writeInt(myFactory.getEventId(anEvent));
            anEvent.writeExternal(this);
        }
        else
        {
            throw new IOException("Unable to send fBaseEvent since no factory supplied");
        }
    }
    
    public void write(byte[] buffer) throws IOException
    {
        myOutputStream.write(buffer, 0, buffer.length );
        myByteCount += buffer.length;
    }

    public void write(byte[] buf, int off, int len) throws IOException
    {
        myOutputStream.write(buf, off, len );
        myByteCount += len;
    }

    public void flush() throws IOException
    {
        myOutputStream.flush();
    }  
    
    public long getByteCount()
    {
        return myByteCount;
    }

    public void setByteCount(long aByteCount) 
    {
        // Lets callers reset the counter, e.g. to 0 before one message, to measure its size.
        myByteCount = aByteCount;
    }

    /* (non-Javadoc)
     * @see java.lang.AutoCloseable#close()
     */
    public void close() throws IOException
    {
        try
        {
            // A failed flush is only logged, so the target is still closed; errors from close
            // itself reach the caller.
            flush();
        }
        catch (Exception ex)
        {
            fLogger.println("fEventOutputStream=" + this +" failed to flush stream=" + myOutputStream + " - " + ex);
        }
        myOutputStream.close();
    }

    public void writeExternalable(fExternalable anExternalable) throws IOException
    {
        // No id or length is written, so the reader has to know which type comes next.
        anExternalable.writeExternal(this);
    }
    
    private void writeBinary(long l) throws IOException
    {
        // Negatives are complemented first, so small magnitudes keep leading zeros and fit in few
        // bytes; bit 6 of the first byte records this. The lowest 6 bits go first, then 7-bit
        // groups, with bit 7 set on every byte but the last. Example: 100 gives 164 (36 plus bit
        // 7), then 1.
        int len = 0;
        // Get the sign
        long sign = l >>> 63;
        long sixthbit = sign << 6;

        if (sign != 0)
        {
            // Get the 2's complement representation
            l = ~l;
        }
        // Get the first 6 bits of the long
        long lastSeven = l & 63;
        long bottomSeven = lastSeven | sixthbit;
        l = l >>> 6;
        // A group is only written once more bits are known to follow, which is when it gets bit 7;
        // the last group is written after the loop without it.
        while (l != 0)
        {
            // set bit 8
            lastSeven = 128 | bottomSeven;
            workingBuf[len++] = (byte) lastSeven;
            // Get the bottom seven bits
            bottomSeven = l & 127;

            l = l >>> 7;
        }
        workingBuf[len++] = (byte) bottomSeven;
        myOutputStream.write(workingBuf, 0, len);
        myByteCount += len;
    }

    private void writeNative(long l, int numb) throws IOException
    {
        // Big-endian, most significant byte first; any numb other than 8 or 4 writes the low 16
        // bits as 2 bytes, e.g. 258 becomes 01 02.
        if ( numb == 8 )
        {
            workingBuf[0] = (byte)( (l >>> 56) & 0xFF);
            workingBuf[1] = (byte)( (l >>> 48) & 0xFF );
            workingBuf[2] = (byte)( (l >>> 40) & 0xFF);
            workingBuf[3] = (byte)( (l >>> 32) & 0xFF );
            workingBuf[4] = (byte)( (l >>> 24) & 0xFF);
            workingBuf[5] = (byte)( (l >>> 16) & 0xFF);
            workingBuf[6] = (byte)( (l >>> 8) & 0xFF);
            workingBuf[7] = (byte)(l & 0xFF);
        }
        else if ( numb == 4 )
        {
            workingBuf[0] = (byte)( (l >>> 24) & 0xFF);
            workingBuf[1] = (byte)( (l >>> 16) & 0xFF);
            workingBuf[2] = (byte)( (l >>> 8) & 0xFF);
            workingBuf[3] = (byte)(l & 0xFF);
        }
        else
        {
            workingBuf[0] = (byte)( (l >>> 8) & 0xFF);
            workingBuf[1] = (byte)(l & 0xFF );
        }

        myOutputStream.write(workingBuf, 0, numb);
        myByteCount += numb;
    }
    
    public fBaseEventFactory getFactory()
    {
        return myFactory;
    }
}
