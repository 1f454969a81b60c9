package com.zalvavio.nirvana.nSpace;

import com.zalvavio.nirvana.client.nEventProperties;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.StringRefAddr;

/**
 * The address of a connection factory bound in the context: the realm name, plus the factory's
 * settings as they were stored with the binding (the extended content).
 */
public class ExtendedStringRefAddr extends StringRefAddr
{
	private static final long serialVersionUID = 1L;

	private final Hashtable<String, Object> myExtendedContent = new Hashtable<String, Object>();

	/**
	 * @param aType the address type
	 * @param anAddress the realm name
	 * @param aProperties the stored binding; its plain values become the extended content
	 */
	public ExtendedStringRefAddr(String aType, String anAddress, nEventProperties aProperties)
	{
		super(aType, anAddress);
		if (aProperties != null)
		{
			Enumeration keys = aProperties.getKeysAsStrings();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				Object value = aProperties.get(key);
				if ((value instanceof Serializable) && !(value instanceof nEventProperties))
				{
					myExtendedContent.put(key, value);
				}
			}
		}
	}

	/**
	 * @return the stored settings, by name
	 */
	public Object getExtendedContent()
	{
		return myExtendedContent;
	}
}
