/*
 * Reads values back from a chain of fPage pages such as BufferedMappedOutputStream.getRecord
 * returns; setRecord must be called first. checkBuffer moves to the next chained page when the
 * current one is drained, swapping it in, and reports whether the requested bytes fit in the
 * current page. When they don't, the value is assembled through readComplete and readNative, which
 * decode big-endian. Strings and arrays are read as an int length, checked against
 * myMaxBufferSize, then that many bytes. Running off the end of the chain raises IOException
 * rather than returning -1.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;

public class MappedInputStream extends fEventInputStream
{
  private fPage head;
  private fPage current;

  public MappedInputStream() throws IOException
  {
    super(null);
    // Starts unlimited; the size checks apply only when the limit is above zero.
    myMaxBufferSize = Integer.MAX_VALUE;
    current = null;
    head = null;
  }

  @Override
  public InputStream getPrimitiveInputStream()
  {
    return null;
  }

  @Override
  public void setMemoryExceptionHandler(fMemoryExceptionHandler memoryHandler)
  {
    myMemoryHandler = memoryHandler;
  }

  @Override
  public void setMaxBufferSize(int size)
  {
    myMaxBufferSize = size;
  }

  @Override
  public boolean isCanCompressBinary()
  {
    return false;
  }

  /**
   * swapIn and flip are applied to the head here; later pages are swapped in by checkBuffer as
   * reading reaches them.
   */
  public void setRecord(fPage record) throws IOException
  {
    if (record!=null)
    {
      head = record;
      current = record;
      head.swapIn();
      head.flip();
      head.setAccessTime(fTimer.currentTimeMillis());
    }
    else
      throw new IOException("Null record set");
  }

  /**
   * Sums what is left in the current page and every page chained after it; pages already passed
   * are not counted.
   */
  @Override
  public int available() throws IOException
  {
    int l=0;
    if (current!=null)
    {
      l+=current.available();
      fPage chain=current.getChain();
      while (chain!=null)
      {
        l+=chain.available();
        chain=chain.getChain();
      }
    }
    return l;
  }

  @Override
  public void close()
  {
    try
    {
      // Releases the inherited scratch buffer to the memory manager; the page chain is not
      // touched.
      myMemoryManager.release(myTempBuf);
    }
    catch (Exception e)
    {
      fLogger.println(fLogger.sSuccess, "IO exception : " + e.getMessage());
      fLogger.println(fLogger.sSuccess, e);
    }
  }

  /**
   * Advances at most one page per call, and only when the current page is fully drained.
   */
  private boolean checkBuffer(int required) throws IOException
  {
    if (current == null)
    {
      throw new IOException("Record not initialised");
    }
    else if (current.available() == 0)
    {
      current = current.getChain();
      if (current == null)
      {
        throw new IOException("End of stream reached");
      }
      current.swapIn();
      current.setAccessTime(fTimer.currentTimeMillis());
    }
    // Example: 2 bytes left and an int requested returns false, so the caller reads the int across
    // the boundary.
    return current.available()>=required;
  }

  @Override
  public boolean readBoolean() throws IOException
  {
    // Any byte other than 1 reads as false, matching the 0 or 1 that writeBoolean stores.
    return readByte() == 1;
  }

  @Override
  public byte readByte() throws IOException
  {
    // The result is ignored; the call is there to move to the next page when the current one is
    // drained.
    checkBuffer(1);
    return current.getByte();
  }

  @Override
  public int read() throws IOException
  {
    // The byte is returned as 0 to 255. The end of the stream raises IOException instead of
    // returning -1.
    return readByte() & 0xFF;
  }

  @Override
  public int readInt() throws IOException
  {
    if (checkBuffer(4))
      return current.getInt();
    return (int) readNative(4);
  }

  @Override
  public short readShort() throws IOException
  {
    if (checkBuffer(2))
      return current.getShort();
    return (short) readNative(2);
  }

  @Override
  public long readLong() throws IOException
  {
    if (checkBuffer(8))
      return current.getLong();
    return readNative(8);
  }

  @Override
  public float readFloat() throws IOException
  {
    int raw;
    if (checkBuffer(4))
      raw = current.getInt();
    else
      raw = (int) readNative(4);
    // The raw bits are rebuilt first so that a float split across pages decodes the same as one
    // read whole.
    return Float.intBitsToFloat(raw);
  }

  @Override
  public double readDouble() throws IOException
  {
    long raw;
    if (checkBuffer(8))
      raw = current.getLong();
    else
      raw = readNative(8);
    return Double.longBitsToDouble(raw);
  }

  @Override
  public void rollback(byte b)
  {
    byte[] buf = new byte[1];
    buf[0] = b;
    rollback(buf);
  }

  @Override
  public void rollback(byte[] b)
  {
  }

  @Override
  public String readString() throws IOException, ClassNotFoundException
  {
    int len = readInt();
    // A negative length passes this check and, like zero, returns "".
    if (myMaxBufferSize > 0 && len > myMaxBufferSize)
    {
      fLogger.log.report(fLogger.sFailure, "IO : Input exceeded input buffer size");
      throw new IOException("IO : Input exceeded input buffer size");
    }
    if (len > 0)
    {
      // readComplete fills the first len bytes of the returned buffer, following page chains as
      // needed.
      byte[] data = myMemoryManager.allocateBuffer(len, myMemoryHandler);
      readComplete(data,len);
      return fStringByteConverter.convert(data);
    }
    return "";
  }

  @Override
  public byte[] readByteArray() throws IOException, ClassNotFoundException
  {
    int len = readInt();
    if (myMaxBufferSize > 0 && len > myMaxBufferSize)
    {
      fLogger.log.report(fLogger.sFailure, "IO : Input exceeded input buffer size:" + myMaxBufferSize + " requested [" + len + "]");
      throw new IOException("IO : Input exceeded input buffer size");
    }
    if (len > 0)
    {
      byte[] data = myMemoryManager.allocateBuffer(len, myMemoryHandler);
      readComplete(data,len);
      return data;
    }
    else
      return myZeroByte;
  }

  @Override
  public fBaseEvent readEvent() throws IOException, ClassNotFoundException
  {
    throw new IOException("No factory to load fExternalable classes");
  }

  @Override
  public int read(byte[] b) throws IOException
  {
    // Always fills the whole array or throws; a short read is never returned.
    readComplete(b,b.length);
    return b.length;
  }

  @Override
  public long getByteCount()
  {
    return 0;
  }

  @Override
  protected void readComplete(byte[] buf, int len) throws IOException
  {
    readComplete(buf,0, len);
  }

  /**
   * When the current page holds fewer than len bytes, its remainder is copied and the read
   * continues in the next page. Example: 10 bytes needed, 3 left: copy 3, then read 7 into buf at
   * offset of+3; checkBuffer moves to the chain, as the page is now drained.
   */
  private void readComplete(byte[] buf, int of, int len) throws IOException
  {
    // The limit is checked again in each recursive step, with len shrinking by what each page
    // supplied.
    if (myMaxBufferSize > 0 && len > myMaxBufferSize)
    {
      throw new IOException("Exceeded maximum buffer size");
    }
    if (checkBuffer(len))
    {
      current.get(buf,of,len);
    }
    else
    {
      int remain = current.available();
      current.get(buf,of,remain);
      readComplete(buf,of+remain, len-remain);
    }
  }

  @Override
  public long readNative(int bytes) throws IOException
  {
    long i = 0;
    // Bytes land in the inherited scratch array and are combined most significant first. Example:
    // with 4 bytes 00 00 01 02 the result is 258.
    readComplete(myTempBuf, bytes);
    if(bytes==8)
    {
      i = ((long)(myTempBuf[0] & 0xFF) << 56) | i;
      i = ((long)(myTempBuf[1] & 0xFF) << 48) | i;
      i = ((long)(myTempBuf[2] & 0xFF) << 40) | i;
      i = ((long)(myTempBuf[3] & 0xFF) << 32) | i;
      i = ((long)(myTempBuf[4] & 0xFF) << 24) | i;
      i = ((long)(myTempBuf[5] & 0xFF) << 16) | i;
      i = ((long)(myTempBuf[6] & 0xFF) <<  8) | i;
      i = ((long)(myTempBuf[7] & 0xFF) <<  0) | i;
    }
    else if(bytes==4)
    {
      i = ((long)(myTempBuf[0] & 0xFF) << 24) | i;
      i = ((long)(myTempBuf[1] & 0xFF) << 16) | i;
      i = ((long)(myTempBuf[2] & 0xFF) <<  8) | i;
      i = ((long)(myTempBuf[3] & 0xFF) <<  0) | i;
    }
    else
    {
      // Any width other than 8 or 4 is decoded as 2 bytes.
      i = ((long)(myTempBuf[0] & 0xFF) <<  8) | i;
      i = ((long)(myTempBuf[1] & 0xFF) <<  0) | i;

    }
    return i;
  }
}
