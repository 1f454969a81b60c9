package com.zalvavio.foundation.base;

import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for objects that write themselves to event streams and read themselves back from them.
 */
public abstract class fBaseTransportObject extends fBaseObject implements fExternalable
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.4 $";

	/**
	 * Returns the number of bytes writeExternal writes for this object. Subclasses that can count
	 * their fields without writing them override this.
	 */
	public int getSize()
	{
		try
		{
			fEventOutputStream out = new fEventOutputStream(OutputStream.nullOutputStream());
			writeExternal(out);
			return (int) out.getByteCount();
		}
		catch (IOException e)
		{
			return 0;
		}
	}
}
