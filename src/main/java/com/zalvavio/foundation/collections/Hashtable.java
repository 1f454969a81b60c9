package com.zalvavio.foundation.collections;

import java.io.Serializable;

/**
 * A Hashtable is a collection of key/value pairs. It works much like the
 * Dictionary class, except that it is synchronized.
 * 
 * 
 */
public class Hashtable<K,V> extends java.util.Hashtable<K,V> implements Serializable {
	
	/**
	 * Fixed serial version; this class adds no state to java.util.Hashtable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This returns the current class version
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";


}
