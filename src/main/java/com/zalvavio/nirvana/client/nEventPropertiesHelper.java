package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fStringEntry;

import java.util.Map;

/**
 * This class has static methods for the nEventPropertiesIterator to ensure
 * existing code is backward compatible. Theses methods can be used instead of
 * the nEventPropertiesIterator#next(boolean) method.
 */
public class nEventPropertiesHelper
{
    public static Object getKey(Object mapEntry)
    {
        // The argument must be a Map.Entry or this cast throws ClassCastException; fStringEntry
        // keys are turned into Strings via toString.
        Object key = ((Map.Entry) mapEntry).getKey();
        if (key instanceof fStringEntry)
            return key.toString();
        else
            return key;
    }

    public static Object getKey(Object mapEntry, boolean isString)
    {
        // isString false skips the conversion and hands back the key exactly as stored.
        if (isString)
            return getKey(mapEntry);
        else
            return ((Map.Entry) mapEntry).getKey();
    }

    public static Object getValue(Object mapEntry)
    {
        // Same conversion as getKey, applied to the value.
        Object value = ((Map.Entry) mapEntry).getValue();
        if (value instanceof fStringEntry)
            return value.toString();
        else
            return value;
    }

    public static Object getValue(Object mapEntry, boolean isString)
    {
        if (isString)
            return getValue(mapEntry);
        else
            return ((Map.Entry) mapEntry).getValue();
    }
}
