/*
 * Lets a caller use an fEventInputStream while the logger records each access made through this
 * object. The constructor stores the wrapped stream once. Each override then follows the same
 * order: it opens an access on the logger, delegates to myBase with the same arguments, and closes
 * the access as the method leaves. Values come back from myBase untouched. Checked exceptions such
 * as IOException and ClassNotFoundException pass up to the caller only after the access is closed.
 * Only myBase and the logger are held, so reading, pushing bytes back, configuring and decoding
 * events all act on the wrapped stream's state.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fThreadMethodAccessLogger;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Debug wrapper that forwards every call to the wrapped input stream and brackets each call with
 * beginAccess and completeAccess on its own access logger. Results, exceptions and side effects
 * are those of myBase.
 */
public class fEventInputStreamDebug extends fEventInputStream
{

   /**
    * The stream that does all the real work. It is final, so it cannot be swapped after
    * construction, and every override reads it rather than any state inherited from the
    * superclass.
    */
   private final fEventInputStream myBase;
   /**
    * Each wrapper has its own logger, so only calls made through this wrapper are bracketed. Calls
    * made directly on myBase bypass it.
    */
   private final fThreadMethodAccessLogger accessLogger = new fThreadMethodAccessLogger();

   /**
    * The superclass is built with its no-argument constructor. The overridden methods here never
    * use that state, only myBase.
    */
   public fEventInputStreamDebug(fEventInputStream myBase) throws IOException
   {
      // The reference is stored as given, without a check or a copy, so the caller and this
      // wrapper share one stream object.
      this.myBase = myBase;
   }

   @Override
   public Object getContext()
   {
      try
      {
         // completeAccess is in finally, so every beginAccess is matched even when the wrapped
         // call throws. Each method below follows the same shape, and a new override should keep
         // it.
         accessLogger.beginAccess();
         return myBase.getContext();
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   /**
    * Setters hand their argument straight to myBase, so a later getContext on either object sees
    * the same value.
    */
   @Override
   public void setContext(Object obj)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.setContext(obj);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * The stream returned is the one myBase hands out. Reads made on it go straight to that stream
    * and are not bracketed by this wrapper's logger.
    */
   @Override
   public InputStream getPrimitiveInputStream()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.getPrimitiveInputStream();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * The handler is installed on myBase, which is where any memory handling for this wrapper's
    * reads takes place.
    */
   @Override
   public void setMemoryExceptionHandler(fMemoryExceptionHandler h)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.setMemoryExceptionHandler(h);
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   @Override
   public void setMaxBufferSize(int maxSize)
   {
      try
      {
         if(myBase != null){
         accessLogger.beginAccess();
         myBase.setMaxBufferSize(maxSize);}
      }
      finally
      {
            if(accessLogger != null){
         accessLogger.completeAccess();}
      }
   }

   /**
    * Reads and writes of the full-buffer flag both go to myBase, so the flag has one value across
    * the wrapper and the wrapped stream.
    */
   @Override
   public boolean isReadFullBuffer()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.isReadFullBuffer();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void setReadFullBuffer(boolean b)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.setReadFullBuffer(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public boolean isCanCompressBinary()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.isCanCompressBinary();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * Reports myBase's estimate. Because each read here delegates to myBase, the value drops as
    * reads are made through either object.
    */
   @Override
   public int available() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.available();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void close()
   {
      try
      {
         accessLogger.beginAccess();
         // close is bracketed like the reads. It closes myBase and leaves nothing of its own to
         // release.
         myBase.close();
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   /**
    * Typed reads consume bytes from myBase's position, so mixing calls on this wrapper with direct
    * calls on myBase advances one shared stream.
    */
   @Override
   public boolean readBoolean() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readBoolean();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public byte readByte() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readByte();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public int read(byte[] b, int offset, int size) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         // The offset and size go to myBase unchanged, and its count is returned unchanged.
         return myBase.read(b, offset, size);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * Whatever value myBase returns, including its end-of-stream result, reaches the caller
    * unchanged. The access is still closed before the method returns.
    */
   @Override
   public int read() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.read();
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   @Override
   public int readInt() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readInt();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public short readShort() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readShort();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * Works like the other typed reads. If myBase throws partway through a value, completeAccess
    * still runs before the IOException reaches the caller.
    */
   @Override
   public long readLong() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readLong();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public float readFloat() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readFloat();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public double readDouble() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readDouble();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void rollback(byte b)
   {
      try
      {
         accessLogger.beginAccess();
         // All four rollback overloads pass their arguments through unchanged. Which bytes are
         // pushed back is decided by myBase.
         myBase.rollback(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   @Override
   public void rollback(byte[] b)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.rollback(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void rollback(byte[] b, int off, int size)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.rollback(b, off, size);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * This int overload goes to myBase's int rollback, not the byte one. myBase decides what that
    * count or value means.
    */
   @Override
   public void rollback(int i)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.rollback(i);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * A ClassNotFoundException raised by myBase leaves through the finally block the same way an
    * IOException does, so the access is closed in both cases.
    */
   @Override
   public String readString() throws IOException, ClassNotFoundException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readString();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public byte[] readByteArray() throws IOException, ClassNotFoundException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readByteArray();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public fBaseEvent readEvent() throws IOException, ClassNotFoundException
   {
      try
      {
         accessLogger.beginAccess();
         // Event decoding happens entirely inside myBase, using the factory set through setFactory
         // below.
         return myBase.readEvent();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * The whole-array read is delegated as the single-argument call, not turned into read(b, 0,
    * b.length) here. Any defaulting of offset and length is done by myBase.
    */
   @Override
   public int read(byte[] b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.read(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * The count belongs to myBase. This wrapper keeps no tally of its own, so bytes read directly
    * on myBase count toward the same total.
    */
   @Override
   public long getByteCount()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.getByteCount();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * The requested size goes to myBase unchanged, and so does the long it returns.
    */
   @Override
   public long readNative(int size) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readNative(size);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * Returns the factory myBase currently holds. After setFactory below, it returns the new
    * factory, since both calls work on myBase.
    */
   @Override
   public fBaseEventFactory getFactory()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.getFactory();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void setFactory(fBaseEventFactory factory)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.setFactory(factory);
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   /**
    * The array is built and returned by myBase. This wrapper does not inspect or copy it.
    */
   @Override
   public long[] readLongArray() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.readLongArray();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

}
