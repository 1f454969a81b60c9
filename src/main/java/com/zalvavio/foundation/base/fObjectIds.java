/*
 * Constants for the binary format. They cover one-byte type tags that mark what kind of value
 * follows, primitive sizes matching those in fExternalable, and the charset name used for string
 * bytes.
 */
package com.zalvavio.foundation.base;

public class fObjectIds 
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";


	public static final byte	sc_false	= (byte)0x00;
	public static final byte	sc_true		= (byte)0x01;
	public static final byte	sc_null		= (byte)0x14;

	public static final byte	sc_Int				= (byte)0x15;
	public static final byte	sc_Long				= (byte)0x16;
	public static final byte	sc_Float			= (byte)0x17;
	public static final byte	sc_String			= (byte)0x18;
	public static final byte	sc_ByteArray		= (byte)0x19;

	public static final byte	sc_Vector			= (byte)0x1E;
	public static final byte	sc_Queue			= (byte)0x1F;
	public static final byte	sc_SortedMap		= (byte)0x20;
	public static final byte	sc_Stack			= (byte)0x21;

	public static final byte	sc_nExternalable	= (byte)0x2D;
	public static final byte	sc_fBaseEvent		= (byte)0x2E;
	public static final byte	sc_Object			= (byte)0x32;

	public static final int sc_byteSize = 1;
	public static final int sc_intSize = 4;
	public static final int sc_longSize = 8;

	public static final String sc_StringEncoding = encodingString();

	/**
	 * Tries UTF-8 and then UTF8 by encoding a sample string with each name. If neither name is
	 * accepted, it prints a notice and sc_StringEncoding ends up null.
	 */
	private static String encodingString()
	{
		String decodeString = "UTF-8";
		try
		{
			decodeString.getBytes(decodeString);
		}catch(Exception e)
		{
			decodeString = "UTF8";
			try
			{
				decodeString.getBytes(decodeString);
			}catch(Exception e2)
			{
				System.out.println("Unable to set default encoding");
				decodeString = null;
			}
		}
		return(decodeString);
	}
}
