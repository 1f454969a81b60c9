package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * This implements the JMS MapMessage interface. It allows getting and setting
 * of primitives, String, null and byte arrays. The class internally user a
 * nJmsEventProperties (an extension of nEventProperties) to store values in a
 * Map like way. This Map is serialized into the Message buffer.
 */

public class MapMessageImpl extends MessageImpl implements MapMessage
{

  /** A map used to hold data until serialization */
  protected nJmsEventProperties map = null;

  /**
   * Constructor
   */
  public MapMessageImpl()
  {
    super(MapMessageType);
    if (Constants.trace == true) Constants.logger.trace("[TRACE] Constructing " + this.getClass().getSimpleName());
    map = new nJmsEventProperties();
    try
    {
      baos = allocateOutputStream();
      eos = new fEventOutputStream(baos, null, true);
    }
    catch (Exception ex)
    {
      Constants.logger.debug("Failed to construct event output stream for " + this.getClass().getSimpleName(), ex);
    }
  }

  /**
   * Constructor
   * 
   * @param prop
   *          Properties to use for map based dictionary
   */
  MapMessageImpl(nEventProperties prop)
  {
    super(MapMessageType, prop);
  }

  /**
   * Initialise event stream
   */
  @Override
  protected void init()
  {
    eis = allocateEventInStream(buffer);
  }

  /**
   * Gets a <CODE>boolean</CODE> from the Map Message being used.
   * 
   * @param name
   *          the name of the <CODE>boolean</CODE>
   * @return the <CODE>boolean</CODE> value with the given name.
   */
  public boolean getBoolean(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getBoolean()");
    Object val = map.get(name);
    convert(val, 4);
    return convertToBoolean(val);
  }

  /**
   * Gets a <CODE>byte</CODE> from the Map Message being used.
   * 
   * @param name
   *          the name of the <CODE>byte</CODE>
   * @return the <CODE>byte</CODE> value with the given name.
   * @exception java.lang.NumberFormatException
   *              if the name does not exist.
   */
  public byte getByte(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getByte()");
    Object val = map.get(name);
    if (val == null)
    {
      throw new java.lang.NumberFormatException("Cannot convert null to primitive type");
    }
    convert(val, 0);
    return convertToByte(val);
  }

  /**
   * Gets a <CODE>short</CODE> from the Map Message being used.
   * 
   * @param name
   *          the name of the <CODE>short</CODE>
   * @return the <CODE>short</CODE> value with the given name.
   * @exception java.lang.NumberFormatException
   *              if the name does not exist.
   */
  public short getShort(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getShort()");
    Object val = map.get(name);
    if (val == null)
    {
      throw new java.lang.NumberFormatException("Cannot convert null to primitive type");
    }
    convert(val, 2);
    return convertToShort(val);
  }

  /**
   * Gets a Unicode character from the Map Message being used.
   * 
   * @param name
   *          the name of the Unicode character
   * @return a Unicode character from the Map Message.
   */
  public char getChar(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getChar()");
    Object val = map.get(name);
    convert(val, 5);
    return convertToChar(val);
  }

  /**
   * Gets an <CODE>int</CODE> from the Map Message being used.
   * 
   * @param name
   *          the name of the <CODE>int</CODE>
   * @return the <CODE>int</CODE> value with the given name.
   * @exception java.lang.NumberFormatException
   *              if the name does not exist.
   */
  public int getInt(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getInt()");
    Object val = map.get(name);
    if (val == null)
    {
      throw new java.lang.NumberFormatException("Cannot convert null to primitive type");
    }
    convert(val, 1);
    return convertToInt(val);
  }

  /**
   * Gets a <CODE>long</CODE> from the Map Message being used.
   * 
   * @param name
   *          the name of the <CODE>long</CODE>
   * @return the <CODE>long</CODE> value with the given name.
   * @exception java.lang.NumberFormatException
   *              if the name does not exist.
   */
  public long getLong(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getLong()");
    Object val = map.get(name);
    if (val == null)
    {
      throw new java.lang.NumberFormatException("Cannot convert null to primitive type");
    }
    convert(val, 3);
    return convertToLong(val);
  }

  /**
   * Gets a <CODE>float</CODE> from the Map Message being used.
   * 
   * @param name
   *          the name of the <CODE>float</CODE>
   * @return the <CODE>float</CODE> value with the given name.
   */
  public float getFloat(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getFloat()");
    Object val = map.get(name);
    convert(val, 8);
    return convertToFloat(val);
  }

  /**
   * Gets a <CODE>double</CODE> from the Map Message being used.
   * 
   * @param name
   *          the name of the <CODE>double</CODE>
   * @return the <CODE>double</CODE> value with the given name.
   */
  public double getDouble(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getDouble()");
    Object val = map.get(name);
    convert(val, 9);
    return convertToDouble(val);
  }

  /**
   * Gets a <CODE>String</CODE> from the Map Message being used.
   * 
   * @param name
   *          the name of the <CODE>String</CODE>
   * @return the <CODE>String</CODE> value with the given name, or null if
   *         the name does not exist.
   */
  public String getString(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getString()");
    Object val = map.get(name);
    if (val == null)
    {
      return null;
    }
    convert(val, 6);
    return convertToString(val);
  }

  /**
   * Gets a <CODE>byte</CODE> array from the Map Message being used.
   * 
   * @param name
   *          the name of a <CODE>byte</CODE> array
   * @return a byte array
   */
  public byte[] getBytes(String name) throws javax.jms.JMSException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getBytes()");
    Object val = map.get(name);
    if (val == null)
    {
      return null;
    }
    convert(val, 7);
    return convertToByteArray(val).clone();
  }

  /**
   * Returns the value of the object with the given name.
   * 
   * @param name
   *          the name of the Java object
   * @return the Java object; byte arrays are returned as a copy.
   */
  @Override
  public Object getObject(String name) throws javax.jms.JMSException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getObject()");
    Object val = map.get(name);
    if (val instanceof byte[])
    {
      return ((byte[]) val).clone();
    }
    return val;
  }

  /**
   * Returns an <CODE>Enumeration</CODE> of all the names in the Map Message.
   * 
   * @return an enumeration of all names in the Map Message.
   */
  @Override
  public Enumeration getMapNames() throws javax.jms.JMSException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMapNames()");
    return map.getKeysAsStrings();
  }

  /**
   * Sets a <CODE>boolean</CODE> value with the given name into the Map
   * Message.
   * 
   * @param name
   *          the name of the <CODE>boolean</CODE>
   * @param value
   *          the <CODE>boolean</CODE> value to set in the Map Message.
   */
  public void setBoolean(String name, boolean value) throws javax.jms.JMSException,
      javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setBoolean()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets a <CODE>byte</CODE> value with the given name into the Map Message.
   * 
   * @param name
   *          the name of the <CODE>byte</CODE>
   * @param value
   *          the <CODE>byte</CODE> value to set in the Map Message.
   */
  public void setByte(String name, byte value) throws javax.jms.JMSException, javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setByte()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets a <CODE>short</CODE> value with the given name into the Map Message.
   * 
   * @param name
   *          the name of the <CODE>short</CODE>
   * @param value
   *          the <CODE>short</CODE> value to set in the Map Message.
   */
  public void setShort(String name, short value) throws javax.jms.JMSException, javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setShort()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets a Unicode character value with the given name into the Map Message.
   * 
   * @param name
   *          the name of the Unicode character
   * @param value
   *          the Unicode character value to set in the Map Message.
   */
  public void setChar(String name, char value) throws javax.jms.JMSException, javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setChar()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets an <CODE>int</CODE> value with the given name into the Map Message.
   * 
   * @param name
   *          the name of the <CODE>int</CODE> element
   * @param value
   *          the <CODE>int</CODE> value to set in the Map Message.
   */
  public void setInt(String name, int value) throws javax.jms.JMSException, javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setInt()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets a <CODE>long</CODE> value with the given name into the Map Message.
   * 
   * @param name
   *          the name of the <CODE>long</CODE>
   * @param value
   *          the <CODE>long</CODE> value to set in the Map Message.
   */
  public void setLong(String name, long value) throws javax.jms.JMSException, javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setLong()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets a <CODE>float</CODE> value with the given name into the Map Message.
   * 
   * @param name
   *          the name of the <CODE>float</CODE>
   * @param value
   *          the <CODE>float</CODE> value to set in the Map Message.
   */
  public void setFloat(String name, float value) throws javax.jms.JMSException, javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setFloat()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets a <CODE>double</CODE> value with the given name into the Map Message.
   * 
   * @param name
   *          the name of the <CODE>double</CODE>
   * @param value
   *          the <CODE>double</CODE> value to set in the Map Message.
   */
  public void setDouble(String name, double value) throws javax.jms.JMSException, javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setDouble()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets a <CODE>String</CODE> value with the given name into the Map
   * Message.
   * 
   * @param name
   *          the name of the <CODE>String</CODE>
   * @param value
   *          the <CODE>String</CODE> value to set in the Map Message.
   */
  public void setString(String name, String value) throws javax.jms.JMSException, javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setString()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value);
  }

  /**
   * Sets an array of <CODE>byte</CODE> values with the given name into the Map
   * Message.
   * 
   * @param name
   *          the name of the <CODE>byte</CODE> array
   * @param value
   *          the <CODE>byte</CODE> array value to set in the Map Message.
   */
  public void setBytes(String name, byte[] value) throws javax.jms.JMSException,
      javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setBytes()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    map.put(name, value.clone());
  }

  /**
   * Sets a portion of the array of <CODE>byte</CODE> values with the given name
   * into the Map Message.
   * 
   * @param name
   *          the name of the <CODE>byte</CODE> array
   * @param value
   *          the <CODE>byte</CODE> array value to set in the Map Message.
   * @param offset
   *          the initial offset within the byte array.
   * @param length
   *          the number of bytes to use.
   */
  public void setBytes(String name, byte[] value, int offset, int length) throws javax.jms.JMSException,
      javax.jms.MessageNotWriteableException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setBytes()");
    checkProperty(name, true);
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    byte[] newBytes = new byte[length];
    int index = 0;
    for (int i = offset; i < (offset + length); i++)
    {
      newBytes[index] = value[i];
      index++;
    }
    setBytes(name, newBytes);
  }

  /**
   * Sets an object value with the given name into the Map Message.
   * 
   * @param name
   *          the name of the <CODE>String</CODE>
   * @param value
   *          the Java object value to set in the Map Message.
   */
  public void setObject(String name, Object value) throws javax.jms.JMSException,
      javax.jms.MessageNotWriteableException, javax.jms.MessageFormatException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setObject()");
    if (isConsumed && readOnly)
      throw new MessageNotWriteableException("Can't write to a consumed message");
    if (value instanceof Boolean)
      setBoolean(name, ((Boolean) value).booleanValue());
    else if (value instanceof Byte)
      setByte(name, ((Byte) value).byteValue());
    else if (value instanceof Short)
      setShort(name, ((Short) value).shortValue());
    else if (value instanceof Float)
      setFloat(name, ((Float) value).floatValue());
    else if (value instanceof Long)
      setLong(name, ((Long) value).longValue());
    else if (value instanceof Integer)
      setInt(name, ((Integer) value).intValue());
    else if (value instanceof Double)
      setDouble(name, ((Double) value).doubleValue());
    else if (value instanceof Character)
      setChar(name, ((Character) value).charValue());
    else if (value instanceof String)
      setString(name, (String) value);
    else if (value instanceof byte[])
      setBytes(name, (byte[]) value);
    else if (value == null)
    {
      String val = null;
      map.put(name, val);
      myChanges++;
    }
    else
      throw new MessageFormatException("Illegal Object type");
  }

  /**
   * Indicates whether an item exists in this <CODE>MapMessage</CODE> object.
   * 
   * @param name
   *          the name of the item to test
   * @return <CODE>true</CODE> if the item does exist; <CODE>false</CODE>
   *         otherwise.
   */
  public boolean itemExists(String name) throws javax.jms.JMSException
  {
    if (Constants.trace == true) Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".itemExists()");
    return map.containsKey(name);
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
    try
    {
      map = new nJmsEventProperties();
      myChanges++;
      setMtype(MapMessageType);
      releaseOutputStream(baos);
      baos = null;
      readOnly = false;
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Accessor method for protected data field 'buffer'. If the message has
   * been sent then writes map out to internal io
   * 
   * @return the byte array of the message
   */
  @Override
  protected byte[] getBuffer()
  {
    try
    {
      if (isSent)
      {
        eos = allocateEventOutStream();
        baos = (ByteArrayOutputStream) eos.getPrimitiveOutputStream();
        baos.reset();
      }
      else
      {
        if (baos == null)
        {
          baos = allocateOutputStream();
          eos = new fEventOutputStream(baos, null, true);
        }
      }
      map.getLowerDictionary().writeExternal(eos);
      eos.flush();
      isSent = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return baos.toByteArray();
  }

  /**
   * Mutator method for the protected data field 'buffer' After the buffer has
   * been set map is then set.
   * 
   * @param buf
   *          buffer
   */
  @Override
  protected void setBuffer(byte[] buf)
  {
    try
    {
      buffer = buf;
      bais = allocateInputStream(buffer);
      eis = fStreamFactory.createInputStream(bais, 1000000, true);
      fEventDictionary newDict = new fEventDictionary();
      newDict.readExternal(eis);
      map = new nJmsEventProperties(newDict);
    }
    catch (Exception e)
    {
      Constants.logger.info("Failed to read map message buffer for " + this.getClass().getSimpleName() + ": " + e);
    }
  }
}
