package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;

import java.util.Enumeration;

/**
 * This class is for creating property sets and sending them to any supported
 * Nirvana channel. There are no size limits on properties. Once an
 * nEventProperties has been sent it can be changed locally and sent again as
 * many times as you like.
 * <p>
 * Byte arrays used to create properties will be shared between the sending
 * nEventProperties and the new one. If you wish fully independent properties
 * you would have to create new arrays or nEventProperties objects.
 * </p>
 * <p>
 * An nEventProperties is used with the setEventProperties() on any channel
 * instance. It will also be supplied to a client subscribing to an event added
 * to this channel.
 * </p>
 */
public class nEventProperties
{
   /** base dictionary holding the data */
   protected fEventDictionary myDictionary;

   /** Create a new nEventProperties */
   public nEventProperties()
   {
      // Each instance made this way owns its own empty dictionary.
      myDictionary = new fEventDictionary();
   }

   /**
    * A constructor which creates a copy of the existing object
    *
    * @param properties
    */
   public nEventProperties( nEventProperties properties)
   {
      // Copies the source's entries into a new dictionary; the source's change listener is not
      // carried over.
      myDictionary = new fEventDictionary();
      myDictionary.copy(properties.myDictionary); 
   }

   /**
    * A constructor which creates a deep / shallow copy of the existing object
    *
    * @param properties
    */
   public nEventProperties( nEventProperties properties, boolean deepCopy)
   {
      // Only the deep branch builds a new dictionary. With deepCopy false both objects share one
      // dictionary, and every change through either shows in the other.
      if (deepCopy)
      {
         myDictionary = new fEventDictionary();
         // deepCopy is always true on this line, so this is the deep form of copy.
         myDictionary.copy(properties.myDictionary,deepCopy);
      }
      else
         myDictionary = properties.myDictionary; 
   }

   /**
    * Constructs a new empty properties with the given name. Provided for
    * backward compatibility reasons only.
    * 
    * @param name nEventProperties名
    * @deprecated
    */
   @Deprecated
   public nEventProperties(String name)
   {
      myDictionary = new fEventDictionary(name);
   }

   /**
    * Returns true if this nEventProperties contains a mapping for the specified
    * key.
    * 
    * @param key key
    * @return true, if it contains the key as a string
    */
   public boolean containsKey(String key)
   {
      return myDictionary.containsKey(key);
   }

   /**
    * removes the mapping for the specified key.
    * 
    * @param key the key for the property to be removed
    */
   public void remove(String key)
   {
      // The listener hears of the removal after it has happened, and is told even when the key was
      // absent.
      myDictionary.remove(key);
      if (myListener != null)
         myListener.deleted(key);
   }

   /**
    * Adds all of the elements in the specified properties, to this
    * nEventProperties. The destination nEventProperties is changed if, and only
    * if, the source nEventProperties is non-empty. The behavior of this
    * operation is unspecified if either of the specified properties is modified
    * during the operation.
    * 
    * @param properties the source nEventProperties
    * @param overwrite if true values in nEventProperties will be overwritten by
    *           the source
    */
   public void merge(nEventProperties properties, boolean overwrite)
   {
      // Merges bypass the change listener; only put and remove report to it.
      myDictionary.merge(properties.myDictionary, overwrite);
   }

   /**
    * Adds all of the elements in the specified properties, to this
    * nEventProperties. The destination nEventProperties is changed if, and only
    * if, the source nEventProperties is non-empty. The behavior of this
    * operation is unspecified if either of the specified properties is modified
    * during the operation.
    * 
    * @param properties the source nEventProperties
    * @param overwrite if true values in nEventProperties will be overwritten by
    *           the source
    * @param deepMerge if true and properties are nested then the merge will
    *           drill down into these nested properties.
    */
   public void merge(nEventProperties properties, boolean overwrite, boolean deepMerge)
   {
      myDictionary.merge(properties.myDictionary, overwrite, deepMerge);
   }

    /**
    * Creates a deep copy of the source EventProperties into the current properties.
    *
    * @param properties source properties
    */
   public void copy(nEventProperties properties)
   {
      // Copies into the existing dictionary, again without telling the listener.
      myDictionary.copy(properties.myDictionary);
   }

   /**
    * Returns an enumeration of the keys in this nEventProperties. The general
    * contract for the keys method is that it returns an enumeration of the keys
    * in this map. This allows you to enumerate the data keys.
    * 
    * @return A list of keys
    */
   public Enumeration getKeys()
   {
      return myDictionary.getKeys();
   }

   /**
    * Returns an enumeration of the keys (as Strings) in this nEventProperties.
    * The general contract for the keys method is that it returns an enumeration
    * of the keys in this map. This allows you to enumerate the data keys.
    * 
    * @return A list of string keys
    */
   public Enumeration getKeysAsStrings()
   {
      return myDictionary.getKeysAsStrings();
   }

   /**
    * Returns an enumeration of the values in this nEventProperties. The general
    * contract for the values method is that it returns an enumeration of the
    * values in this map. This allows you to enumerate the data values.
    * 
    * @return A list of data values for the attributes
    */
   public Enumeration getValues()
   {
      return myDictionary.getValues();
   }

   /**
    * Returns an iterator over the keys in this nEventProperties. The general
    * contract for the iterator method is that it returns an iterator for the
    * keys in this map.
    * 
    * @return key iterator
    */
   public nEventPropertiesIterator getKeyIterator()
   {
      // next() on this iterator turns fStringEntry keys into Strings; next(false) returns them
      // raw.
      return new nEventPropertiesIterator(myDictionary.getKeyIterator(), nEventPropertiesIterator.KEY);
   }

   /**
    * Returns an iterator over the values contained in this nEventProperties.
    * The general contract for the iterator method is that it returns an
    * iterator for the values contained in this map.
    * 
    * @return value iterator
    */
   public nEventPropertiesIterator getValueIterator()
   {
      return new nEventPropertiesIterator(myDictionary.getValueIterator(), nEventPropertiesIterator.VAL);
   }

   /**
    * Returns a set view of the mappings contained in this nEventProperties.
    * Each element in the returned set is a Object, both the key and value are
    * returned as a string.
    * 
    * @return set iterator
    */
   public nEventPropertiesIterator getEntrySet()
   {
      return new nEventPropertiesIterator(myDictionary.getEntrySet(), nEventPropertiesIterator.SET);
   }

   /**
    * Returns the class of the object stored in the attribute under the given
    * key. This will return the fully qualified class name or the primitive
    * class name or "String[]" or "nEventProperties[]" or "EventDiction>" i.e.
    * all possible sensible class types for the class of object.
    * 
    * @param key the search key
    * @return the class or null
    */
   public String getClass(String key)
   {
      return myDictionary.getClass(key);
   }

   /**
    * Gets an attribute given the key or null if the key does not exist. This
    * method does not need to know the types of the attributes, this is the
    * preferred method and is the CORBA compliant method. You should never
    * directly cast the return type of this as if not an object it will be a
    * primitive java object.
    * 
    * @param key the search key
    * @return the attribute or &lt;code&gt;null&lt;/code&gt;
    */
   public Object get(String key)
   {
      // The cast to Object is needed: without it this call would resolve to get(String) itself and
      // recurse until the stack overflows.
      Object o = get((Object) key);

      // Nested dictionaries are wrapped so callers see nEventProperties, never the foundation
      // type. The wrapper shares the nested dictionary, so edits through it change this one.
      if (o instanceof fEventDictionary)
      {
         nEventProperties p = new nEventProperties();
         p.myDictionary = myDictionary.getDictionary(key);
         return p;
      }
      else if (o instanceof fEventDictionary[])
      {
         // Each array element is wrapped the same way, one wrapper per nested dictionary, with
         // nothing copied.
         fEventDictionary[] irg = myDictionary.getDictionaryArray(key);
         nEventProperties[] serg = new nEventProperties[irg.length];
         for (int i = 0; i < serg.length; i++)
         {
            serg[i] = new nEventProperties();
            serg[i].myDictionary = irg[i];
         }
         return serg;
      }
      else
      {
         return o;
      }
   }

   /**
    * Gets the entry for an fStringEntry object with the given key or null if
    * the key does not exist. This returns an fStringEntry object and not an
    * Object with an internal fStringEntry. This operation is only supported on
    * fStringEntry objects. You should never directly cast the return type of
    * this as if not an object it will be a primitive java object.
    * 
    * @param key the search key
    * @return the entry or null
    */
   public Object get(Object key)
   {
      // An fStringEntry key is looked up by its bytes and a String key by its text; any other key
      // type, null included, gives null.
      if (key instanceof fStringEntry)
      {
         fStringEntry e = (fStringEntry) key;
         return myDictionary.get(e.getBytes());
      }
      else if (key instanceof String)
         return myDictionary.get((String) key);
      else
         return null;
   }

   /**
     * Adds a sub-nEventProperties with the given key.If this key already exists
     * the value is updated.
     * 
     * @param key key to add
     * @param val object to add
     */
   public void put(String key, nEventProperties val)
   {
      // The listener is called before the dictionary changes so it can be handed the old value.
      // Moving this after the put would pass the new value as the old one.
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      // Stores val's dictionary itself, so later edits to val also change this entry.
      myDictionary.put(key, val.myDictionary);
   }

   /**
     * Adds an array of sub-nEventProperties objects with the given key.If this
     * key already exists the value is updated.
     * 
     * @param key key to add
     * @param val object to add
     */
   public void put(String key, nEventProperties[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      // Only the array is new; each nested dictionary is still shared with its nEventProperties. A
      // null element throws NullPointerException after the listener has already been told.
      fEventDictionary[] irg = new fEventDictionary[val.length];
      for (int i = 0; i < val.length; i++)
         irg[i] = val[i].myDictionary;
      myDictionary.put(key, irg);
   }

   /**
     * Gets a sub-nEventProperties with the given key or an empty
     * nEventProperties if the key does not exist. This method always returns
     * an nEventProperties object and will never return an array of entries.
     * 
     * @param key key to look up
     * @return object found or an empty nEventProperties if not found
     */
   public nEventProperties getDictionary(String key)
   {
      // A missing key yields a new empty nEventProperties that is not attached to this one, so
      // puts into it are not kept here.
      nEventProperties p = new nEventProperties();
      fEventDictionary fd = myDictionary.getDictionary(key);
      if (fd != null)
         p.myDictionary = fd;
      return p;
   }

   /**
    * Gets an array of sub-nEventProperties objects with the given key or null
    * if the key does not exist. This method always returns an array of
    * nEventProperties objects. If the key exists but is not an array of
    * nEventProperties then an exception will be thrown
    * 
    * @param key key to look up
    * @return nEventProperties found or NULL if not found
    */
   public nEventProperties[] getDictionaryArray(String key)
   {
      fEventDictionary[] irg = myDictionary.getDictionaryArray(key);
      // Unlike getDictionary, a missing key gives null rather than an empty object.
      if (irg == null)
         return null;

      nEventProperties[] serg = new nEventProperties[irg.length];
      for (int i = 0; i < serg.length; i++)
      {
         serg[i] = new nEventProperties();
         serg[i].myDictionary = irg[i];
      }

      return serg;
   }

   /**
    * Returns the number of key-value mappings in this map. If the map contains
    * more than Integer.MAX_VALUE elements, returns Integer.MAX_VALUE.
    * 
    * @return current size
    */
   public int getSize()
   {
      return myDictionary.getSize();
   }

   /**
    * Adds a String with the given key.If this key already exists the value is
    * updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, String val)
   {
      // Same listener-first order as every other put.
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a String array with the given key.If this key already exists the
    * value is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, String[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a short with the given key.If this key already exists the value is
    * updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, short val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a short array with the given key.If this key already exists the value
    * is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, short[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a byte with the given key.If this key already exists the value is
    * updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, byte val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a byte array with the given key.If this key already exists the value
    * is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, byte[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Gets a &lt;code&gt;byte&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return object found or &lt;code&gt;0&lt;/code&gt; if not found or not the
    *         correct type
    */
   public byte getByte(String key)
   {
      return myDictionary.getByte(key);
   }

   /**
    * Gets an array of &lt;code&gt;byte&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;NULL&lt;/code&gt; if not found or not
    *         the correct type
    */
   public byte[] getByteArray(String key)
   {
      return myDictionary.getByteArray(key);
   }

   /**
    * Gets a &lt;code&gt;short&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return object found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public short getShort(String key)
   {
      return myDictionary.getShort(key);
   }

   /**
    * Gets an array of &lt;code&gt;shorts&lt;/code&gt; with the given key or null
    * if the key does not exist. This method always returns an array of shorts.
    * If the key exists but is not an array of shorts then an exception will be
    * thrown
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public short[] getShortArray(String key)
   {
      return myDictionary.getShortArray(key);
   }

   /**
    * Adds a character with the given key.If this key already exists the value
    * is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, char val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a character array with the given key.If this key already exists the
    * value is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, char[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Gets a &lt;code&gt;char&lt;/code&gt; with the given key or 0 if the key
    * does not exist.
    * 
    * @param key key to look up
    * @return value found or 0 if not found
    */
   public char getChar(String key)
   {
      return myDictionary.getChar(key);
   }

   /**
    * Gets an array of &lt;code&gt;characters&lt;/code&gt; with the given key or
    * null if the key does not exist. This method always returns an array of
    * shorts. If the key exists but is not an array of shorts then an exception
    * will be thrown
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public char[] getCharArray(String key)
   {
      return myDictionary.getCharArray(key);
   }

   /**
    * Adds a &lt;code&gt;boolean&lt;/code&gt; with the given key.If this key
    * already exists the value is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, boolean val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a &lt;code&gt;boolean&lt;/code&gt; array with the given key.If this
    * key already exists the value is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, boolean[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a &lt;code&gt;int&lt;/code&gt; with the given key.If this key already
    * exists the value is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, int val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a &lt;code&gt;int&lt;/code&gt; array with the given key.If this key
    * already exists the value is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, int[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Gets a &lt;code&gt;int&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return object found or &lt;code&gt;0&lt;/code&gt; if not found or not the
    *         correct type
    */
   public int getInt(String key)
   {
      return myDictionary.getInt(key);
   }

   /**
    * Gets an array of &lt;code&gt;int&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public int[] getIntArray(String key)
   {
      return myDictionary.getIntArray(key);
   }

   /**
    * Adds a long with the given key.If this key already exists the value is
    * updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, long val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a long array with the given key.If this key already exists the value
    * is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, long[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a float with the given key.If this key already exists the value is
    * updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, float val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a float array with the given key.If this key already exists the value
    * is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, float[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Gets a &lt;code&gt;float&lt;/code&gt; with the given key or 0 if the key
    * has not been set.
    * 
    * @param key key to look up
    * @return object found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public float getFloat(String key)
   {
      return myDictionary.getFloat(key);
   }

   /**
    * Gets an array of &lt;code&gt;floats&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;NULL&lt;/code&gt; if not found or not
    *         the correct type
    */
   public float[] getFloatArray(String key)
   {
      return myDictionary.getFloatArray(key);
   }

   /**
    * Adds a double with the given key.If this key already exists the value is
    * updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, double val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Adds a double array with the given key.If this key already exists the
    * value is updated.
    * 
    * @param key key to add
    * @param val object to add
    */
   public void put(String key, double[] val)
   {
      if (myListener != null)
         myListener.added(key, val, myDictionary.get(key));
      myDictionary.put(key, val);
   }

   /**
    * Gets a &lt;code&gt;String&lt;/code&gt; with the given key or null if the
    * key has not been set.
    * 
    * @param key key to look up
    * @return object found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public String getString(String key)
   {
      return myDictionary.getString(key);
   }

   /**
    * Gets an array of Strings with the given key or null if the key does not
    * exist. If the key exists but is not an array of Strings then an exception
    * will be thrown
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;NULL&lt;/code&gt; if not found or not
    *         the correct type
    */
   public String[] getStringArray(String key)
   {
      // Returns null when no dictionary is attached, which the fEventDictionary constructor allows
      // when handed null.
      if (myDictionary == null)
         return null;
      return myDictionary.getStringArray(key);
   }

   /**
    * Gets a &lt;code&gt;long&lt;/code&gt; with the given key or 0 if the key has
    * not been set.
    * 
    * @param key key to look up
    * @return object found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public long getLong(String key)
   {
      return myDictionary.getLong(key);
   }

   /**
    * Gets an array of &lt;code&gt;longs&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;NULL&lt;/code&gt; if not found or not
    *         the correct type
    */
   public long[] getLongArray(String key)
   {
      return myDictionary.getLongArray(key);
   }

   /**
    * Gets a &lt;code&gt;boolean&lt;/code&gt; with the given key or false if the
    * key has not been set.
    * 
    * @param key key to look up
    * @return object found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public boolean getBoolean(String key)
   {
      return myDictionary.getBoolean(key);
   }

   /**
    * Gets an array of &lt;code&gt;booleans&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;NULL&lt;/code&gt; if not found or not
    *         the correct type
    */
   public boolean[] getBooleanArray(String key)
   {
      return myDictionary.getBooleanArray(key);
   }

   /**
    * Gets a &lt;code&gt;double&lt;/code&gt; with the given key or 0 if the key
    * has not been set.
    * 
    * @param key key to look up
    * @return object found or &lt;code&gt;null&lt;/code&gt; if not found or not
    *         the correct type
    */
   public double getDouble(String key)
   {
      return myDictionary.getDouble(key);
   }

   /**
    * Gets an array of &lt;code&gt;doubles&lt;/code&gt; with the given key.
    * 
    * @param key key to look up
    * @return array found or &lt;code&gt;NULL&lt;/code&gt; if not found or not
    *         the correct type
    */
   public double[] getDoubleArray(String key)
   {
      return myDictionary.getDoubleArray(key);
   }

   /**
    * Validates the properties structure and all its nested properties and
    * returns true if no issues are found otherwise false.
    * 
    * @return If the event dictionary is still valid or is corrupted
    */
   public boolean isValid()
   {
      return myDictionary.isValid();
   }

   protected void setBaseDictionary(nEventProperties base)
   {
      // Shares the other object's dictionary rather than copying it; its listener is not taken
      // over.
      myDictionary = base.myDictionary;
   }
   
   public nEventProperties(fEventDictionary dict)
   {
      // Wraps the given dictionary as is, with no copy and no listener.
      myDictionary=dict;
   }
    
   @Override
   public String toString()
   {
        StringBuffer buff = new StringBuffer();
        // Keys arrive as Strings where the dictionary holds fStringEntry, and get(String) then
        // looks them up by text and wraps nested dictionaries.
        nEventPropertiesIterator keys = this.getKeyIterator();
        while(keys.hasNext())
        {
            Object key = keys.next();
            Object element = (key instanceof String) ? this.get((String) key) : this.get(key);
            // A nested properties object prints recursively inside brackets, without its key.
            if (element instanceof nEventProperties)
            {
                buff.append("["+element.toString()+"]");
            }
            else if (element instanceof nEventProperties[])
            {
                nEventProperties[] arElem = (nEventProperties[])element;
                // Each array element prints its index twice, e.g. element 0 holding a:1 gives "0[
                // 0 a:1 ]"; the key itself is not printed.
                for(int i = 0;i < arElem.length;i++)
                    buff.append(i+"[ "+i+" "+arElem[i].toString()+"]");
            }
            else
                buff.append(""+key+":"+this.get(key)+" ");
        }
        return(buff.toString());
    }

   protected Object getBaseDictionary()
   {
      // Hands out the live dictionary, typed as Object.
      return myDictionary;
   }
   /**
    * No constructor and not setBaseDictionary copies this field, so every new wrapper starts with
    * no listener.
    */
   private nEventPropertyChangeListener myListener;
protected void registerListener(nEventPropertyChangeListener myListener)
{
    // Only one listener is held; registering replaces the previous one, and null turns
    // notification off.
    this.myListener = myListener;
   
} 
}
