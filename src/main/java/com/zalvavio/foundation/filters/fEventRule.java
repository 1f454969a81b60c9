/*
 * Matches events against rules and resolves field paths inside event dictionaries. isMatch(Object)
 * unwraps either a dictionary or a base event, using the header dictionary when the event has no
 * body dictionary. It then passes identifier, dictionary and data to the subclass's three-argument
 * isMatch. equals delegates to isMatch, which is how filters evaluate rules. getObject resolves
 * keys such as "a.b", "items[1].price" or "items[].price" and boxes primitive arrays into
 * Object[]; getString and getBoolean build on it.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;

import java.lang.reflect.Array;

/**
 * Base class for all Event Rules
 */
abstract class fEventRule implements fRule
{
    /**
     * Version of this class
     */
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.16 $";

	/**
	 * Determine if the rule is true or false
	 */
	public final boolean isMatch(Object aEvent)
	{
		if (aEvent instanceof fEventDictionary)
		{
			return isMatch(null,(fEventDictionary)aEvent,null);
		}
		if (aEvent instanceof fBaseEvent)
		{
			fBaseEvent evt = (fBaseEvent)aEvent;
			fEventDictionary dict = evt.getDictionary();
			if(dict == null)
                dict = evt.getHeaderDictionary();
			return isMatch(evt.getIndentifier(),dict,evt.getData());
		}
		// Anything that is neither a dictionary nor an event always matches.
		return true;
	}

	public boolean equals(Object aEvent)
	{
		return isMatch(aEvent);
	}

    /**
     * A constant hash stays consistent with equals whatever isMatch returns.
     */
    public int hashCode()
    {
        return 1;
    }

	/**
	 * Determines if the rule is a match
	 * @param anEventIdentifier Event Identifier
	 * @param anEventDictionary Event Dictionary
	 */
	public abstract boolean isMatch(String anEventIdentifier,fEventDictionary anEventDictionary,byte[] anEventData);


	public final String toString()
	{
		return toString(0);
	}

	public String toString(int aLevel)
	{
		return "Base Event";
	}

	public static String getString(fEventDictionary anEventDictionary,String key)
	{
		Object obj = getObject(anEventDictionary,key);
		if(obj != null)
			return obj.toString();
		return null;
	}

	/**
	 * Only a Boolean or an Object[], such as a boxed boolean[], is returned; any other value type
	 * gives null.
	 */
	public static Object getBoolean(fEventDictionary anEventDictionary,String key)
	{
		Object obj = getObject(anEventDictionary,key);
		if(obj != null)
		{
			if(obj instanceof Boolean)
				return obj;
			else if(obj instanceof Object[])
				return obj;
		}
		return null;
	}

	public static Object getObject(fEventDictionary anEventDictionary,String key)
	{

		// A direct hit wins, so a key literally named "a.b" is found before any path parsing
		// happens.
		Object obj = anEventDictionary.get(key);
		if(obj == null)
		{
			int dotIndex = key.indexOf(".");
			int sqPos = key.indexOf("[");
			int sqEndPos = key.indexOf("]");
			// Brackets are tried before dots, so in "a.b[0]" the name "a.b" is looked up whole.
			// For "items[1].price": sqPos is 5 and sqEndPos is 7, the name is "items" and the
			// index is "1", and the dot at 8 gives the sub key "price".
			if(sqPos != -1 && sqEndPos != -1 && sqPos < sqEndPos)
			{
				obj = anEventDictionary.get(key.substring(0, sqPos));
				if(obj != null)
				{
					String pos = key.substring(sqPos+1, sqEndPos);
					String subKey = "";
					int tempInt = key.indexOf(".", sqEndPos);
					if(tempInt != -1 && key.length() > (tempInt+1))
					{
						subKey = key.substring(tempInt+1);
					}

					// Empty brackets leave intPos at -1, which means every element rather than one
					// index.
					int intPos = -1;
					// Bracket text must be an integer; anything else makes Integer.parseInt throw
					// NumberFormatException.
					if(pos.length() > 0)
						intPos = Integer.parseInt(pos);
					// An index at or past the end of any array yields null, e.g. "vals[3]" on a
					// length-3 array.
					if(intPos >= 0 && obj.getClass().isArray() && intPos >= Array.getLength(obj))
						obj = null;

					if(obj instanceof fEventDictionary[])
					{
						fEventDictionary[] dicts = (fEventDictionary[])obj;
						if(intPos >= 0)
						{
							if(intPos < dicts.length)
								obj = tempInt != -1 ? getObject(dicts[intPos], subKey) : dicts[intPos];
						}
						else
						{
							// Each dictionary contributes its own sub-key lookup, or itself when
							// no dot follows the closing bracket.
							Object[] objs = new Object[dicts.length];
							for(int x=0; x < objs.length; x++)
							{
								objs[x] = tempInt != -1 ? getObject(dicts[x], subKey) : dicts[x];
							}
							obj = objs;
						}
					}
					// Picks one element of a primitive or String array; a short is widened to int.
					if(intPos != -1)
					{
						if(obj instanceof long[])
						{
							long[] arr = (long[])obj;
							if(intPos < arr.length)
								obj = arr[intPos];
						}
						else if(obj instanceof int[])
						{
							int[] arr = (int[])obj;
							if(intPos < arr.length)
								obj = arr[intPos];
						}
						else if(obj instanceof short[])
						{
							short[] arr = (short[])obj;
							if(intPos < arr.length)
								obj = (int)arr[intPos];
						}
						else if(obj instanceof double[])
						{
							double[] arr = (double[])obj;
							if(intPos < arr.length)
								obj = arr[intPos];
						}
						else if(obj instanceof float[])
						{
							float[] arr = (float[])obj;
							if(intPos < arr.length)
								obj = arr[intPos];
						}
						else if(obj instanceof String[])
						{
							String[] arr = (String[])obj;
							if(intPos < arr.length)
								obj = arr[intPos];
						}
						else if(obj instanceof boolean[])
						{
							boolean[] arr = (boolean[])obj;
							if(intPos < arr.length)
								obj = arr[intPos];
						}
					}
				}
			}
			else if(dotIndex != -1)
			{
				// Splits at the first dot and recurses on the nested dictionary, so "a.b.c"
				// resolves one step at a time.
				String key1 = key.substring(0, dotIndex);
				String key2 = key.substring(dotIndex+1).trim();
				if(key2.length() > 0)
				{
					obj = anEventDictionary.get(key1);
					if(obj != null && obj instanceof fEventDictionary)
					{
						obj = getObject((fEventDictionary)obj, key2);
					}
				}
			}
		}
		// Primitive arrays are boxed into Object[] so callers handle one array type, e.g.
		// int[]{3,4} becomes Object[]{3,4}; short elements become Integer.
		if(obj instanceof long[])
		{
			long[] arr = (long[])obj;
			Object[] objs = new Object[arr.length];
			for(int x=0; x < objs.length; x++)
			{
				objs[x] = Long.valueOf(arr[x]);
			}
			obj = objs;
		}
		else if(obj instanceof int[])
		{
			int[] arr = (int[])obj;
			Object[] objs = new Object[arr.length];
			for(int x=0; x < objs.length; x++)
			{
				objs[x] = Integer.valueOf(arr[x]);
			}
			obj = objs;
		}
		else if(obj instanceof short[])
		{
			short[] arr = (short[])obj;
			Object[] objs = new Object[arr.length];
			for(int x=0; x < objs.length; x++)
			{
				objs[x] = Integer.valueOf(arr[x]);
			}
			obj = objs;
		}
		else if(obj instanceof double[])
		{
			double[] arr = (double[])obj;
			Object[] objs = new Object[arr.length];
			for(int x=0; x < objs.length; x++)
			{
				objs[x] = Double.valueOf(arr[x]);
			}
			obj = objs;
		}
		else if(obj instanceof float[])
		{
			float[] arr = (float[])obj;
			Object[] objs = new Object[arr.length];
			for(int x=0; x < objs.length; x++)
			{
				objs[x] = Float.valueOf(arr[x]);
			}
			obj = objs;
		}
		else if(obj instanceof boolean[])
		{
			boolean[] arr = (boolean[])obj;
			Object[] objs = new Object[arr.length];
			for(int x=0; x < objs.length; x++)
			{
				objs[x] = Boolean.valueOf(arr[x]);
			}
			obj = objs;
		}
		return obj;
	}
}
