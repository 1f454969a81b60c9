/*
 * Serializes primitives, strings and byte arrays into a chain of memory pages taken from a page
 * manager. Writes gather in a heap buffer sized to the manager's usable buffer size. When a write
 * does not fit, split fills the buffer, copies it into the current page and chains a new page.
 * getRecord copies the remaining staged bytes into the last page, hands back the head page and
 * resets, so the next write starts a new chain. Values that straddle a page are written byte by
 * byte through writeNative in big-endian order.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BufferedMappedOutputStream extends PagedOutputStream
{

    private final fMemoryPageManager myManager;
    /**
     * Scratch space for writeByte and writeNative when a value must be split across pages; 8 bytes
     * holds the widest value, a long.
     */
    private final byte[] workingBuf = new byte[8];
    /**
     * Staging buffer whose capacity equals one page's usable size, so each filled buffer becomes
     * the contents of one page.
     */
    private final ByteBuffer myTempBuf;
    private fPage head;
    private fPage current;

    
    
    public BufferedMappedOutputStream(fMemoryPageManager manager) throws IOException {
        super(null);
        myManager = manager;
        current = null;
        head = null;
        myTempBuf = ByteBuffer.allocate(myManager.getUsableBufferSize());
    }

	/**
	 * If nothing was written, the chain was never started, head is null and null is returned.
	 * Otherwise the staged bytes are copied into the last page from offset 0, the buffer is reset
	 * and the chain is detached, so the next write allocates a new first page.
	 */
	public fPage getRecord() {
	    if(myTempBuf.position() > 0)
	    {
	        current.seek(0);
	        try {
				current.put(myTempBuf.array(),0,myTempBuf.position());
			} catch (IOException e) {
				// On failure the error is passed on and no head is returned.
				throw new RuntimeException(e);
			}
	        myTempBuf.rewind();
	    }
        
        fPage tmp = head;
        head = null;
        current = null;
        return tmp;
    }
    
    /**
     * Allocates the first page of a chain lazily on the first write. The test is against the space
     * left in the buffer. Example: 4096 free gives true for length 4095 and false for 4096.
     */
    private boolean checkBuffer(int length) throws IOException
    {
        if(current == null )
        {
            current = myManager.allocate();
            current.setAccessTime(fTimer.currentTimeMillis());
            head = current;
        }
        if((myTempBuf.capacity()-myTempBuf.position()-length) >0)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Asks the manager for a new page chained after the current one, and makes the new page
     * current.
     */
    private void link() throws IOException
    {
        current = myManager.chain(current);
        current.setAccessTime(fTimer.currentTimeMillis());
    }
    
    /**
     * Only reached when length is at least the free space av. Fills the buffer with av bytes,
     * moves the whole buffer into the current page, chains a new page and passes the rest to
     * write, which may split again. Example: capacity 4096, position 4090, length 10: 6 bytes fill
     * this page and 4 go to the new one.
     */
    private void split(byte[] d,int off,int length) throws IOException
    {
        int av = myTempBuf.capacity()-myTempBuf.position();
        if(length>av)
        {
            myTempBuf.put(d,off,av);
            
        }
        else
        {
            myTempBuf.put(d,off,length);
        }
        current.put(myTempBuf.array(),0,myTempBuf.position());
        myTempBuf.rewind();
        link();
        int left = length-av;
        // When length equals av, the data exactly filled the page and nothing remains, but a new
        // empty page has still been chained.
        if(left == 0)
        {
            return;
        }
        write(d,off+av,left);
    }
    
    public void writeBoolean(boolean v) throws IOException {
        if(v)
        {
            writeByte((byte)0x01);
        }
        else
        {
            writeByte((byte)0x00);
        }
    }
    public void write(int b) throws IOException
    {
        writeByte((byte)b);
    }
    
    public void writeByte(byte v) throws IOException {
        if(checkBuffer(1))
        {
            myTempBuf.put(v);
        }
        else
        {
            workingBuf[0] = v;
            split(workingBuf,0,1);
        }
    }
    
    public void writeInt(int v) throws IOException {
        if(checkBuffer(4))
        {
            myTempBuf.putInt(v);
        }
        else
        {
            // The byte-by-byte path uses the same big-endian order as ByteBuffer.putInt's default,
            // so a reader sees the same bytes either way. Example: 0x01020304 becomes 01 02 03 04.
            writeNative(v,4);
        }
    }
    
    public void writeLong(long v) throws IOException {
        if(checkBuffer(8))
        {
            myTempBuf.putLong(v);
        }
        else
        {
            writeNative(v,8);
        }
    }
    
    public void writeShort(short v) throws IOException {
        if(checkBuffer(2))
        {
            myTempBuf.putShort(v);
        }
        else
        {
            writeNative(v,2);
        }
    }
    
    public void writeFloat(float v) throws IOException {
        if(checkBuffer(4))
        {
            myTempBuf.putFloat(v);
        }
        else
        {
            // The raw IEEE bits are written, so this path gives the same bytes as putFloat.
            writeNative(Float.floatToIntBits(v),4);
        }
    }
    
    public void writeDouble(double v) throws IOException {
        if(checkBuffer(8))
        {
            myTempBuf.putDouble(v);
        }
        else
        {
            writeNative(Double.doubleToLongBits(v),8);
        }
    }

    /**
     * A null string is written as length 0, which MappedInputStream.readString reads back as an
     * empty string.
     */
    public void writeString(String v) throws IOException {
        if (v == null)
        {
            writeInt(0);
        } else
        {
            writeByteArray(fStringByteConverter.convert(v));
        }
    }
    
    /**
     * The int length prefix comes first, then the bytes. A null array and an empty array both
     * produce a length of 0.
     */
    public void writeByteArray(byte[] v)
    throws IOException {
        if (v == null)
        {
            writeInt(0);
        } else
        {
            int len = v.length;
            writeInt(len);
            if(checkBuffer(len))
            {
                myTempBuf.put(v);
            }
            else
            {
                split(v,0,v.length);
            }
        }
    }
    
    public void write(byte v[]) throws IOException
    {
        write(v,0,v.length);   
    }
    
    public void write(byte[] d,int off,int length) throws IOException
    {
        if(checkBuffer(length))
        {
            myTempBuf.put(d,off,length);
        }
        else
        {
            split(d,off,length);
        }
    }
    
    /**
     * Resets the stream without copying the staged bytes into a page, unlike getRecord.
     */
    public void flush() throws IOException {
        head = null;
        current = null;
        myTempBuf.clear();
    }
    
    public long getByteCount() {
        return super.getByteCount();
    }
    
    public void setByteCount(long v) {
        
    }
    
    
    public void close() throws IOException
    {
        try
        {
            this.flush();
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
    }
	
	@Override
	public void writeExternalable(fExternalable e) throws IOException {
		e.writeExternal(this);
	}
	
    /**
     * Sizes 8 and 4 write the most significant byte first; any other size is written as its low 2
     * bytes.
     */
    private void writeNative(long v, int size)
    throws IOException {
        if (size == 8) {
            workingBuf[0] = (byte) ((v >>> 56) & 0xFFL);
            workingBuf[1] = (byte) ((v >>> 48) & 0xFFL);
            workingBuf[2] = (byte) ((v >>> 40) & 0xFFL);
            workingBuf[3] = (byte) ((v >>> 32) & 0xFFL);
            workingBuf[4] = (byte) ((v >>> 24) & 0xFFL);
            workingBuf[5] = (byte) ((v >>> 16) & 0xFFL);
            workingBuf[6] = (byte) ((v >>> 8) & 0xFFL);
            workingBuf[7] = (byte) (v & 0xFFL);
            write(workingBuf);
        } else if (size == 4) {
            workingBuf[0] = (byte) ((v >>> 24) & 0xFFL);
            workingBuf[1] = (byte) ((v >>> 16) & 0xFFL);
            workingBuf[2] = (byte) ((v >>> 8) & 0xFFL);
            workingBuf[3] = (byte) (v & 0xFFL);
            write(workingBuf, 0, 4);
        } else {
            workingBuf[0] = (byte) ((v >>> 8) & 0xFFL);
            workingBuf[1] = (byte) (v & 0xFFL);
            write(workingBuf, 0, 2);
        }
    }

}
