package com.zalvavio.foundation.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Contract for objects that serialise themselves field by field. readExternal must consume exactly
 * what writeExternal produced, in the same order.
 */
public interface fExternalable
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.5 $";

	/**
	 * Byte counts for each primitive as written to the stream. They are useful for sizing buffers.
	 */
	public static final int sByteSize		= 1;
	public static final int sIntSize		= 4;
	public static final int sLongSize		= 8;
	public static final int sFloatSize		= 4;
	public static final int sDoubleSize		= 8;
	/**
	 * Header bytes counted ahead of string and byte array content, on top of the content itself.
	 */
	public static final int sStringHeader	= 4;
	public static final int sByteArrayHeader	= 4;
	public static final int sBooleanSize		= 1;

    /**
     * Method writeExternal
     *
     * Writes this object to an fEventOutputStream
     *
     *
     * @param oStream An fEventOutputStream to serialise the object to
     *
     * @exception IOException
     */
    public void writeExternal(fEventOutputStream oStream) throws IOException;




    /**
     * Method readExternal
     *
     * Reads this object from an fEventInputStream
     *
     *
     * @param iStream An fEventInputStream to read this object from
     *
     * @exception IOException
     * @exception ClassNotFoundException
     */
    public void readExternal(fEventInputStream iStream) throws IOException,ClassNotFoundException;

}
