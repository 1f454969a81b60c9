/*
 * Adapts a protobuf message to the fEventDictionary key/value interface, so callers read and write
 * fields by name instead of through descriptors. The message is either parsed from bytes against a
 * Descriptor or a Message.Builder, or supplied already built. Names are resolved through the
 * descriptor held in type. Reads turn protobuf values (ByteString, EnumValueDescriptor, nested
 * messages) into byte arrays, names, Java arrays and nested fProtobufDictionary instances. Every
 * string-keyed put and remove rebuilds the wrapped message and replaces msg, so the wrapper is
 * mutable although protobuf messages are not. A static flag shared by all instances makes
 * toNativeDictionary narrow doubles to floats.
 */
package com.zalvavio.foundation.base;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This object wraps Protobuf DynamicMessages to provide a consistent access
 * pattern for extracting data
 * 
 */
public class fProtobufDictionary extends fEventDictionary
{

    /**
     * True when a descriptor or builder was supplied and the payload parsed into msg. False means
     * msg is not usable.
     */
    private final boolean isValidDictionary;
    /**
     * Class's descriptor used to look up field information
     */
    private final Descriptor type;
    /**
     * Wrapped message
     */
    private Message msg;

    /**
     * Constructor with descriptor and a byte array
     * 
     * @param t
     *            Protobuf message descriptor
     * @param data
     *            byte array
     */
    public fProtobufDictionary(final Descriptor t, final byte[] data)
    {
        // A null descriptor leaves both type and msg null and marks the dictionary invalid. The
        // accessors below dereference type and msg, so callers check isValid before using them.
        if (t != null)
        {
            this.type = t;

            try
            {
                // Parsing against the descriptor yields a DynamicMessage, whose values are read
                // back generically through FieldDescriptor lookups rather than generated getters.
                msg = DynamicMessage.parseFrom(type, data);
            }
            catch (InvalidProtocolBufferException e)
            {
                // an unparsable payload leaves msg unset
            }
            // Set after the try, so a parse failure makes the dictionary invalid.
            isValidDictionary = (msg != null);
        }
        else
        {
            // Both final fields must be assigned on every constructor path, so the invalid branch
            // assigns them explicitly.
            isValidDictionary = false;
            this.type = null;
        }
    }

    /**
     * Wraps an already built message and takes the descriptor from the message itself, so lookups
     * match its concrete type and the dictionary counts as valid. get, getDictionary and
     * getDictionaryArray use this constructor to wrap nested message values.
     */
    public fProtobufDictionary(Message msg)
    {
        this.type = msg.getDescriptorForType();
        this.msg = msg;
        isValidDictionary = true;
    }

    /**
     * Constructor with a message builder and a byte array
     * 
     * @param dmb
     *            builder for a known message type
     * @param data
     *            byte array
     */
    public fProtobufDictionary(final Message.Builder dmb, final byte[] data)
    {

        if (dmb != null)
        {
            // The caller's builder is cloned so that merging the payload leaves it untouched,
            // which lets one prototype builder serve many payloads.
            final Message.Builder workingbuilder = dmb.clone();
            type = workingbuilder.getDescriptorForType();

            try
            {

                // mergeFrom layers the parsed fields over whatever the clone already held, then
                // build produces the immutable message. Any unchecked exception from build
                // propagates to the caller, because only InvalidProtocolBufferException is caught.
                msg = workingbuilder.mergeFrom(data).build();
            }
            catch (InvalidProtocolBufferException e)
            {
                // an unparsable payload leaves msg unset
            }
            // As in the descriptor constructor, a parse failure leaves msg null and the dictionary
            // invalid.
            isValidDictionary = (msg != null);
        }
        else
        {
            isValidDictionary = false;
            type = null;
        }

    }

    /**
     * Reports the process-wide flag that toNativeDictionary consults before storing each Double
     * value.
     */
    public static boolean isLimitTo32BitFlag()
    {
        return myLimitTo32BitFlag;
    }

    /**
     * Changes the flag for every instance at once and affects all later conversions, not only
     * those of one dictionary.
     */
    public static void setLimitTo32BitFlag(boolean limitTo32BitFlag)
    {
        myLimitTo32BitFlag = limitTo32BitFlag;
    }

    /**
     * Defaults to false, so doubles keep full precision unless a caller opts in.
     */
    private static boolean myLimitTo32BitFlag = false;

    /**
     * Copies the set fields into a plain fEventDictionary keyed by field name. getAllFields lists
     * only present fields, so unset fields are absent from the result, and a repeated field
     * arrives as a List that is stored whole. A singular DynamicMessage value is flattened one
     * level: its own set fields are written into the same result under their own names, not under
     * the parent field's name. As a result, nested names share the key space with top-level names.
     */
    public fEventDictionary toNativeDictionary()
    {
        fEventDictionary oReturner = new fEventDictionary();
        Map<FieldDescriptor, Object> all = msg.getAllFields();

        Set<FieldDescriptor> keys = all.keySet();
        for (FieldDescriptor fieldDescriptor : keys)
        {
            Object tmp = all.get(fieldDescriptor);

            // A null value is logged at informative level and skipped rather than stored.
            if (tmp == null)
            {
                // The level check comes first so that the message string is only concatenated when
                // it will actually be logged.
                if (fLogger.canLog(fLogger.sInformative))
                {
                    fLogger.log.report(fLogger.sInformative,
                            "Ignoring NULL value for field " + fieldDescriptor.getName());
                }
                continue;
            }
            if (tmp instanceof DynamicMessage)
            {
                // Only DynamicMessage values are flattened, as produced by the descriptor
                // constructor. A nested message of a generated class fails this test and falls to
                // the else branch, where it is stored whole.
                Set<FieldDescriptor> complexKeys = ((DynamicMessage) tmp).getAllFields().keySet();
                for (FieldDescriptor fieldDescriptor2 : complexKeys)
                {
                    Object complexTmp = ((DynamicMessage) tmp).getAllFields().get(fieldDescriptor2);

                    if (complexTmp == null)
                    {
                        if (fLogger.canLog(fLogger.sInformative))
                        {
                            fLogger.log.report(fLogger.sInformative,
                                    "Ignoring NULL value for field " + fieldDescriptor2.getName());
                        }
                        continue;
                    }

                    // With the flag set, a double is narrowed to float. For example, 0.1 is stored
                    // as 0.1f, which reads back as the double 0.10000000149011612.
                    if ((myLimitTo32BitFlag) && (complexTmp instanceof Double))
                    {

                        float floatVersion = ((Double) complexTmp).floatValue();

                        oReturner.put(fieldDescriptor2.getName(), floatVersion);
                    }
                    else
                    {
                        // Apart from the narrowing above, values are stored in the form protobuf
                        // gives them: enums as EnumValueDescriptor, bytes as ByteString, and
                        // repeated fields as List.
                        oReturner.put(fieldDescriptor2.getName(), complexTmp);
                    }
                }
            }
            else
            {
                if ((myLimitTo32BitFlag) && (tmp instanceof Double))
                {

                    float floatVersion = ((Double) tmp).floatValue();

                    oReturner.put(fieldDescriptor.getName(), floatVersion);
                }
                else
                {
                    // Top-level values follow the same rule: unconverted except for the optional
                    // Double-to-float narrowing.
                    oReturner.put(fieldDescriptor.getName(), tmp);
                }
            }
        }
        return oReturner;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.foundation.base.fEventDictionary#containsKey(java.lang.String)
     */
    @Override
    public boolean containsKey(final String fieldName)
    {
        // An unknown name gives false. A known key must name a singular field, because protobuf
        // rejects hasField on repeated fields.
        final FieldDescriptor fd = type.findFieldByName(fieldName);
        return fd != null && msg.hasField(fd);
    }

    /**
     * Byte-array keys are not resolved against the descriptor; the lookup goes to the superclass.
     */
    @Override
    public Object get(final byte key[])
    {
        return super.get(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#get(java.lang.String)
     */
    @Override
    public Object get(final String key)
    {

        final FieldDescriptor fd = type.findFieldByName(key);
        // When no field has this name, the result is the nested message type Descriptor of that
        // name, or null if there is none. Callers can therefore receive a Descriptor instead of a
        // field value.
        if (fd == null)
        {
            return type.findNestedTypeByName(key);
        }

        Object oField;
        if (fd != null)
        {
            // A repeated field becomes an array whose element type is chosen from the runtime
            // class of element 0. Enums become String names, Long becomes long[], DynamicMessage
            // elements become wrapped dictionaries, and anything else gets an array of that boxed
            // class.
            if (fd.isRepeated() == true)
            {
                final int fo = msg.getRepeatedFieldCount(fd);
                Object objArray = null;
                // When fo is 0, objArray stays null, so an empty repeated field reads as null
                // rather than as an empty array.
                if (fo > 0)
                {
                    // This local type shadows the descriptor field inside the block; it holds the
                    // Java class of the first element.
                    final Class<?> type = msg.getRepeatedField(fd, 0).getClass();
                    if (type.equals(EnumValueDescriptor.class))
                    {
                        objArray = new String[fo];
                        for (int x = 0; x < fo; x++)
                        {
                            // Each element is located in the enum's value list, and the matching
                            // EnumValueDescriptor's name becomes the array entry.
                            final List<EnumValueDescriptor> enumList = fd.getEnumType().getValues();

                            Array.set(
                                objArray,
                                x,
                                enumList.get(enumList.indexOf(msg.getRepeatedField(fd, x)))
                                        .getName());
                        }
                    }
                    else
                    {
                        if (type.equals(Long.class))
                        {
                            // Long elements go into a primitive long[]. Array.set unboxes each
                            // Long when the copy loop below fills it.
                            objArray = new long[fo];
                        }
                        else if (type.equals(DynamicMessage.class))
                        {
                            // Message elements are wrapped one by one and returned immediately,
                            // skipping the generic copy loop.
                            fProtobufDictionary[] fpd = new fProtobufDictionary[fo];

                            for (int x = 0; x < fo; x++)
                            {
                                Array.set(fpd, x, new fProtobufDictionary(
                                        (DynamicMessage) msg.getRepeatedField(fd, x)));
                            }
                            return fpd;
                        }
                        else
                        {
                            // Other element classes keep their boxed type. For example, a repeated
                            // int32 yields Integer[], a repeated string yields String[], and bytes
                            // elements stay ByteString.
                            objArray = Array.newInstance(type, fo);
                        }
                        for (int x = 0; x < fo; x++)
                        {

                            Array.set(objArray, x, msg.getRepeatedField(fd, x));
                        }
                    }
                }
                return objArray;
            }

            // For a singular field, getField returns the field's default when it is unset, so an
            // absent field reads as 0, an empty string or the default enum value rather than null.
            oField = msg.getField(fd);

            // Types without a plain Java counterpart are converted: bytes to byte[], an enum to
            // its value name, a message to a wrapping dictionary. Every other type is returned as
            // its boxed value.
            switch (type.findFieldByName(key).getType())
            {
                case BYTES:
                    return ((ByteString) oField).toByteArray();
                case ENUM:
                    final List<EnumValueDescriptor> enumList = fd.getEnumType().getValues();

                    return enumList.get(enumList.indexOf(oField)).getName();
                case MESSAGE:
                    return new fProtobufDictionary((Message) oField);
                default:
                    return oField;
            }
        }
        return null;
    }

    @Override
    public boolean getBoolean(final byte key[])
    {
        return super.getBoolean(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getBoolean(java.lang.String)
     */
    @Override
    public boolean getBoolean(final String key)
    {
        // The typed getters share one pattern: look up the field by name, check its Java type,
        // cast the getField value, and return a zero-like default (false, 0, '\0' or null) on a
        // type mismatch. The name must match a declared field, because fd is dereferenced without
        // a check.
        final FieldDescriptor fd = type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.BOOLEAN))
        {
            // An unset boolean field reads as its default, false.
            return (Boolean) msg.getField(fd);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getBooleanArray(java.lang.String)
     */
    @Override
    public boolean[] getBooleanArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.BOOLEAN))
        {
            // The field must be repeated, since both the count and the element reads are
            // repeated-field calls. A zero count gives an empty array.
            final int fo = msg.getRepeatedFieldCount(fd);

            final boolean bArr[] = new boolean[fo];
            for (int x = 0; x < fo; x++)
            {
                bArr[x] = (Boolean) msg.getRepeatedField(fd, x);
            }
            return bArr;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getByte(java.lang.String)
     */
    @Override
    public byte getByte(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);
        if (fd.getJavaType().equals(JavaType.BYTE_STRING))
        {
            // Returns only the first byte; for example, bytes {0x0A, 0x0B} give 0x0A. An empty or
            // unset bytes field has no byte at index 0, so byteAt throws an index exception.
            return ((ByteString) msg.getField(fd)).byteAt(0);
        }
        return 0x00;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getByteArray(java.lang.String)
     */
    @Override
    public byte[] getByteArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);
        if (fd.getJavaType().equals(JavaType.BYTE_STRING))
        {
            return ((ByteString) msg.getField(fd)).toByteArray();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getChar(java.lang.String)
     */
    @Override
    public char getChar(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);
        if (fd.getJavaType().equals(JavaType.STRING))
        {
            // Returns only the first character; for example, "abc" gives 'a'. An empty or unset
            // string has no index 0, so charAt throws StringIndexOutOfBoundsException.
            return ((String) msg.getField(fd)).charAt(0);
        }
        return '\0';
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getCharArray(java.lang.String)
     */
    @Override
    public char[] getCharArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);
        if (fd.getJavaType().equals(JavaType.STRING))
        {
            // Each repeated string contributes its first character; for example, ["xy", "z"] gives
            // {'x', 'z'}.
            final int fo = msg.getRepeatedFieldCount(fd);

            final char cArr[] = new char[fo];
            for (int x = 0; x < fo; x++)
            {
                cArr[x] = ((String) msg.getRepeatedField(fd, x)).charAt(0);
            }
            return cArr;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getClass(java.lang.String)
     */
    @Override
    public String getClass(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);
        // Returns the text of the value's runtime class rather than the protobuf type. For
        // example, an int32 field gives "class java.lang.Integer", and a repeated field gives its
        // List implementation class.
        return msg.getField(fd).getClass().toString();
    }

    @Override
    public fEventDictionary getDictionary(final byte key[])
    {
        return super.getDictionary(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getDictionary(java.lang.String)
     */
    @Override
    public fEventDictionary getDictionary(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        // This check uses the protobuf Type rather than JavaType. The value is wrapped with the
        // descriptor of its own message type.
        if (fd.getType().equals(Type.MESSAGE))
        {
            return new fProtobufDictionary((Message) msg.getField(fd));
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getDictionaryArray (java.lang.String)
     */
    @Override
    public fEventDictionary[] getDictionaryArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);
        if (fd.getType().equals(Type.MESSAGE))
        {
            // Each element is wrapped in its own dictionary. An empty repeated field gives a
            // zero-length array here, whereas get returns null for it.
            final int fo = msg.getRepeatedFieldCount(fd);

            final fProtobufDictionary bArr[] = new fProtobufDictionary[fo];
            for (int x = 0; x < fo; x++)
            {
                bArr[x] = new fProtobufDictionary((Message) msg.getRepeatedField(fd, x));
            }
            return bArr;
        }
        return null;
    }

    @Override
    public double getDouble(final byte key[])
    {
        // Unlike the other byte-array getters, this one converts the key to a String with
        // fStringByteConverter and resolves it against the descriptor, exactly as
        // getDouble(String) does.
        final FieldDescriptor fd = type.findFieldByName(fStringByteConverter.convert(key));

        if (fd.getJavaType().equals(JavaType.DOUBLE))
        {
            return (Double) msg.getField(fd);
        }
        else if (fd.getJavaType().equals(JavaType.FLOAT))
        {
            // Float fields are widened; for example, 1.5f gives 1.5 and 0.1f gives
            // 0.10000000149011612.
            return ((Float) msg.getField(fd)).doubleValue();
        }

        return 0.0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getDouble(java.lang.String)
     */
    @Override
    public double getDouble(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        // Double and float fields are both accepted; any other type yields 0.0.
        if (fd.getJavaType().equals(JavaType.DOUBLE))
        {
            return (Double) msg.getField(fd);
        }
        else if (fd.getJavaType().equals(JavaType.FLOAT))
        {
            return ((Float) msg.getField(fd)).doubleValue();
        }

        return 0.0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getDoubleArray(java.lang.String)
     */
    @Override
    public double[] getDoubleArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        // Only double fields are accepted, unlike getDouble; a repeated float field returns null.
        if (fd.getJavaType().equals(JavaType.DOUBLE))
        {
            final int fo = msg.getRepeatedFieldCount(fd);

            final double bArr[] = new double[fo];
            for (int x = 0; x < fo; x++)
            {
                bArr[x] = (Double) msg.getRepeatedField(fd, x);

            }
            return bArr;
        }

        return null;
    }

    /**
     * Returns the entryset for this dictionary
     * 
     * @return an iterator over the entries of this map
     */
    @Override
    public Iterator getEntrySet()
    {
        // Entries are keyed by FieldDescriptor, not by name, and cover only set fields.
        // getKeyIterator, by contrast, lists every declared field.
        return msg.getAllFields().entrySet().iterator();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getFloat(byte[])
     */
    @Override
    public float getFloat(final byte key[])
    {
        return super.getFloat(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getFloat(java.lang.String)
     */
    @Override
    public float getFloat(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        // Only float fields match; a double field returns 0.0f instead of being narrowed.
        if (fd.getJavaType().equals(JavaType.FLOAT))
        {
            return (Float) msg.getField(fd);
        }

        return 0.0f;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getFloatArray(java.lang.String)
     */
    @Override
    public float[] getFloatArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.FLOAT))
        {
            final int fo = msg.getRepeatedFieldCount(fd);

            final float arr[] = new float[fo];
            for (int x = 0; x < fo; x++)
            {
                arr[x] = (Float) msg.getRepeatedField(fd, x);
            }
            return arr;
        }
        return null;
    }

    @Override
    public int getInt(final byte key[])
    {
        return super.getInt(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getInt(java.lang.String)
     */
    @Override
    public int getInt(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        // JavaType.INT covers int32, uint32, sint32, fixed32 and sfixed32. A uint32 above
        // 2147483647 comes back negative; for example, 4294967295 reads as -1.
        if (fd.getJavaType().equals(JavaType.INT))
        {
            return (Integer) msg.getField(fd);
        }

        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getIntArray(java.lang.String)
     */
    @Override
    public int[] getIntArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.INT))
        {
            final int fo = msg.getRepeatedFieldCount(fd);

            final int arr[] = new int[fo];
            for (int x = 0; x < fo; x++)
            {
                arr[x] = (Integer) msg.getRepeatedField(fd, x);
            }
            return arr;
        }
        return null;
    }

    /**
     * Returns an iterator over the fields of the message type
     * 
     * @return an iterator of field descriptor objects
     */
    @Override
    public Iterator getKeyIterator()
    {
        // Iterates FieldDescriptor objects for all declared fields, in declaration order, whether
        // or not the message holds a value for them.
        return type.getFields().iterator();
    }

    @Override
    public Enumeration getKeys() {
        
        // Returns field names rather than descriptors, by delegating to getKeysAsStrings.
        return this.getKeysAsStrings();
    }
    
    @Override
    public Enumeration getKeysAsStrings()
    {
        // Names come from every declared field, so a key appears even when the message has no
        // value for it.
        List fieldsList = type.getFields();
        List oFieldsList = new ArrayList();
        Iterator values = fieldsList.iterator();

        while (values.hasNext())
        {
            oFieldsList.add(((FieldDescriptor) values.next()).getName());
        }

        return Collections.enumeration(oFieldsList);
    }

    @Override
    public long getLong(final byte key[])
    {
        return super.getLong(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getLong(java.lang.String)
     */
    @Override
    public long getLong(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        // JavaType.LONG covers int64, uint64, sint64, fixed64 and sfixed64.
        if (fd.getJavaType().equals(JavaType.LONG))
        {
            return (Long) msg.getField(fd);
        }

        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getLongArray(java.lang.String)
     */
    @Override
    public long[] getLongArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.LONG))
        {
            final int fo = msg.getRepeatedFieldCount(fd);

            final long arr[] = new long[fo];
            for (int x = 0; x < fo; x++)
            {
                arr[x] = (Long) msg.getRepeatedField(fd, x);
            }
            return arr;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getRaw(java.lang.String)
     */
    @Override
    public Object getRaw(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);
        // Returns protobuf's own unconverted value, such as ByteString, EnumValueDescriptor, a
        // Message, or a List for a repeated field.
        return msg.getField(fd);
    }

    /**
     * Get the short for the provided key
     * 
     * @param key
     *            to the value (String)
     * @return value (as a short)
     */
    @Override
    public short getShort(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.INT))
        {
            // An int value keeps only its low 16 bits; for example, 70000 becomes 4464 (70000
            // minus 65536).
            return ((Integer) msg.getField(fd)).shortValue();
        }

        return 0;
    }

    /**
     * Get array of shorts for the provided key
     * 
     * @param key
     *            to the value (String)
     * @return value of the provided key
     */
    @Override
    public short[] getShortArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.INT))
        {
            final int fo = msg.getRepeatedFieldCount(fd);

            final short arr[] = new short[fo];
            for (int x = 0; x < fo; x++)
            {
                // Each element is truncated the same way as in getShort.
                arr[x] = ((Integer) msg.getRepeatedField(fd, x)).shortValue();
            }
            return arr;
        }
        return null;
    }

    /**
     * Returns the serialized size of the wrapped message
     * 
     * @return size of the dictionary
     */
    @Override
    public int getSize()
    {
        // Returns the encoded length of the message in bytes, not a count of entries.
        return msg.getSerializedSize();
    }

    @Override
    public String getString(final byte[] key)
    {
        return super.getString(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getString(java.lang.String)
     */
    @Override
    public String getString(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        if (fd.getJavaType().equals(JavaType.STRING))
        {
            return (String) msg.getField(fd);
        }
        else
        {

            // Non-string fields are turned into text: an enum by its value name, and anything else
            // through the value's toString. For example, an int32 holding 42 gives "42".
            switch (fd.getType())
            {
                case ENUM:
                    final List<EnumValueDescriptor> enumList = fd.getEnumType().getValues();

                    return enumList.get(enumList.indexOf(msg.getField(fd))).getName();

                default:
                    return msg.getField(fd).toString();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#getStringArray(java.lang.String)
     */
    @Override
    public String[] getStringArray(final String key)
    {
        final FieldDescriptor fd = type.findFieldByName(key);

        // Only string fields match. A repeated enum field therefore returns null here, although
        // get maps enums to their names.
        if (fd.getJavaType().equals(JavaType.STRING))
        {
            final int fo = msg.getRepeatedFieldCount(fd);

            final String arr[] = new String[fo];
            for (int x = 0; x < fo; x++)
            {
                arr[x] = (String) msg.getRepeatedField(fd, x);
            }
            return arr;
        }
        return null;
    }

    /**
     * Get a iterator over the values contained in the dictionary
     * 
     * @return iterator of values (Objects)
     */
    @Override
    public Iterator getValueIterator()
    {
        // Yields the values of set fields only, in the same order as getEntrySet.
        return msg.getAllFields().values().iterator();
    }

    /**
     * Get an enumeration of the values contained in the dictionary
     * 
     * @return enumeration of values (Objects)
     */
    @Override
    public Enumeration getValues()
    {
        // Same content as getValueIterator, wrapped as an Enumeration.
        return Collections.enumeration(msg.getAllFields().values());
    }

    /**
     * Returns true if this dictionary was created with a message type and its payload parsed
     * 
     * @return true if the dictionary is valid
     */
    @Override
    public boolean isValid()
    {
        return isValidDictionary;
    }

    /**
     * Byte-array puts go to the superclass and cannot reach the private msg. Neither reserialize
     * nor the string-keyed getters see these values.
     */
    @Override
    public void put(final byte key[], final boolean value)
    {
        super.put(key, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(byte[], byte[])
     */
    @Override
    public void put(final byte key[], final byte value[])
    {
        super.put(key, value);
    }

    @Override
    public void put(final byte key[], final float value)
    {
        super.put(key, value);
    }

    @Override
    public void put(final byte key[], final int value)
    {
        super.put(key, value);
    }

    @Override
    public void put(final byte key[], final long value)
    {
        super.put(key, value);
    }

    @Override
    public void put(final byte key[], final Object value)
    {
        super.put(key, value);

    }

    @Override
    public void put(final byte key[], final String value)
    {
        super.put(key, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, boolean)
     */
    @Override
    public void put(final String key, final boolean value)
    {
        // Every string-keyed put copies the message into a builder, changes the field, rebuilds,
        // and replaces msg. Each call therefore allocates a whole new message, and the boxed
        // value's class has to suit the field.
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, boolean[])
     */
    @Override
    public void put(final String key, final boolean value[])
    {
        // Array puts append to any values the repeated field already holds instead of replacing
        // them; for example, putting {true} on a field holding {false} leaves {false, true}.
        final Builder dmbExtractor = msg.toBuilder();
        final FieldDescriptor extractField = type.findFieldByName(key);
        for (final boolean inValue : value)
        {
            dmbExtractor.addRepeatedField(extractField, inValue);
        }
        msg = dmbExtractor.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, byte)
     */
    @Override
    public void put(final String key, final byte value)
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, byte[])
     */
    @Override
    public void put(final String key, final byte value[])
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, char)
     */
    @Override
    public void put(final String key, final char value)
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, char[])
     */
    @Override
    public void put(final String key, final char value[])
    {
        final Builder dmbExtractor = msg.toBuilder();
        final FieldDescriptor extractField = type.findFieldByName(key);
        // Each char is boxed as Character when it is passed to addRepeatedField.
        for (final char inValue : value)
        {
            dmbExtractor.addRepeatedField(extractField, inValue);
        }
        msg = dmbExtractor.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, double)
     */
    @Override
    public void put(final String key, final double value)
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, double[])
     */
    @Override
    public void put(final String key, final double value[])
    {
        final Builder dmbExtractor = msg.toBuilder();
        final FieldDescriptor extractField = type.findFieldByName(key);
        // Like the other array puts, this appends to the existing repeated values.
        for (final double inValue : value)
        {
            dmbExtractor.addRepeatedField(extractField, inValue);
        }
        msg = dmbExtractor.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String,
     * com.zalvavio.foundation.base.fEventDictionary)
     */
    @Override
    public void put(final String key, final fEventDictionary value)
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String,
     * com.zalvavio.foundation.base.fEventDictionary[])
     */
    @Override
    public void put(final String key, final fEventDictionary[] value)
    {
        final Builder dmbDictionary = msg.toBuilder();
        final FieldDescriptor dictionaryExtract = type.findFieldByName(key);
        for (final fEventDictionary dic : value)
        {
            // Each dictionary is appended to the repeated field as it stands, without converting
            // it to a Message first.
            dmbDictionary.addRepeatedField(dictionaryExtract, dic);
        }
        msg = dmbDictionary.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, float)
     */
    @Override
    public void put(final String key, final float value)
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, float[])
     */
    @Override
    public void put(final String key, final float value[])
    {
        final Builder dmbExtractor = msg.toBuilder();
        final FieldDescriptor extractField = type.findFieldByName(key);
        // The loop variable boxes each element to Float before it is appended.
        for (final Float inValue : value)
        {
            dmbExtractor.addRepeatedField(extractField, inValue);
        }
        msg = dmbExtractor.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, int)
     */
    @Override
    public void put(final String key, final int value)
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, int[])
     */
    @Override
    public void put(final String key, final int value[])
    {
        final Builder dmbExtractor = msg.toBuilder();
        final FieldDescriptor extractField = type.findFieldByName(key);
        // The loop variable boxes each element to Integer before it is appended.
        for (final Integer inValue : value)
        {
            dmbExtractor.addRepeatedField(extractField, inValue);
        }
        msg = dmbExtractor.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, long)
     */
    @Override
    public void put(final String key, final long value)
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, long[])
     */
    @Override
    public void put(final String key, final long value[])
    {
        final Builder dmbExtractor = msg.toBuilder();
        final FieldDescriptor extractField = type.findFieldByName(key);
        for (final long inValue : value)
        {
            dmbExtractor.addRepeatedField(extractField, inValue);
        }
        msg = dmbExtractor.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, java.lang.Object)
     */
    @Override
    public void put(final String key, final Object value)
    {
        // The Object is passed to setField unchanged, so it must already be the form protobuf
        // stores for the field, such as ByteString for bytes or EnumValueDescriptor for enums.
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, short)
     */
    @Override
    public void put(final String key, final short value)
    {
        msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, short[])
     */
    @Override
    public void put(final String key, final short value[])
    {
        final Builder dmbExtractor = msg.toBuilder();
        final FieldDescriptor extractField = type.findFieldByName(key);
        // The loop variable boxes each element to Short before it is appended.
        for (final Short inValue : value)
        {
            dmbExtractor.addRepeatedField(extractField, inValue);
        }
        msg = dmbExtractor.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, java.lang.String)
     */
    @Override
    public void put(final String key, final String value)
    {
        final FieldDescriptor fd = type.findFieldByName(key);
        // For an enum field, the string is taken as a value name and resolved to its
        // EnumValueDescriptor; for example, "RED" selects the enum value declared as RED. Every
        // other field type receives the string itself.
        if (fd.getType() == Type.ENUM)
        {
            msg = msg.toBuilder()
                    .setField(type.findFieldByName(key), fd.getEnumType().findValueByName(value))
                    .build();
        }
        else
        {
            msg = msg.toBuilder().setField(type.findFieldByName(key), value).build();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#put(java.lang.String, java.lang.String[])
     */
    @Override
    public void put(final String key, final String value[])
    {
        final Builder dmbExtractor = msg.toBuilder();
        final FieldDescriptor extractField = type.findFieldByName(key);
        // Strings are appended unchanged here. Unlike put(String, String), names are not resolved
        // for enum fields.
        for (final String inValue : value)
        {
            dmbExtractor.addRepeatedField(extractField, inValue);
        }
        msg = dmbExtractor.build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#remove(java.lang.String)
     */
    @Override
    public void remove(final String key)
    {
        // clearField returns the field to unset. Afterwards containsKey is false and getters read
        // the default, while the name still appears in getKeys because the descriptor is
        // unchanged.
        msg = msg.toBuilder().clearField(type.findFieldByName(key)).build();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalvavio.foundation.base.fEventDictionary#toString()
     */
    @Override
    public String toString()
    {
        // Prints the map of set fields keyed by their FieldDescriptor objects.
        return msg.getAllFields().toString();
    }

    @Override
    public void writeExternal(final fEventOutputStream daos) throws IOException
    {

        // Writes only an int of 0 to the stream. The encoded message is available through
        // reserialize.
        daos.writeInt(0);

    }

    public byte[] reserialize()
    {
        // Encodes the current msg, so changes made by string-keyed puts and remove are included.
        return msg.toByteArray();
    }

    @Override
    public boolean isTransient()
    {

        // Returns true for every instance, whether or not it is valid.
        return true;
    }

    public final class dummyClass
    {
    }
}
