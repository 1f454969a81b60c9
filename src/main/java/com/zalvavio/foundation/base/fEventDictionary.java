/*
 * Keeps an insertion-ordered map of typed values. Keys are fStringEntry objects built from strings
 * or raw bytes. Values are boxed primitives, string entries, primitive and String arrays, nested
 * dictionaries or dictionary arrays. Typed put overloads box or wrap values, and typed getters
 * convert between integer widths or fall back to 0, false or null when the stored type doesn't
 * fit. writeExternal and readExternal move the map through fEventOutputStream and
 * fEventInputStream as a count, then key, type code and value for each entry, recursing into
 * nested dictionaries. The binary form can be GZIP-wrapped or written in key order from a cached
 * SortedVector. Mutating methods check the write lock and clear that cache, and lookups that find
 * nothing defer to an optional missing-key handler.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.SortedVectorIterator;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class fEventDictionary extends fBaseTransportObject
{
  public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.129.2.2 $";
  /**
   * Type codes written before each value in the binary form; readExternal, writeItem, readArray,
   * writeArray and getType must all agree on these numbers.
   */
  private static final byte c_String = 0;
  private static final byte c_Long = 1;
  private static final byte c_Double = 2;
  private static final byte c_Boolean = 3;
  private static final byte c_Integer = 4;
  private static final byte c_Float = 5;
  private static final byte c_Char = 6;
  private static final byte c_Byte = 7;
  private static final byte c_Short = 8;
  private static final byte c_Dictionary = 9;
  /**
   * Marks an array entry, which is followed by an int length and then one of the codes above as
   * the element type.
   */
  private static final byte c_Array = 100;
  /**
   * Separates key from value in toString output and in lines parsed by extractKeyPair; both of
   * those use the literal text rather than this constant.
   */
  private static final String sMyDelimiter = "<delimiter>";
  /**
   * Key of the Boolean flag in the wrapper dictionary that writeExternal builds when the stream
   * asks for compression.
   */
  private static final String IS_COMPRESSED = "is_compressed";
  /**
   * Key of the GZIP bytes in that wrapper; readExternal decodes it back into this map.
   */
  private static final String COMPRESSED_BODY = "compressed_body";
  /**
   * LinkedHashMap keeps insertion order, which is the output order when sort-on-write is off;
   * lookups build a new fStringEntry each time and depend on its equals and hashCode.
   */
  private final LinkedHashMap<fStringEntry, Object> myHash = new LinkedHashMap();
  /**
   * Cleared by the string constructor and by deserialize when input is rejected; both copy methods
   * set it again.
   */
  private boolean isValidDictionary;
  private boolean enableCaching = true;

  /**
   * When set, it supplies values for keys the map has no non-null value for; those values are
   * returned but never stored.
   */
  private fMissingKeyHandler myMissingHandler = null;
  /**
   * Read by writeExternal and copied onto nested dictionaries before they are written.
   */
  private boolean mySortOnWrite = false;
  /**
   * Lazily built cache of key/value pairs in sorted order; every mutator sets it to null so the
   * next sorted write rebuilds it.
   */
  private SortedVector mySortedKeys;
  /**
   * Checked by isWriteLocked; merge also reads a source dictionary's flag directly before removing
   * from it.
   */
  private boolean isWriteLocked;

  /**
   * An empty dictionary starts valid and writable.
   */
  public fEventDictionary()
  {
    this.isValidDictionary = true;
    this.isWriteLocked = false;
  }

  /**
   * Only input containing the prefix that toString writes is parsed; anything else yields an
   * empty, invalid dictionary. A null argument throws NullPointerException from contains.
   */
  public fEventDictionary(String raw)
  {
    if (raw.contains("EventDictionaryFlag")) {
      this.isValidDictionary = true;
      deserialize(raw);
    } else {
      this.isValidDictionary = false;
    }
    this.isWriteLocked = false;
  }

  /**
   * Consulted by all three private lookups. The shallow copy does not carry the handler over,
   * while the deep copy does.
   */
  public void setMissingKeyHandler(fMissingKeyHandler handler)
  {
    this.myMissingHandler = handler;
  }

  public boolean hasMissingKeyHandler()
  {
    return this.myMissingHandler != null;
  }

  public boolean isTransient()
  {
    return false;
  }

  /**
   * While set, mutators log an error but throw only when fRuntime.sThrowErrorOnReadOnly is true;
   * otherwise the change still goes through.
   */
  public void setReadOnly(boolean val)
  {
    this.isWriteLocked = val;
  }

  /**
   * Affects writeExternal only. writeItem and writeArray push this flag onto nested dictionaries
   * before writing them, so the outermost setting ends up applied to the whole tree.
   */
  public void setSortOnWrite(boolean val) {
    this.mySortOnWrite = val;
  }

  private boolean getSortOnWrite() {
    return this.mySortOnWrite;
  }

  /**
   * True only when a non-null value is found, either stored or supplied by the missing-key
   * handler; a key explicitly mapped to null reports false.
   */
  public boolean containsKey(String key)
  {
    return getObjectFromHash(key) != null;
  }

  /**
   * Clears the sorted-key cache after removal so the next sorted write rebuilds it without this
   * key.
   */
  public void remove(String key)
  {
    isWriteLocked();
    removeObjectFromHash(key);
    this.mySortedKeys = null;
  }

  /**
   * Passes recursiveCall as true, so with overwrite set, source entries whose values already match
   * here are removed from the source.
   */
  public void merge(fEventDictionary dictionary, boolean overwrite)
  {
    isWriteLocked();
    merge(dictionary, overwrite, true);
  }

  /**
   * Copies each source entry into this map. Nested dictionaries present on both sides are merged
   * into a fresh child instead of being shared, and other existing keys are kept unless overwrite
   * is set. With overwrite, a string value equal to the delete marker drops the key here, and an
   * unequal value replaces the old one. An equal value is removed from the source when
   * recursiveCall is true, so afterwards the source no longer holds scalar entries that matched.
   */
  public void merge(fEventDictionary dictionary, boolean overwrite, boolean recursiveCall)
  {
    isWriteLocked();
    // Walks the source map directly, so entries.remove below edits the source without going
    // through its own remove method.
    Iterator entries = dictionary.myHash.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry)entries.next();
      Object o = entry.getValue();
      if ((o instanceof fEventDictionary)) {
        // Key absent here, so the incoming child instance is stored as is and is then shared by
        // both dictionaries.
        if (!this.myHash.containsKey(entry.getKey())) {
          this.myHash.put((fStringEntry)entry.getKey(), o);
        } else {
          Object existingObj = this.myHash.get(entry.getKey());
          if ((existingObj instanceof fEventDictionary)) {
            // Both values are dictionaries. The existing child is copied in first, then the
            // incoming one is merged with recursiveCall false so the incoming child keeps all its
            // entries.
            fEventDictionary newChild = new fEventDictionary();
            newChild.merge((fEventDictionary)existingObj, overwrite);
            newChild.merge((fEventDictionary)o, overwrite, false);
            this.myHash.put((fStringEntry)entry.getKey(), newChild);
          } else if (overwrite) {
            this.myHash.remove(entry.getKey());
            this.myHash.put((fStringEntry)entry.getKey(), o);
          }
        }
      }
      else if (!this.myHash.containsKey(entry.getKey())) {
        this.myHash.put((fStringEntry)entry.getKey(), o);
      } else {
        // Without overwrite the existing value wins and the source is left untouched.
        if (!overwrite)
          continue;
        boolean isNativeUpdKeyDeleteKey = false;
        if (((o instanceof String)) || ((o instanceof fStringEntry)))
        {
          // A String or fStringEntry value equal to this marker is a delete instruction: the key
          // is dropped from this map and nothing is stored for it.
          if (o.toString().equals("<NRVUPD_KEY_DELETED>")) {
            this.myHash.remove(entry.getKey());
            isNativeUpdKeyDeleteKey = true;
          }
        }
        if (!isNativeUpdKeyDeleteKey)
        {
          // equals on arrays compares identity, so two distinct arrays with the same contents
          // count as different and the incoming one replaces the old.
          if (!this.myHash.get(entry.getKey()).equals(o)) {
            this.myHash.remove(entry.getKey());
            this.myHash.put((fStringEntry)entry.getKey(), o);
          } else if (recursiveCall) {
            if (dictionary.isWriteLocked) {
              throw new Error("Dictionary is currently write locked");
            }
            entries.remove();
            dictionary.mySortedKeys = null;
          }
        }
      }
    }
    this.mySortedKeys = null;
  }

  /**
   * Shallow copy: nested dictionaries and arrays become shared with the source, and the
   * missing-key handler is not copied. Keys only in this dictionary are lost and it is marked
   * valid.
   */
  public void copy(fEventDictionary dictionary)
  {
    isWriteLocked();
    this.myHash.clear();
    this.myHash.putAll(dictionary.myHash);
    this.isValidDictionary = true;
    this.mySortedKeys = null;
  }

  /**
   * With deepCopy, each nested dictionary value is rebuilt recursively. Dictionary arrays and
   * primitive arrays are still shared, and the handler is carried over.
   */
  public void copy(fEventDictionary dictionary, boolean deepCopy)
  {
    isWriteLocked();
    if (!deepCopy)
    {
      copy(dictionary);
    } else {
      this.myHash.clear();
      Iterator entries = dictionary.myHash.entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry entry = (Map.Entry)entries.next();
        Object o = entry.getValue();
        if ((o instanceof fEventDictionary)) {
          fEventDictionary child = (fEventDictionary)o;
          o = new fEventDictionary();
          ((fEventDictionary)o).copy(child, true);
        }
        this.myHash.put((fStringEntry)entry.getKey(), o);
      }
      this.isValidDictionary = true;
      this.mySortedKeys = null;
      this.myMissingHandler = dictionary.myMissingHandler;
    }
  }

  public boolean isEnableCaching() {
    return this.enableCaching;
  }

  public void setEnableCaching(boolean enableCaching) {
    this.enableCaching = enableCaching;
  }

  /**
   * This and the other view accessors below return live views of the map; changes made through
   * them skip the write-lock check and do not clear the sorted-key cache.
   */
  public Iterator<fStringEntry> getKeyIterator()
  {
    return this.myHash.keySet().iterator();
  }

  public Iterator<Object> getValueIterator() {
    return this.myHash.values().iterator();
  }

  public Collection<Object> values() {
    return this.myHash.values();
  }

  public Iterator<Map.Entry<fStringEntry, Object>> getEntrySet() {
    return this.myHash.entrySet().iterator();
  }

  public Set<Map.Entry<fStringEntry, Object>> entrySet() {
    return this.myHash.entrySet();
  }
  /**
   * Unlike the live views, copies the keys into a new Vector, so the enumeration is unaffected by
   * later changes to the map.
   */
  public Enumeration<fStringEntry> getKeys() {
    Vector s = new Vector();
    for (fStringEntry k : this.myHash.keySet())
      s.add(k);
    return s.elements();
  }

  public Set<fStringEntry> getKeySet() {
    return this.myHash.keySet();
  }

  public Enumeration<Object> getValues() {
    Vector s = new Vector();
    for (Object v : this.myHash.values())
      s.add(v);
    return s.elements();
  }

  /**
   * Snapshot of the keys converted with fStringEntry.toString.
   */
  public Enumeration<String> getKeysAsStrings() {
    Vector vec = new Vector();
    for (fStringEntry k : this.myHash.keySet()) {
      vec.add(k.toString());
    }
    return vec.elements();
  }

  /**
   * Returns the Class.toString form, such as "class java.lang.Long", or null when neither the map
   * nor the handler has a value.
   */
  public String getClass(String key) {
    Object retObj = getObjectFromHash(key);
    if (retObj == null)
      return null;
    return retObj.getClass().toString();
  }

  /**
   * String entries are unwrapped to Java Strings; every other value, arrays and dictionaries
   * included, is returned as stored.
   */
  public Object get(String key) {
    Object retVal = getObjectFromHash(key);
    if ((retVal instanceof fStringEntry))
      retVal = ((fStringEntry)retVal).getString();
    return retVal;
  }

  public Object get(byte[] key) {
    Object retVal = getObjectFromHash(key);
    if ((retVal instanceof fStringEntry))
      retVal = ((fStringEntry)retVal).getString();
    return retVal;
  }

  /**
   * Returns the stored object without unwrapping, so string values come back as fStringEntry.
   */
  public Object getNative(fStringEntry key) {
    return getObjectFromHash(key);
  }

  /**
   * String entries come back as their byte form; other values are returned unchanged.
   */
  public Object getRaw(String key) {
    Object retVal = getObjectFromHash(key);
    if (retVal instanceof fStringEntry) {
      retVal = ((fStringEntry)retVal).getBytes();
    }
    return retVal;
  }

  /**
   * The dictionary is stored by reference, so later changes to it show through this entry.
   */
  public void put(String key, fEventDictionary value) {
    putObjectInHash(key, value);
  }
  public void put(String key, Object value) {
    putObjectInHash(key, value);
  }

  public void put(byte[] key, Object value) {
    putObjectInHash(key, value);
  }
  public void put(String key, fEventDictionary[] dictionarys) {
    putObjectInHash(key, dictionarys);
  }

  /**
   * Any value that isn't a dictionary, null included, gives null.
   */
  public fEventDictionary getDictionary(String key) {
    fEventDictionary retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof fEventDictionary)) {
      retVal = null;
    } else {
      retVal = (fEventDictionary)retObj;
    }
    return retVal;
  }

  public fEventDictionary getDictionary(byte[] key) {
    fEventDictionary retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof fEventDictionary)) {
      retVal = null;
    } else {
      retVal = (fEventDictionary)retObj;
    }
    return retVal;
  }

  public fEventDictionary[] getDictionaryArray(String key) {
    fEventDictionary[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof fEventDictionary[])) {
      retVal = null;
    } else {
      retVal = (fEventDictionary[])retObj;
    }
    return retVal;
  }

  /**
   * Strings are stored wrapped in fStringEntry: get and getString return them as String, while
   * getNative returns the wrapper.
   */
  public void put(String key, String value) {
    putObjectInHash(key, new fStringEntry(value));
  }

  public void put(byte[] key, String value)
  {
    putObjectInHash(key, new fStringEntry(value));
  }

  public void put(byte[] key, byte[] value)
  {
    putObjectInHash(key, new fStringEntry(value));
  }

  /**
   * Arrays are stored by reference and written under c_Array, so later edits to the caller's array
   * change what is stored.
   */
  public void put(String key, String[] values) {
    putObjectInHash(key, values);
  }

  public void put(String key, short value) {
    putObjectInHash(key, Short.valueOf(value));
  }

  public void put(String key, short[] values) {
    putObjectInHash(key, values);
  }

  public void put(String key, byte value) {
    putObjectInHash(key, Byte.valueOf(value));
  }

  public void put(byte[] key, byte value) {
    putObjectInHash(key, Byte.valueOf(value));
  }

  public void put(String key, byte[] values) {
    putObjectInHash(key, values);
  }

  /**
   * Accepts a stored Byte, Short, Integer or Long and narrows it with byteValue, so a stored Long
   * 300 gives 44 (300 - 256). Floats, strings and missing keys give 0.
   */
  public byte getByte(String key) {
    byte retVal = 0;
    Object retObj = getObjectFromHash(key);
    if ((retObj == null) || (
      (!(retObj instanceof Long)) && (!(retObj instanceof Short)) && (!(retObj instanceof Byte)) && (!(retObj instanceof Integer))))
    {
      return retVal;
    }
    if ((retObj instanceof Byte))
      retVal = ((Byte)retObj).byteValue();
    else if ((retObj instanceof Long))
      retVal = ((Long)retObj).byteValue();
    else if ((retObj instanceof Short))
      retVal = ((Short)retObj).byteValue();
    else {
      retVal = ((Integer)retObj).byteValue();
    }
    return retVal;
  }

  /**
   * Like the other array getters, returns null for a missing key or any other stored type.
   */
  public byte[] getByteArray(String key) {
    byte[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof byte[])) {
      retVal = null;
    } else {
      retVal = (byte[])retObj;
    }
    return retVal;
  }

  /**
   * Same acceptance rules as getByte; an Integer 70000 narrows to 4464 (70000 - 65536).
   */
  public short getShort(String key) {
    short retVal = 0;
    Object retObj = getObjectFromHash(key);
    if ((retObj == null) || (
      (!(retObj instanceof Long)) && (!(retObj instanceof Short)) && (!(retObj instanceof Byte)) && (!(retObj instanceof Integer))))
    {
      return retVal;
    }
    if ((retObj instanceof Short)) {
      retVal = ((Short)retObj).shortValue();
    }
    else if ((retObj instanceof Byte)) {
      retVal = ((Byte)retObj).shortValue();
    }
    else if ((retObj instanceof Integer)) {
      retVal = ((Integer)retObj).shortValue();
    }
    else {
      retVal = ((Long)retObj).shortValue();
    }
    return retVal;
  }

  public short[] getShortArray(String key) {
    short[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof short[])) {
      retVal = null;
    } else {
      retVal = (short[])retObj;
    }
    return retVal;
  }

  /**
   * Stored as a Character. writeItem writes it as a one-character string, and readExternal takes
   * the first char back.
   */
  public void put(String key, char value) {
    putObjectInHash(key, Character.valueOf(value));
  }

  public void put(byte[] key, char value)
  {
    putObjectInHash(key, Character.valueOf(value));
  }

  public void put(String key, char[] values) {
    putObjectInHash(key, values);
  }

  /**
   * Only a stored Character counts; numbers are not converted, and anything else gives the zero
   * char.
   */
  public char getChar(String key) {
    char retVal = '\000';
    Object retObj = getObjectFromHash(key);
    if ((retObj instanceof Character)) {
      retVal = ((Character)retObj).charValue();
    }
    return retVal;
  }

  public char[] getCharArray(String key) {
    char[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof char[])) {
      retVal = null;
    } else {
      retVal = (char[])retObj;
    }
    return retVal;
  }

  public void put(String key, boolean value) {
    putObjectInHash(key, Boolean.valueOf(value));
  }

  public void put(byte[] key, boolean value)
  {
    putObjectInHash(key, Boolean.valueOf(value));
  }

  public void put(String key, boolean[] values) {
    putObjectInHash(key, values);
  }

  public void put(String key, int value) {
    putObjectInHash(key, Integer.valueOf(value));
  }

  public void put(byte[] key, int value)
  {
    putObjectInHash(key, Integer.valueOf(value));
  }

  public void put(String key, int[] values) {
    putObjectInHash(key, values);
  }

  /**
   * Long values are truncated by intValue: 5000000000 becomes 705032704 (5000000000 - 4294967296).
   * Float, Double and non-numeric values give 0.
   */
  public int getInt(String key) {
    int retVal = 0;
    Object retObj = getObjectFromHash(key);
    if ((retObj == null) || (
      (!(retObj instanceof Long)) && (!(retObj instanceof Short)) && (!(retObj instanceof Byte)) && (!(retObj instanceof Integer))))
    {
      return retVal;
    }
    if ((retObj instanceof Integer)) {
      retVal = ((Integer)retObj).intValue();
    }
    else if ((retObj instanceof Byte)) {
      retVal = ((Byte)retObj).intValue();
    }
    else if ((retObj instanceof Short)) {
      retVal = ((Short)retObj).intValue();
    }
    else {
      retVal = ((Long)retObj).intValue();
    }
    return retVal;
  }

  /**
   * Byte-key twin of getInt(String); here the missing-key handler is asked through
   * getObjectFromBytes.
   */
  public int getInt(byte[] key)
  {
    int retVal = 0;
    Object retObj = getObjectFromHash(key);
    if ((retObj == null) || (
      (!(retObj instanceof Long)) && (!(retObj instanceof Short)) && (!(retObj instanceof Byte)) && (!(retObj instanceof Integer))))
    {
      return retVal;
    }
    if ((retObj instanceof Integer)) {
      retVal = ((Integer)retObj).intValue();
    }
    else if ((retObj instanceof Byte)) {
      retVal = ((Byte)retObj).intValue();
    }
    else if ((retObj instanceof Short)) {
      retVal = ((Short)retObj).intValue();
    }
    else {
      retVal = ((Long)retObj).intValue();
    }
    return retVal;
  }

  public int[] getIntArray(String key) {
    int[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof int[])) {
      retVal = null;
    } else {
      retVal = (int[])retObj;
    }
    return retVal;
  }

  public void put(String key, long value) {
    putObjectInHash(key, Long.valueOf(value));
  }

  public void put(byte[] key, long value)
  {
    putObjectInHash(key, Long.valueOf(value));
  }

  public void put(String key, long[] values) {
    putObjectInHash(key, values);
  }

  public void put(String key, float value) {
    putObjectInHash(key, Float.valueOf(value));
  }

  public void put(byte[] key, float value)
  {
    putObjectInHash(key, Float.valueOf(value));
  }

  public void put(String key, float[] values) {
    putObjectInHash(key, values);
  }

  /**
   * Only Float and Double convert; integers are not widened, so a stored Integer 7 reads as 0.0. A
   * Double beyond float range becomes infinity.
   */
  public float getFloat(String key) {
    float retVal = 0.0F;
    Object retObj = getObjectFromHash(key);
    if (((retObj instanceof Float)) || ((retObj instanceof Double)))
    {
      if ((retObj instanceof Float))
        retVal = ((Float)retObj).floatValue();
      else
        retVal = ((Double)retObj).floatValue();
    }
    return retVal;
  }

  public float getFloat(byte[] key) {
    float retVal = 0.0F;
    Object retObj = getObjectFromHash(key);
    if (((retObj instanceof Float)) || ((retObj instanceof Double)))
    {
      if ((retObj instanceof Float))
        retVal = ((Float)retObj).floatValue();
      else
        retVal = ((Double)retObj).floatValue();
    }
    return retVal;
  }

  public float[] getFloatArray(String key) {
    float[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof float[])) {
      retVal = null;
    } else {
      retVal = (float[])retObj;
    }
    return retVal;
  }

  public void put(String key, double value) {
    putObjectInHash(key, Double.valueOf(value));
  }

  public void put(String key, double[] values) {
    putObjectInHash(key, values);
  }

  /**
   * Calls toString on whatever get returns, so numbers and arrays also yield text (a Long 42 gives
   * "42"); only a missing value gives null.
   */
  public String getString(String key) {
    Object value = get(key);
    return value == null ? null : value.toString();
  }

  /**
   * String entries return their stored bytes; any other value is converted from its toString text
   * through fStringByteConverter.
   */
  public byte[] getStringAsBytes(String key) {
    Object value = get(key);
    return value == null ? null : value instanceof fStringEntry ? ((fStringEntry)value).getBytes() : fStringByteConverter.convert(value.toString());
  }

  /**
   * Only a String[] qualifies; readArray produces one for array entries with string elements.
   */
  public String[] getStringArray(String key) {
    String[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (retObj == null)
      return retVal;
    if (!(retObj instanceof String[])) {
      retVal = null;
    } else {
      retVal = (String[])retObj;
    }
    return retVal;
  }

  /**
   * String entries are unwrapped and other non-null values use toString, matching
   * getString(String).
   */
  public String getString(byte[] bkey) {
    String retVal = null;
    Object retObj = getObjectFromHash(bkey);
    if ((retObj instanceof fStringEntry))
      retVal = ((fStringEntry)retObj).getString();
    else if (retObj != null) {
      retVal = retObj.toString();
    }
    return retVal;
  }

  /**
   * Widens a stored Byte, Short or Integer without loss; Float, Double and other values give 0.
   */
  public long getLong(String key) {
    long retVal = 0L;
    Object retObj = getObjectFromHash(key);
    if ((retObj == null) || (
      (!(retObj instanceof Long)) && (!(retObj instanceof Short)) && (!(retObj instanceof Byte)) && (!(retObj instanceof Integer))))
    {
      return retVal;
    }
    if ((retObj instanceof Long)) {
      retVal = ((Long)retObj).longValue();
    }
    else if ((retObj instanceof Short)) {
      retVal = ((Short)retObj).longValue();
    }
    else if ((retObj instanceof Integer)) {
      retVal = ((Integer)retObj).longValue();
    }
    else {
      retVal = ((Byte)retObj).longValue();
    }
    return retVal;
  }

  public long getLong(byte[] key)
  {
    long retVal = 0L;
    Object retObj = getObjectFromHash(key);
    if ((retObj == null) || (
      (!(retObj instanceof Long)) && (!(retObj instanceof Short)) && (!(retObj instanceof Byte)) && (!(retObj instanceof Integer))))
    {
      return retVal;
    }
    if ((retObj instanceof Long)) {
      retVal = ((Long)retObj).longValue();
    }
    else if ((retObj instanceof Short)) {
      retVal = ((Short)retObj).longValue();
    }
    else if ((retObj instanceof Integer)) {
      retVal = ((Integer)retObj).longValue();
    }
    else {
      retVal = ((Byte)retObj).longValue();
    }
    return retVal;
  }

  public long[] getLongArray(String key) {
    long[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof long[])) {
      retVal = null;
    } else {
      retVal = (long[])retObj;
    }
    return retVal;
  }

  /**
   * Anything other than a stored Boolean, including the string "true", gives false.
   */
  public boolean getBoolean(String key) {
    Object retVal = getObjectFromHash(key);
    if (!(retVal instanceof Boolean))
      return false;
    return ((Boolean)retVal).booleanValue();
  }

  public boolean getBoolean(byte[] key) {
    Object retVal = getObjectFromHash(key);
    if (!(retVal instanceof Boolean))
      return false;
    return ((Boolean)retVal).booleanValue();
  }

  public boolean[] getBooleanArray(String key) {
    boolean[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof boolean[])) {
      retVal = null;
    } else {
      retVal = (boolean[])retObj;
    }
    return retVal;
  }

  /**
   * A stored Float widens to double, so 0.1f reads as about 0.10000000149; integer types give 0.0.
   */
  public double getDouble(String key) {
    double retVal = 0.0D;
    Object retObj = getObjectFromHash(key);
    if (((retObj instanceof Float)) || ((retObj instanceof Double)))
    {
      if ((retObj instanceof Double))
        retVal = ((Double)retObj).doubleValue();
      else
        retVal = ((Float)retObj).doubleValue();
    }
    return retVal;
  }

  public double getDouble(byte[] key) {
    double retVal = 0.0D;
    Object retObj = getObjectFromHash(key);
    if (((retObj instanceof Float)) || ((retObj instanceof Double)))
    {
      if ((retObj instanceof Double))
        retVal = ((Double)retObj).doubleValue();
      else
        retVal = ((Float)retObj).doubleValue();
    }
    return retVal;
  }

  public double[] getDoubleArray(String key) {
    double[] retVal = null;
    Object retObj = getObjectFromHash(key);
    if (!(retObj instanceof double[])) {
      retVal = null;
    } else {
      retVal = (double[])retObj;
    }
    return retVal;
  }

  /**
   * Writes the prefix that the string constructor tests for, then key, delimiter, value and a
   * comma for each entry. An entry with a null value gets only its key and delimiter.
   */
  public String toString() {
    Iterator keys = getKeyIterator();
    StringBuilder sb = new StringBuilder("EventDictionaryFlag : ");
    while (keys.hasNext()) {
      fStringEntry keyObj = (fStringEntry)keys.next();
      sb.append(keyObj.toString()).append("<delimiter>");
      if (this.myHash.get(keyObj) != null) {
        sb.append(this.myHash.get(keyObj).toString()).append(",");
      }
    }
    return sb.toString();
  }

  /**
   * False after the string constructor rejects its input or deserialize finds no leading tag.
   */
  public boolean isValid()
  {
    return this.isValidDictionary;
  }

  public int getSize() {
    return this.myHash.size();
  }

  /**
   * Reads an int count, then for each entry a key byte array, a one-byte type code and a value in
   * the layout writeItem produces. Entries are added to whatever the map already holds, and nested
   * dictionaries recurse through a fresh instance. No write-lock check is made while entries are
   * added.
   */
  public void readExternal(fEventInputStream in)
    throws IOException, ClassNotFoundException
  {
    int num = in.readInt();
    for (int i = 0; i < num; i++)
    {
      byte[] nameBytes = in.readByteArray();
      // For an unknown type code the value stays null: the code is logged and the key is stored
      // with null, and no value bytes are consumed for it.
      Object o = null;
      byte valueType = in.readByte();
      switch (valueType)
      {
      case c_String:
        o = new fStringEntry(in.readByteArray());
        break;
      case c_Long:
        o = Long.valueOf(in.readLong());
        break;
      case c_Double:
        o = Double.valueOf(in.readDouble());
        break;
      case c_Boolean:
        o = Boolean.valueOf(in.readBoolean());
        break;
      case c_Byte:
        o = Byte.valueOf(in.readByte());
        break;
      case c_Integer:
        o = Integer.valueOf(in.readInt());
        break;
      case c_Float:
        o = Float.valueOf(in.readFloat());
        break;
      case c_Char:
        // Characters travel as one-character strings, so only the first char is taken.
        o = Character.valueOf(in.readString().charAt(0));
        break;
      case c_Short:
        o = Short.valueOf(in.readShort());
        break;
      case c_Dictionary:
        o = new fEventDictionary();
        ((fEventDictionary)o).readExternal(in);
        break;
      case c_Array:
        o = readArray(in);
        break;
      default:
        fLogger.log.report(fLogger.sFailure, "Unknown dictionary entry type while reading dictionary: " + valueType);
      }

      try
      {
        // An exception from building the key or storing it is printed and that entry is dropped;
        // reading continues with the next one.
        this.myHash.put(new fStringEntry(nameBytes), o);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      this.mySortedKeys = null;
    }

    // Once all entries are read, a dictionary carrying the compression flag is replaced by the
    // contents decoded from its body, which is the full dictionary that compress serialised.
    if ((containsKey("is_compressed")) && (getBoolean("is_compressed"))) {
      ByteArrayInputStream bis = null;
      GZIPInputStream zis = null;
      fEventInputStream din = null;
      try
      {
        // A missing body makes getByteArray return null and the stream constructor fail; that,
        // like any other failure here, is logged and rethrown as IOException.
        bis = new ByteArrayInputStream(getByteArray("compressed_body"));
        zis = new GZIPInputStream(bis);
        din = new fEventInputStream(zis);

        fEventDictionary myNewDic = new fEventDictionary();
        myNewDic.readExternal(din);

        // Clearing and then calling putAll swaps the wrapper entries for the decoded ones; the
        // removes that follow also drop the flag and body if the decoded content carried them.
        this.myHash.clear();
        this.myHash.putAll(myNewDic.myHash);

        remove("is_compressed");
        remove("compressed_body");
        // Close errors are ignored because the decoded entries are already in memory.
        try {
          zis.close();
          din.close();
        } catch (Throwable e) {
        }
      }
      catch (Throwable t) {
        fLogger.log.report(fLogger.sFailure, "Error while decompressing dictionary");
        fLogger.log.report(fLogger.sFailure, t);
        throw new IOException("Error while decompressing dictionary", t);
      }
    }
  }

  /**
   * Writes the key bytes, a type code and the value, and the code chosen must match what
   * readExternal expects. Both String and fStringEntry are written as c_String byte arrays. null
   * is written as c_String with a null byte array, and any other object falls through to c_Array.
   */
  private void writeItem(fEventOutputStream out, fStringEntry key, Object val) throws IOException {
    out.writeByteArray(key.getBytes());
    if ((val instanceof fEventDictionary))
    {
      // Pushes this dictionary's sort flag onto the child before writing it, which changes the
      // child's own setting.
      out.writeByte(c_Dictionary);
      ((fEventDictionary)val).setSortOnWrite(getSortOnWrite());
      ((fEventDictionary)val).writeExternal(out);
    }
    else if ((val instanceof fStringEntry))
    {
      out.writeByte(c_String);
      out.writeByteArray(((fStringEntry)val).getBytes());
    }
    else if ((val instanceof String))
    {
      out.writeByte(c_String);
      out.writeByteArray(fStringByteConverter.convert((String)val));
    }
    else if ((val instanceof Long))
    {
      out.writeByte(c_Long);
      out.writeLong(((Long)val).longValue());
    }
    else if ((val instanceof Double))
    {
      out.writeByte(c_Double);
      out.writeDouble(((Double)val).doubleValue());
    }
    else if ((val instanceof Boolean))
    {
      out.writeByte(c_Boolean);
      out.writeBoolean(((Boolean)val).booleanValue());
    }
    else if ((val instanceof Byte))
    {
      out.writeByte(c_Byte);
      out.writeByte(((Byte)val).byteValue());
    }
    else if ((val instanceof Integer))
    {
      out.writeByte(c_Integer);
      out.writeInt(((Integer)val).intValue());
    }
    else if ((val instanceof Float))
    {
      out.writeByte(c_Float);
      out.writeFloat(((Float)val).floatValue());
    }
    else if ((val instanceof Character))
    {
      out.writeByte(c_Char);
      // The Character is written as a one-character string; readExternal reads it back with
      // charAt(0).
      out.writeString(val.toString());
    }
    else if ((val instanceof Short))
    {
      out.writeByte(c_Short);
      out.writeShort(((Short)val).shortValue());
    }
    else if (val == null)
    {
      out.writeByte(c_String);
      out.writeByteArray(null);
    }
    else
    {
      // writeArray writes nothing for types it doesn't handle, so only the array types listed
      // there round-trip.
      out.writeByte(c_Array);
      writeArray(out, val);
    }
  }

  /**
   * If the stream asks for compression and this isn't already a compressed wrapper, the whole
   * dictionary is compressed and a two-entry wrapper is written in its place. Checking for the
   * flag keeps the wrapper from being compressed again. Otherwise the method writes the count and
   * then the entries, either sorted or in insertion order.
   */
  public void writeExternal(fEventOutputStream out) throws IOException
  {
    if ((out.isBufferCompressionEnabled()) && (!containsKey("is_compressed"))) {
      byte[] compressedByteArray = compress(this);
      fEventDictionary d = new fEventDictionary();
      d.put("compressed_body", compressedByteArray);
      d.put("is_compressed", true);
      d.writeExternal(out);
    } else {
      out.writeInt(this.myHash.size());
      // Sorted output builds a SortedVector of key/value pairs once and reuses it until a mutator
      // clears mySortedKeys. The cache holds values too, so it must be cleared whenever a value
      // changes, not only when a key does.
      if (this.mySortOnWrite) {
        LinkedHashMap Lmap = this.myHash;
        Iterator entries = Lmap.entrySet().iterator();
        // Both blocks lock on this dictionary so two writers don't build and walk the cache at the
        // same time.
        synchronized (this) {
          if (this.mySortedKeys == null) {
            this.mySortedKeys = new SortedVector();
            while (entries.hasNext()) {
              try {
                Map.Entry entry = (Map.Entry)entries.next();
                this.mySortedKeys.add(new SortedString((fStringEntry)entry.getKey(), entry.getValue()));
              }
              catch (Exception ignored)
              {
              }
            }
          }
        }
        synchronized (this) {
          // The iterator yields pairs in SortedString order, which follows fStringEntry.compare on
          // the keys.
          Iterator it = new SortedVectorIterator(this.mySortedKeys);
          while (it.hasNext()) {
            SortedString ss = (SortedString)it.next();
            writeItem(out, ss.getKey(), ss.getVal());
          }
        }
      } else {
        // Unsorted output follows insertion order; a key that is removed and put again moves to
        // the end.
        for (Map.Entry entry : this.myHash.entrySet())
          writeItem(out, (fStringEntry)entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Serialises the dictionary through a GZIP stream into memory and returns the compressed bytes.
   * finish must run before toByteArray so the GZIP trailer is included. On any failure it logs and
   * returns null.
   */
  private static byte[] compress(fEventDictionary dic)
  {
    byte[] retArray = null;
    ByteArrayOutputStream bos = null;
    GZIPOutputStream zos = null;
    try
    {
      bos = new ByteArrayOutputStream();
      zos = new GZIPOutputStream(bos);
      fEventOutputStream dos = new fEventOutputStream(zos);

      dic.writeExternal(dos);
      dos.flush();

      zos.finish();
      retArray = bos.toByteArray();
      fLogger.log.report(fLogger.sInformative, "Compressed dictionary to " + retArray.length + " bytes");
      try
      {
        dos.close();
        zos.close();
      } catch (Throwable e) {
      }
    } catch (Throwable t) {
      fLogger.log.report(fLogger.sFailure, "Error while compressing dictionary");
      fLogger.log.report(fLogger.sFailure, t);
    }
    return retArray;
  }

  /**
   * Does not clear the sorted cache itself; the public remove does that after calling it.
   */
  private void removeObjectFromHash(String key) {
    isWriteLocked();
    this.myHash.remove(new fStringEntry(key));
  }

  /**
   * Empties the map and the sorted cache but keeps the missing-key handler, the sort flag and the
   * lock.
   */
  public void clear() {
    isWriteLocked();
    this.myHash.clear();
    this.mySortedKeys = null;
  }

  /**
   * Looks up a key built from the string. When the map has no non-null value, the missing-key
   * handler, if set, supplies the result.
   */
  private Object getObjectFromHash(String key) {
    Object obj = this.myHash.get(new fStringEntry(key));
    if (obj != null) {
      return obj;
    }
    if (this.myMissingHandler != null) {
      return this.myMissingHandler.getObjectFromString(key);
    }
    return null;
  }

  /**
   * Byte-key form; the handler is asked with the raw key bytes.
   */
  private Object getObjectFromHash(byte[] key) {
    Object obj = this.myHash.get(new fStringEntry(key));
    if (obj != null) {
      return obj;
    }
    if (this.myMissingHandler != null) {
      return this.myMissingHandler.getObjectFromBytes(key);
    }
    return null;
  }

  /**
   * Used by getNative and compareTo; the handler is asked with the key's bytes.
   */
  private Object getObjectFromHash(fStringEntry key)
  {
    Object obj = this.myHash.get(key);
    if (obj != null) {
      return obj;
    }
    if (this.myMissingHandler != null) {
      return this.myMissingHandler.getObjectFromBytes(key.getBytes());
    }
    return null;
  }

  /**
   * Checks the lock, stores the value and clears the sorted cache. An exception from building the
   * key or storing is swallowed, and then the cache is not cleared.
   */
  private void putObjectInHash(String key, Object obj) {
    isWriteLocked();
    try {
      this.myHash.put(new fStringEntry(key), obj);
      this.mySortedKeys = null; } catch (Exception ignored) {
    }
  }

  private void putObjectInHash(byte[] key, Object obj) {
    isWriteLocked();
    try {
      this.myHash.put(new fStringEntry(key), obj);
      this.mySortedKeys = null; } catch (Exception ignored) {
    }
  }

  /**
   * Throws only when the global fRuntime.sThrowErrorOnReadOnly flag is set; otherwise it just
   * logs, and the caller goes on to modify the map.
   */
  private void isWriteLocked() {
    if (this.isWriteLocked) {
      fLogger.log.report(fLogger.sLog, "Error: Dictionary is currently write locked");
      if (fRuntime.sThrowErrorOnReadOnly)
        throw new Error("Dictionary is currently write locked");
    }
  }

  /**
   * Reads an int length, rejecting negatives with IOException, then an element type code and that
   * many elements. An unknown element code returns null after reading only the length and the
   * code.
   */
  private Object readArray(fEventInputStream in) throws IOException, ClassNotFoundException
  {
    Object o = null;

    int num = in.readInt();
    if (num < 0) {
      throw new IOException("Invalid array length while reading dictionary: " + num);
    }
    byte elementType = in.readByte();
    int i;
    switch (elementType)
    {
    case c_String:
      String[] strArray = new String[num];
      for (i = 0; i < num; i++)
        strArray[i] = in.readString();
      o = strArray;
      break;
    case c_Long:
      long[] longArray = new long[num];
      for (i = 0; i < num; i++)
        longArray[i] = in.readLong();
      o = longArray;
      break;
    case c_Double:
      double[] doubleArray = new double[num];
      for (i = 0; i < num; i++)
        doubleArray[i] = in.readDouble();
      o = doubleArray;
      break;
    case c_Boolean:
      boolean[] booleanArray = new boolean[num];
      for (i = 0; i < num; i++)
        booleanArray[i] = in.readBoolean();
      o = booleanArray;
      break;
    case c_Integer:
      int[] intArray = new int[num];
      for (i = 0; i < num; i++)
        intArray[i] = in.readInt();
      o = intArray;
      break;
    case c_Float:
      float[] floatArray = new float[num];
      for (i = 0; i < num; i++)
        floatArray[i] = in.readFloat();
      o = floatArray;
      break;
    case c_Char:
      char[] charArray = new char[num];
      // Char and byte elements are read with one read() call each and cast, mirroring the write
      // calls in writeArray.
      for (i = 0; i < num; i++)
        charArray[i] = (char)in.read();
      o = charArray;
      break;
    case c_Byte:
      byte[] byteArray = new byte[num];
      for (i = 0; i < num; i++)
        byteArray[i] = (byte)in.read();
      o = byteArray;
      break;
    case c_Short:
      short[] shortArray = new short[num];
      for (i = 0; i < num; i++)
        shortArray[i] = in.readShort();
      o = shortArray;
      break;
    case c_Dictionary:
      fEventDictionary[] dicArray = new fEventDictionary[num];
      // Each element is a full nested dictionary in the readExternal layout, read into its own
      // fresh instance.
      for (i = 0; i < num; i++) {
        fEventDictionary temp = new fEventDictionary();
        temp.readExternal(in);
        dicArray[i] = temp;
      }
      o = dicArray;
      break;
    }

    return o;
  }

  /**
   * Writes the length, the element type code and then the elements, the order readArray expects.
   * Boxed arrays and fStringEntry arrays match none of these branches and write nothing.
   */
  private void writeArray(fEventOutputStream out, Object o) throws IOException
  {
    if ((o instanceof byte[]))
    {
      byte[] byteArray = (byte[])o;
      out.writeInt(byteArray.length);
      out.writeByte(c_Byte);
      out.write(byteArray);
    }
    else if ((o instanceof char[]))
    {
      char[] charArray = (char[])o;
      out.writeInt(charArray.length);
      out.writeByte(c_Char);
      for (char aCharArray : charArray)
        out.write(aCharArray);
    }
    else if ((o instanceof boolean[]))
    {
      boolean[] booleanArray = (boolean[])o;
      out.writeInt(booleanArray.length);
      out.writeByte(c_Boolean);
      for (boolean aBooleanArray : booleanArray)
        out.writeBoolean(aBooleanArray);
    }
    else if ((o instanceof short[]))
    {
      short[] shortArray = (short[])o;
      out.writeInt(shortArray.length);
      out.writeByte(c_Short);
      for (short aShortArray : shortArray)
        out.writeShort(aShortArray);
    }
    else if ((o instanceof int[]))
    {
      int[] intArray = (int[])o;
      out.writeInt(intArray.length);
      out.writeByte(c_Integer);
      for (int anIntArray : intArray)
        out.writeInt(anIntArray);
    }
    else if ((o instanceof long[]))
    {
      long[] longArray = (long[])o;
      out.writeInt(longArray.length);
      out.writeByte(c_Long);
      for (long aLongArray : longArray)
        out.writeLong(aLongArray);
    }
    else if ((o instanceof float[]))
    {
      float[] floatArray = (float[])o;
      out.writeInt(floatArray.length);
      out.writeByte(c_Float);
      for (float aFloatArray : floatArray)
        out.writeFloat(aFloatArray);
    }
    else if ((o instanceof double[]))
    {
      double[] doubleArray = (double[])o;
      out.writeInt(doubleArray.length);
      out.writeByte(c_Double);
      for (double aDoubleArray : doubleArray)
        out.writeDouble(aDoubleArray);
    }
    else if ((o instanceof String[]))
    {
      String[] stringArray = (String[])o;
      out.writeInt(stringArray.length);
      out.writeByte(c_String);
      for (String aStringArray : stringArray)
        out.writeString(aStringArray);
    }
    else if ((o instanceof fEventDictionary[]))
    {
      fEventDictionary[] dictionaryArray = (fEventDictionary[])o;
      out.writeInt(dictionaryArray.length);
      out.writeByte(c_Dictionary);
      for (fEventDictionary aDictionaryArray : dictionaryArray) {
        // As in writeItem, this dictionary's sort flag overrides each element's own setting.
        aDictionaryArray.setSortOnWrite(getSortOnWrite());
        aDictionaryArray.writeExternal(out);
      }
    }
  }

  /**
   * Returns the code writeItem would write for a value: null maps to c_String and any unlisted
   * object to c_Array.
   */
  public byte getType(Object o) {
    if ((o instanceof fStringEntry))
      return c_String;
    if ((o instanceof String))
      return c_String;
    if ((o instanceof Long))
      return c_Long;
    if ((o instanceof Double))
      return c_Double;
    if ((o instanceof Boolean))
      return c_Boolean;
    if ((o instanceof Byte))
      return c_Byte;
    if ((o instanceof Integer))
      return c_Integer;
    if ((o instanceof Float))
      return c_Float;
    if ((o instanceof Character))
      return c_Char;
    if ((o instanceof Short))
      return c_Short;
    if ((o instanceof fEventDictionary)) {
      return c_Dictionary;
    }
    if (o == null) {
      return c_String;
    }
    return c_Array;
  }

  /**
   * Accepts the scalar types, dictionaries, null, and arrays of boxed types, fStringEntry, String
   * or dictionaries. Primitive arrays such as int[] are not in the list and give false.
   */
  public boolean validateDictionaryValue(Object val)
  {
    boolean retVal = false;
    if ((val instanceof fStringEntry)) {
      retVal = true;
    }
    else if ((val instanceof String)) {
      retVal = true;
    }
    else if ((val instanceof Long)) {
      retVal = true;
    }
    else if ((val instanceof Double)) {
      retVal = true;
    }
    else if ((val instanceof Boolean)) {
      retVal = true;
    }
    else if ((val instanceof Byte)) {
      retVal = true;
    }
    else if ((val instanceof Integer)) {
      retVal = true;
    }
    else if ((val instanceof Float)) {
      retVal = true;
    }
    else if ((val instanceof Character)) {
      retVal = true;
    }
    else if ((val instanceof Short)) {
      retVal = true;
    }
    else if ((val instanceof fEventDictionary)) {
      retVal = true;
    }
    else if ((val instanceof fStringEntry[])) {
      retVal = true;
    }
    else if ((val instanceof String[])) {
      retVal = true;
    }
    else if ((val instanceof Long[])) {
      retVal = true;
    }
    else if ((val instanceof Double[])) {
      retVal = true;
    }
    else if ((val instanceof Boolean[])) {
      retVal = true;
    }
    else if ((val instanceof Byte[])) {
      retVal = true;
    }
    else if ((val instanceof Integer[])) {
      retVal = true;
    }
    else if ((val instanceof Float[])) {
      retVal = true;
    }
    else if ((val instanceof Character[])) {
      retVal = true;
    }
    else if ((val instanceof Short[])) {
      retVal = true;
    }
    else if ((val instanceof fEventDictionary[])) {
      retVal = true;
    }
    else if (val == null) {
      retVal = true;
    }
    return retVal;
  }

  /**
   * Splits on newlines, and the first line must equal the tag, compared case-insensitively.
   * Otherwise the whole input is stored under TAG and the dictionary is marked invalid. Each later
   * line is parsed as key, delimiter and value.
   */
  private void deserialize(String encodedDic)
  {
    StringTokenizer tokens = new StringTokenizer(encodedDic, "\n");
    String tag = tokens.nextToken();
    if (!tag.equalsIgnoreCase("dbEventFilterTag")) {
      put("TAG", encodedDic);
      this.isValidDictionary = false;
      return;
    }
    while (tokens.hasMoreElements())
    {
      String pair = tokens.nextToken();
      extractKeyPair(pair);
    }
  }

  /**
   * Lines without the delimiter are ignored. The value keeps everything after the first delimiter
   * and is stored as a string, so "a<delimiter>b<delimiter>c" stores key "a" with value
   * "b<delimiter>c".
   */
  private void extractKeyPair(String str)
  {
    int pos = str.indexOf("<delimiter>");
    if (pos != -1) {
      String key = str.substring(0, pos);
      String val = str.substring(pos + "<delimiter>".length());
      put(key, val);
    }
  }

  /**
   * Checks only the target's keys against this dictionary, so keys present only here don't affect
   * the result. Values match when equal, or when both are arrays of the same primitive or String
   * type with equal contents. Dictionary arrays match when they have the same length and each pair
   * compares true in order. Any other mismatch returns false.
   */
  public boolean compareTo(fEventDictionary targetDic)
  {
    boolean isValid = true;
    for (Map.Entry k : targetDic.entrySet()) {
      // getNative consults the missing-key handler, so a handler-supplied value can satisfy a
      // target key.
      Object thisObj = getNative((fStringEntry)k.getKey());
      Object targetObj = k.getValue();
      if (((thisObj == null) && (targetObj != null)) || ((thisObj != null) && (targetObj == null)))
      {
        return false;
      }if ((thisObj != null) && (!thisObj.equals(targetObj)))
      {
        if (((thisObj instanceof byte[])) && ((targetObj instanceof byte[])))
        {
          isValid = Arrays.equals((byte[])thisObj, (byte[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof char[])) && ((targetObj instanceof char[])))
        {
          isValid = Arrays.equals((char[])thisObj, (char[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof boolean[])) && ((targetObj instanceof boolean[])))
        {
          isValid = Arrays.equals((boolean[])thisObj, (boolean[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof short[])) && ((targetObj instanceof short[])))
        {
          isValid = Arrays.equals((short[])thisObj, (short[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof int[])) && ((targetObj instanceof int[])))
        {
          isValid = Arrays.equals((int[])thisObj, (int[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof long[])) && ((targetObj instanceof long[])))
        {
          isValid = Arrays.equals((long[])thisObj, (long[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof float[])) && ((targetObj instanceof float[])))
        {
          isValid = Arrays.equals((float[])thisObj, (float[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof double[])) && ((targetObj instanceof double[])))
        {
          isValid = Arrays.equals((double[])thisObj, (double[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof String[])) && ((targetObj instanceof String[])))
        {
          isValid = Arrays.equals((String[])thisObj, (String[])targetObj);
          if (!isValid)
            return false;
        }
        else if (((thisObj instanceof fEventDictionary[])) && ((targetObj instanceof fEventDictionary[])))
        {
          if (((fEventDictionary[])thisObj).length != ((fEventDictionary[])targetObj).length) {
            return false;
          }
          fEventDictionary[] thisArray = (fEventDictionary[])thisObj;
          fEventDictionary[] targetArray = (fEventDictionary[])targetObj;
          for (int i = 0; i < thisArray.length; i++) {
            isValid = thisArray[i].compareTo(targetArray[i]);
            if (!isValid)
              return false;
          }
        }
        else {
          return false;
        }
      }
    }
    return isValid;
  }

  /**
   * Pairs a key with its value for the sorted cache. Ordering and equality use only
   * fStringEntry.compare on the key, and hashCode agrees by hashing the key.
   */
  private static class SortedString implements SortedObject {
    private final fStringEntry key;
    private final Object obj;

    public SortedString(fStringEntry key, Object obj) {
      this.key = key;
      this.obj = obj;
    }
    public fStringEntry getKey() {
      return this.key;
    }
    public Object getVal() {
      return this.obj;
    }
    /**
     * The numeric forms required by SortedObject are not meaningful for string keys and always
     * answer false.
     */
    public boolean equals(long l) {
      return false;
    }
    public boolean lessThan(long l) {
      return false;
    }
    /**
     * Compares against another pair's key, or otherwise hands the object straight to
     * fStringEntry.compare.
     */
    public boolean lessThan(Object obj) {
      if ((obj instanceof SortedString))
        return this.key.compare(((SortedString)obj).key) < 0;
      return this.key.compare(obj) < 0;
    }
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }

      if ((obj instanceof SortedString))
        return this.key.compare(((SortedString)obj).key) == 0;
      return this.key.compare(obj) == 0;
    }
    public int hashCode() {
      return this.key.hashCode();
    }
  }
}
