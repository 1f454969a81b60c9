/*
 * Decorates another event output stream, forwarding every overridden call to it while bracketing
 * the call with beginAccess and completeAccess on a per-instance access logger. Each method uses
 * the same try/finally shape, so completeAccess runs even when the delegated call or beginAccess
 * throws, and each begin is always followed by a complete. The delegate holds all stream state;
 * this class only adds the bracketing.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fThreadMethodAccessLogger;

import java.io.IOException;
import java.io.OutputStream;

public class fEventOutputStreamDebug extends fEventOutputStream
{

   /**
    * The stream that does the real work; every overridden method forwards to it.
    */
   private final fEventOutputStream myBase;
   /**
    * Created with each decorator, so access recorded here covers only calls made through this
    * instance.
    */
   private final fThreadMethodAccessLogger accessLogger = new fThreadMethodAccessLogger();

   public fEventOutputStreamDebug(fEventOutputStream myBase) throws IOException
   {
      // The superclass receives null, so nothing the overridden methods do depends on the
      // superclass's own stream; all of it goes through myBase.
      super(null);
      this.myBase = myBase;
   }

   /**
    * Even plain getters are bracketed, so reads and writes of context are recorded the same way as
    * data writes.
    */
   @Override
   public Object getContext()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.getContext();
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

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
    * The returned stream belongs to myBase; bytes written to it directly skip this decorator and
    * are not bracketed by the logger.
    */
   @Override
   public OutputStream getPrimitiveOutputStream()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.getPrimitiveOutputStream();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public boolean isBufferCompressionEnabled()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.isBufferCompressionEnabled();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public boolean canCompressBinary()
   {
      try
      {
         accessLogger.beginAccess();
         return myBase.canCompressBinary();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * Toggles compression on the delegate, so the change is visible to any other code that holds
    * myBase.
    */
   @Override
   public void setBufferCompression(boolean b)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.setBufferCompression(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   @Override
   public void writeBoolean(boolean b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeBoolean(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   @Override
   public void writeByte(byte b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeByte(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   @Override
   public void writeInt(int b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeInt(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * Forwarded as write(int), not writeByte, so whatever encoding the delegate gives each overload
    * is kept unchanged.
    */
   @Override
   public void write(int b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.write(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void writeLong(long b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeLong(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void writeShort(short b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeShort(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void writeFloat(float b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeFloat(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void writeDouble(double b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeDouble(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void writeString(String b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeString(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void writeByteArray(byte[] b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeByteArray(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * Whole events are bracketed as a single access; nested writes the delegate performs internally
    * do not pass back through this decorator.
    */
   @Override
   public void writeEvent(fBaseEvent b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeEvent(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void write(byte[] b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.write(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * offset and length are passed unchecked; any bounds error comes from the delegate, and
    * completeAccess still runs.
    */
   @Override
   public void write(byte[] b, int offset, int length) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.write(b, offset, length);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   @Override
   public void flush() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.flush();
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

   /**
    * Reports the delegate's count, so bytes written by any route into myBase, including the
    * primitive stream, are included.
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
    * Resets the delegate's counter itself, which other holders of myBase will also see.
    */
   @Override
   public void setByteCount(long count)
   {
      try
      {
         accessLogger.beginAccess();
         myBase.setByteCount(count);
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   /**
    * Closes the delegate, and completeAccess runs whether or not the close throws.
    */
   @Override
   public void close() throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.close();
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   /**
    * Like writeEvent, the whole object write counts as one bracketed access regardless of how many
    * fields the delegate writes.
    */
   @Override
   public void writeExternalable(fExternalable b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeExternalable(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }

   }

   /**
    * A null or empty array is passed through unchanged; its handling is left to the delegate.
    */
   @Override
   public void writeLongArray(long[] b) throws IOException
   {
      try
      {
         accessLogger.beginAccess();
         myBase.writeLongArray(b);
      }
      finally
      {
         accessLogger.completeAccess();
      }
   }

}
