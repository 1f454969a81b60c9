package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

/**
 * Implements the JMS ObjectMessage interface.
 */
public class ObjectMessageImpl extends MessageImpl implements ObjectMessage
{
  /**
   * Turn on debug messages for ObjectMessage
   */
  static final boolean sClassLoaderDebug = fSystemConfiguration.getBoolean("JMSObjectMessageDebug", false);

  private ObjectOutputStream oos = null;
  private ObjectInputStream ois = null;
  private boolean isSet = false;

  /**
   * Constructor
   */
  public ObjectMessageImpl()
  {
    super(ObjectMessageType);
    if (Constants.trace == true) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
    try
    {
      baos = allocateOutputStream();
      oos = new ObjectOutputStream(baos);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Constructor
   * 
   * @param prop
   *          Properties to wrap
   */
  protected ObjectMessageImpl(nEventProperties prop)
  {
    super(ObjectMessageType, prop);
    if (Constants.trace == true) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
    try
    {
      baos = allocateOutputStream();
      oos = new ObjectOutputStream(baos);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Set the data for this message to the java object supplied.
   * 
   * @param object
   *          a <CODE>java.io.Serializable</CODE> object containing the data
   *          for this message or any primitive data type
   * @exception MessageNotWriteableException
   *              Thrown if the message is in read only mode.
   */
  public void setObject(Serializable object) throws MessageNotWriteableException, javax.jms.JMSException,
      MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setObject()");
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    try
    {
      baos = allocateOutputStream();
      oos = new ObjectOutputStream(baos);
      oos.writeObject(object);
      oos.flush();
      buffer = null;
      myChanges++;
      if (object != null)
        isSet = true;
    }
    catch (Exception e)
    {
      JMSException ex = new JMSException("can't create objectmessage ");
      ex.setLinkedException(e);
      throw ex;
    }
  }

  /**
   * Gets the serializable java object contained in this message. Each call
   * deserializes a new copy from the message body, so changes to the
   * returned object do not alter the message unless it is set back.
   * 
   * @return the serializable java object contained in this message.
   */
  @Override
  public Serializable getObject() throws javax.jms.JMSException, MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getObject()");
    try
    {
      if (!isSet)
        return null;
      prepareRead();
      Object obj = ois.readObject();
      return (Serializable) obj;
    }
    catch (ClassNotFoundException e)
    {
      if (sClassLoaderDebug)
      {
        e.printStackTrace(System.err);
        System.err.println("Using ClassLoader : " + this.getClass().getClassLoader().toString());
        ClassLoader parentCL = this.getClass().getClassLoader().getParent();
        while (parentCL != null)
        {
          System.err.println("Parent ClassLoader : " + parentCL.getClass().toString());
          if (parentCL.getClass() != null && parentCL.getParent() != parentCL)
            parentCL = parentCL.getParent();
          else
            parentCL = null;
        }
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader != null)
          System.err.println("Thread Context Class Loader : " + classLoader.getClass().toString());
      }

      javax.jms.JMSException ex = new javax.jms.JMSException("ObjectMessage: Class Not Found:" + e.getMessage());
      ex.setLinkedException(e);
      throw ex;
    }
    catch (EOFException ex)
    {
      MessageEOFException ex1 = new MessageEOFException("Message not readable");
      ex1.setLinkedException(ex);
      throw ex1;
    }
    catch (Exception e)
    {
      javax.jms.JMSException ex = new javax.jms.JMSException("ObjectMessage: can't get object");
      ex.setLinkedException(e);
      throw ex;
    }
  }

  /**
   * Clear the body of the message
   * 
   * @exception JMSException
   *              A low level error occurred
   */
  @Override
  public void clearBody() throws JMSException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".clearBody()");
    myChanges++;
    try
    {
      if (isConsumed && baos != null)
      {
        try
        {
          baos.close();
          releaseStreams();
        }
        catch (Exception ex)
        {
        }
      }
      baos = allocateOutputStream();
      oos = allocateObjectOutStream(baos);
      buffer = null;
      readOnly = false;
      isSet = false;
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Prepares the message for read. If no buffer is present it is taken from
   * the output stream; the buffer is then wrapped with an input stream and an
   * ObjectInputStream for reading.
   */
  private void prepareRead() throws MessageNotReadableException
  {
    try
    {
      if (buffer == null)
      {
        if (baos != null)
        {
          buffer = baos.toByteArray();
        }
        else
        {
          buffer = new byte[0];
        }
      }
      bais = allocateInputStream(buffer);
      ois = allocateObjectInStream(bais);
    }
    catch (Exception e)
    {
      MessageNotReadableException ex = new MessageNotReadableException("ObjectMessage: can't read object");
      ex.setLinkedException(e);
      throw ex;
    }
  }

  /**
   * @param buf byte[]
   */
  @Override
  protected void setBuffer(byte[] buf)
  {
    try
    {
      buffer = buf;
      bais = allocateInputStream(buffer);
      ois = allocateObjectInStream(bais);
      if (buffer.length > 0)
        isSet = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * @return byte[]
   */
  @Override
  protected byte[] getBuffer()
  {
    try
    {
      oos.flush();
      isSent = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return buffer != null ? buffer : baos.toByteArray();
  }

}
