/*
 * Converts an fEventDictionary to UTF-8 JSON text and back. toJSON walks the dictionary through
 * toObject and toValue, which recurse into nested dictionaries and arrays and, in typed mode, wrap
 * each value with its class name. jsonToDictionary parses the text and walks it through
 * toDictionary, fromValue and fromTyped. These rebuild each value from its type name or, for plain
 * JSON, infer a type from the JSON kind. No state is kept between calls.
 */
package com.zalvavio.nirvana.base.json;

import com.zalvavio.foundation.base.fEventDictionary;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an fEventDictionary into JSON text (UTF-8) and back, e.g. the properties of a JMS
 * connection factory carried in a JNDI reference. Written with types, each value is an object
 * {"type": name, "value": v}, so that it reads back as the same class (Long stays Long); written
 * without, values are plain JSON and read back as Long, Double, Boolean, String, dictionaries
 * and arrays of these.
 */
public final class JSONConverter
{
	/**
	 * Keys of the wrapper written for each value in typed mode. fromValue treats any object with
	 * exactly these two keys, the first a string, as such a wrapper, even in plain JSON.
	 */
	private static final String TYPE = "type";
	private static final String VALUE = "value";

	private JSONConverter()
	{
	}

	public static byte[] toJSON(fEventDictionary aDictionary, boolean aTyped)
	{
		return toObject(aDictionary, aTyped).toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads a dictionary from JSON text; aMaxDepth limits the nesting of dictionaries.
	 */
	public static fEventDictionary jsonToDictionary(byte[] aJSON, int aMaxDepth) throws IOException
	{
		try
		{
			// aMaxDepth counts the top dictionary, so 1 allows no nested dictionary and 0 rejects
			// every input.
			return toDictionary(new JSONObject(new String(aJSON, StandardCharsets.UTF_8)), aMaxDepth);
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Invalid JSON dictionary: " + e.getMessage(), e);
		}
	}

	private static JSONObject toObject(fEventDictionary aDictionary, boolean aTyped)
	{
		JSONObject obj = new JSONObject();
		Enumeration<String> keys = aDictionary.getKeysAsStrings();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			Object value = aDictionary.get(key);
			// Null entries are left out, so they read back as absent keys.
			if (value != null)
			{
				obj.put(key, toValue(value, aTyped));
			}
		}
		return obj;
	}

	private static Object toValue(Object aValue, boolean aTyped)
	{
		Object plain;
		String type;
		if (aValue instanceof fEventDictionary)
		{
			plain = toObject((fEventDictionary) aValue, aTyped);
			type = "fEventDictionary";
		}
		else if (aValue instanceof byte[])
		{
			plain = Base64.getEncoder().encodeToString((byte[]) aValue);
			type = "byte[]";
		}
		else if (aValue.getClass().isArray())
		{
			JSONArray arr = new JSONArray();
			for (int i = 0; i < Array.getLength(aValue); i++)
			{
				Object item = Array.get(aValue, i);
				// Array items other than dictionaries are written plain even in typed mode, since
				// the array's own type name tells the reader their class. Null items become JSON
				// null.
				arr.put(item == null ? JSONObject.NULL
						: item instanceof fEventDictionary ? toObject((fEventDictionary) item, aTyped) : toValue(item, false));
			}
			plain = arr;
			type = aValue.getClass().getComponentType().getSimpleName() + "[]";
		}
		else if (aValue instanceof Character)
		{
			plain = aValue.toString();
			type = "Character";
		}
		else
		{
			// Numbers and booleans stay JSON values and anything else is written as its toString
			// text. The simple class name, e.g. "Long", lets typed reading parse it back.
			plain = (aValue instanceof Number || aValue instanceof Boolean) ? aValue : aValue.toString();
			type = aValue.getClass().getSimpleName();
		}
		if (!aTyped)
		{
			return plain;
		}
		JSONObject typed = new JSONObject();
		typed.put(TYPE, type);
		typed.put(VALUE, plain);
		return typed;
	}

	private static fEventDictionary toDictionary(JSONObject aObject, int aDepth)
	{
		// Each nested dictionary is read with a depth one lower, so this fails once nesting goes
		// past the limit.
		if (aDepth <= 0)
		{
			throw new IllegalArgumentException("dictionaries nested too deep");
		}
		fEventDictionary dic = new fEventDictionary();
		Iterator<String> keys = aObject.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = fromValue(aObject.get(key), aDepth);
			if (value != null)
			{
				dic.put(key, value);
			}
		}
		return dic;
	}

	private static Object fromValue(Object aValue, int aDepth)
	{
		if (aValue instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) aValue;
			if (obj.length() == 2 && obj.has(TYPE) && obj.has(VALUE) && obj.get(TYPE) instanceof String)
			{
				return fromTyped(obj.getString(TYPE), obj.get(VALUE), aDepth);
			}
			return toDictionary(obj, aDepth - 1);
		}
		if (aValue instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) aValue;
			// The type of an untyped array comes from its first element. For example, [1, 2.5]
			// starts with a Long, but hasFraction finds 2.5, so it becomes double[] {1.0, 2.5}. An
			// empty array, or one starting with null or a string, becomes String[].
			Object first = arr.length() > 0 ? fromValue(arr.get(0), aDepth) : null;
			String type = first instanceof Long ? (hasFraction(arr) ? "double[]" : "long[]") : first instanceof Double ? "double[]"
					: first instanceof Boolean ? "boolean[]" : first instanceof fEventDictionary ? "fEventDictionary[]" : "String[]";
			return fromTyped(type, arr, aDepth);
		}
		if (aValue instanceof Number)
		{
			// Integer, Long and BigInteger values become Long, and other numbers, such as
			// decimals, become Double.
			return isWhole(aValue) ? (Object) ((Number) aValue).longValue() : (Object) ((Number) aValue).doubleValue();
		}
		if (aValue == JSONObject.NULL)
		{
			return null;
		}
		return aValue;
	}

	private static Object fromTyped(String aType, Object aValue, int aDepth)
	{
		// byte[] is left out because it is carried as one Base64 string, not a JSON array.
		if (aType.endsWith("[]") && !aType.equals("byte[]"))
		{
			JSONArray arr = (JSONArray) aValue;
			// typeClass turns any name it does not know, e.g. "Long" or "String", into String, so
			// such arrays read back as String[].
			Class<?> component = typeClass(aType.substring(0, aType.length() - 2));
			Object result = Array.newInstance(component, arr.length());
			for (int i = 0; i < arr.length(); i++)
			{
				Object item = arr.get(i);
				// JSON null items are skipped, leaving the array default: null, or 0 or false in
				// primitive arrays.
				if (item != JSONObject.NULL)
				{
					Array.set(result, i, fromTyped(component == fEventDictionary.class ? "fEventDictionary" : component.getSimpleName(), item, aDepth));
				}
			}
			return result;
		}
		// Scalars are parsed from their text, so a typed number or boolean need not be a JSON
		// number. An unknown type name returns the text unchanged.
		String text = aValue.toString();
		switch (aType)
		{
			case "fEventDictionary":
				return toDictionary((JSONObject) aValue, aDepth - 1);
			case "byte[]":
				return Base64.getDecoder().decode(text);
			case "Long": case "long":
				return Long.valueOf(text);
			case "Integer": case "int":
				return Integer.valueOf(text);
			case "Short": case "short":
				return Short.valueOf(text);
			case "Byte": case "byte":
				return Byte.valueOf(text);
			case "Double": case "double":
				return Double.valueOf(text);
			case "Float": case "float":
				return Float.valueOf(text);
			case "Boolean": case "boolean":
				return Boolean.valueOf(text);
			case "Character": case "char":
				return text.charAt(0);
			default:
				return text;
		}
	}

	private static boolean isWhole(Object aValue)
	{
		return aValue instanceof Integer || aValue instanceof Long || aValue instanceof java.math.BigInteger;
	}

	private static boolean hasFraction(JSONArray aArray)
	{
		for (int i = 0; i < aArray.length(); i++)
		{
			Object item = aArray.get(i);
			if (item instanceof Number && !isWhole(item))
			{
				return true;
			}
		}
		return false;
	}

	private static Class<?> typeClass(String aName)
	{
		switch (aName)
		{
			case "long": return long.class;
			case "int": return int.class;
			case "short": return short.class;
			case "byte": return byte.class;
			case "double": return double.class;
			case "float": return float.class;
			case "boolean": return boolean.class;
			case "char": return char.class;
			case "fEventDictionary": return fEventDictionary.class;
			default: return String.class;
		}
	}
}
