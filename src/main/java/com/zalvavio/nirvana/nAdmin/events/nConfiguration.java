/*
 * Carries a list of configuration objects as an event, writing their count followed by each
 * object's own external form, and reading them back in the same order into a new vector.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.Vector;

public class nConfiguration extends nSynchronous
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.11 $";

	private Vector<fConfigObject> myConfigObjects;

	public nEvent createInstance()
	{
		return new nConfiguration();
	}

	public nConfiguration()
	{
	}

	public nConfiguration(int aID)
	{
		super(aID);
	}

	public nConfiguration(int aID, Vector<fConfigObject> anObjects)
	{
		super(aID);
		myConfigObjects = anObjects;
	}

	public Vector getConfigObjects()
	{
		return myConfigObjects;
	}

	public void setConfigObjects(Vector<fConfigObject> aConfig)
	{
		myConfigObjects = aConfig;
	}

	public void readExternal(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.readExternal(aStream);
		// A count of zero or less leaves an empty vector; the previous list is always replaced.
		int counter = aStream.readInt();
		myConfigObjects = new Vector<fConfigObject>();
		for (int x = 0; x < counter; x++)
		{
			fConfigObject tmp = new fConfigObject();
			tmp.readExternal(aStream);
			myConfigObjects.addElement(tmp);
		}
	}

	public void writeExternal(fEventOutputStream aStream) throws IOException
	{
		super.writeExternal(aStream);
		// A null list goes out as count 0, and the field is left holding an empty vector after the
		// call.
		if (myConfigObjects == null)
		{
			myConfigObjects = new Vector<fConfigObject>();
		}
		aStream.writeInt(myConfigObjects.size());
		for (int x = 0; x < myConfigObjects.size(); x++)
		{
			try
			{
				fConfigObject obj = myConfigObjects.elementAt(x);
				obj.writeExternal(aStream);
			}
			catch (Exception ex)
			{
				// Can get object is too big here....
				if (ex instanceof IOException)
				{
					// IOExceptions are rethrown as they are and any other failure is wrapped on
					// the next line, so callers see only IOException.
					throw (IOException) ex;
				}
				throw new IOException(ex);
			}
		}
	}
}
