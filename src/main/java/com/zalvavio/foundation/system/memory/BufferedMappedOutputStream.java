/*
 * Serialises primitives, strings and byte arrays into a chain of fPage pages taken from
 * fMemoryPageManager. Writes are staged in a heap buffer sized to one page's usable size; when a
 * value does not fit, split fills the buffer, copies it into the current page, chains a new page
 * and writes the rest there. The first write allocates the head page, and getRecord copies what is
 * still staged and hands the chain to the caller, leaving the stream ready for a new record.
 * Multi-byte values are big-endian whether written through ByteBuffer, whose default order this
 * is, or through writeNative.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BufferedMappedOutputStream extends PagedOutputStream
{
  private final fMemoryPageManager myManager;
  /**
   * Scratch bytes for a value that must be written byte-wise across a page boundary.
   */
  private final byte[] workingBuf = new byte[8];
  private final ByteBuffer myTempBuf;
  private fPage head;
  private fPage current;

  public BufferedMappedOutputStream(fMemoryPageManager manager) throws IOException
  {
    super(null);
    myManager = manager;
    current = null;
    head = null;
    myTempBuf = ByteBuffer.allocate(myManager.getUsableBufferSize());
  }

  /**
   * Returns null if nothing was written since the last getRecord or flush. The staged bytes go
   * into the last page from its start.
   */
  public fPage getRecord()
  {
    if (myTempBuf.position() > 0)
    {
      current.seek(0);
      try
      {
        current.put(myTempBuf.array(), 0, myTempBuf.position());
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
      myTempBuf.rewind();
    }
    fPage ret = head;
    head = null;
    current = null;
    return ret;
  }

  private boolean checkBuffer(int toAdd) throws IOException
  {
    if (current == null)
    {
      current = myManager.allocate();
      current.setAccessTime(fTimer.currentTimeMillis());
      head = current;
    }

    // Strictly greater than zero: a value that exactly fills the remaining space also goes through
    // split, which then chains a fresh page.
    if (myTempBuf.capacity()-myTempBuf.position()-toAdd>0)
      return true;
    return false;
  }

  private void link() throws IOException
  {
    current = myManager.chain(current);
    current.setAccessTime(fTimer.currentTimeMillis());
  }

  /**
   * Example: capacity 100, position 97, an int to write: 3 bytes fill the buffer, all 100 are
   * copied into the page, a new page is chained and the remaining byte is written into the emptied
   * buffer.
   */
  private void split(byte[] buf, int off,int i) throws IOException
  {
    int left = myTempBuf.capacity()-myTempBuf.position();
    if (i>left)
    {
      myTempBuf.put(buf, off, left);
    }
    else
    {
      myTempBuf.put(buf, off, i);
    }
    current.put(myTempBuf.array(), 0, myTempBuf.position());
    // rewind sets the position to 0, so the next checkBuffer sees the whole capacity again.
    myTempBuf.rewind();
    link();
    i-=left;
    if (i!=0)
      write(buf, off+left, i);
  }

  @Override
  public void writeBoolean(boolean value) throws IOException
  {
    if (value)
    {
      writeByte((byte)1);
    }
    else
    {
      writeByte((byte)0);
    }
  }

  @Override
  public void write(int b) throws IOException
  {
    writeByte((byte)b);
  }

  @Override
  public void writeByte(byte value) throws IOException
  {
    if (checkBuffer(1))
    {
      myTempBuf.put(value);
    }
    else
    {
      workingBuf[0] = value;
      split(workingBuf,0,1);
    }
  }

  @Override
  public void writeInt(int value) throws IOException
  {
    if (checkBuffer(4))
    {
      myTempBuf.putInt(value);
    }
    else
    {
      // The four bytes are written most significant first, the same order putInt uses, so readers
      // decode both paths alike.
      writeNative(value, 4);
    }
  }

  @Override
  public void writeLong(long value) throws IOException
  {
    if (checkBuffer(8))
    {
      myTempBuf.putLong(value);
    }
    else
    {
      writeNative(value, 8);
    }  }

  @Override
  public void writeShort(short value) throws IOException
  {
    if (checkBuffer(2))
    {
      myTempBuf.putShort(value);
    }
    else
    {
      writeNative(value, 2);
    }
  }

  @Override
  public void writeFloat(float value) throws IOException
  {
    if (checkBuffer(4))
    {
      myTempBuf.putFloat(value);
    }
    else
    {
      // floatToIntBits gives the same bit pattern putFloat would store, so a float split across
      // pages reads back unchanged.
      writeNative(Float.floatToIntBits(value), 4);
    }
  }

  @Override
  public void writeDouble(double value) throws IOException
  {
    if (checkBuffer(8))
    {
      myTempBuf.putDouble(value);
    }
    else
    {
      writeNative(Double.doubleToLongBits(value), 8);
    }
  }

  @Override
  public void writeString(String value) throws IOException
  {
    // A null string is stored as length 0 with no bytes following.
    if (value == null)
    {
      writeInt(0);
    }
    else
    {
      writeByteArray(fStringByteConverter.convert(value));
    }
  }

  @Override
  public void writeByteArray(byte[] value) throws IOException
  {
    if (value== null)
    {
      writeInt(0);
    }
    else
    {
      int toWrite = value.length;
      // The length is written first and may itself chain a page before the body is checked for
      // room.
      writeInt(toWrite);
      if (checkBuffer(toWrite))
      {
        myTempBuf.put(value);
      }
      else
      {
        split(value,0, value.length);
      }
    }
  }

  @Override
  public void write(byte[] value) throws IOException
  {
    write(value,0,value.length);
  }

  @Override
  public void write(byte[] b, int offset, int length) throws IOException
  {
    if (checkBuffer(length))
    {
      myTempBuf.put(b,offset,length);
    }
    else
    {
      split(b,offset, length);
    }
  }

  /**
   * Drops the chain and any staged bytes without copying them into a page, so getRecord must be
   * called before flush or close to keep the data.
   */
  @Override
  public void flush() throws IOException
  {
    head = null;
    current = null;
    myTempBuf.clear();
  }

  @Override
  public long getByteCount()
  {
    return myByteCount;
  }

  @Override
  public void setByteCount(long count)
  {
    
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      flush();
    }
    catch (Exception e)
    {
      fLogger.println(e);
    }
  }

  @Override
  public void writeExternalable(fExternalable e) throws IOException
  {
    e.writeExternal(this);
  }

  /**
   * Any width other than 8 or 4 is written as the low 2 bytes.
   */
  private void writeNative(long value, int bytesOfValue) throws IOException
  {
    if(bytesOfValue==8)
    {
      workingBuf[0] = (byte) ((value >>> 56) & 0xFF);
      workingBuf[1] = (byte) ((value >>> 48) & 0xFF);
      workingBuf[2] = (byte) ((value >>> 40) & 0xFF);
      workingBuf[3] = (byte) ((value >>> 32) & 0xFF);
      workingBuf[4] = (byte) ((value >>> 24) & 0xFF);
      workingBuf[5] = (byte) ((value >>> 16) & 0xFF);
      workingBuf[6] = (byte) ((value >>>  8) & 0xFF);
      workingBuf[7] = (byte) ((value >>>  0) & 0xFF);
      write(workingBuf);
    }
    else if(bytesOfValue==4)
    {
      workingBuf[0] = (byte) ((value >>> 24) & 0xFF);
      workingBuf[1] = (byte) ((value >>> 16) & 0xFF);
      workingBuf[2] = (byte) ((value >>>  8) & 0xFF);
      workingBuf[3] = (byte) ((value >>>  0) & 0xFF);
      write(workingBuf,0,4);
    }
    else
    {
      workingBuf[0] = (byte) ((value >>>  8) & 0xFF);
      workingBuf[1] = (byte) ((value >>>  0) & 0xFF);
      write(workingBuf,0,2);
    }
  }
}
