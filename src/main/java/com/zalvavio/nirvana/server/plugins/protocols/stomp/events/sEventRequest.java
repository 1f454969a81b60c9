/*
 * Base class for STOMP request frames. readRequest fills a per-instance header map from the
 * stream, and isValid checks it through validate against the subclass's required headers. process
 * then turns the frame into a Nirvana event, or records text through setErrorMessage for the
 * caller to read with getErrorMessage. The ProtocolEvent members at the end return fixed defaults
 * or do nothing.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEvent;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.sConstants;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;

public abstract class sEventRequest extends ProtocolEvent 
{
	/**
	 * The map is per instance, so a request object made by createInstance starts with no headers.
	 */
	protected LinkedHashMap<String,String> myHeader = new LinkedHashMap<String,String>();
	protected String errorMessage;

	public abstract sEventRequest createInstance();

	public abstract boolean isValid();

	public abstract nEvent process(ProtocolDriver pd, ProtocolEventFactory factory);

	public abstract String getRequestName();

	protected boolean validate(String[] req, String[] opt)
	{
		boolean valid = true;
		// Every required header is checked without stopping at the first miss, so each missing one
		// is logged when debugging. For example, a BEGIN without a transaction header returns
		// false.
		for(int i = 0; i < req.length;i++)
		{
			if(myHeader.get(req[i]) == null)
			{
				if(sConstants.sDebug) fLogger.println("Required header "+req[i]+" not found");
				valid = false;
			}
		}
		return valid;
	}

	public String getReceipt()
	{
		return myHeader.get("receipt");
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String msg)
	{
		errorMessage = msg;
	}

	@Override
	public String toString()
	{
		return this.getClass().toString()+" "+myHeader.toString();
	}

	public void readRequest(DataInputStream in) throws IOException 
	{
		boolean more = true;
		while(more)
		{
			// readLine ends a line at a newline, a carriage return or both. The first empty line
			// ends the headers, and the body follows.
			String header = in.readLine();
			// End of stream before the blank line is an error, not a short frame.
			if(header == null) throw new EOFException("Stream closed while reading frame headers");
			if(header.length() > 0)
			{
				parseHeaderLine(header);
			}
			else
			{
				more = false;
			}
		}
		readBody(in);
	}

	// Skips the frame body up to the NUL terminator
	public void readBody(DataInputStream in) throws IOException  
	{
		// End of stream (-1) also stops the loop, so a frame cut short ends quietly here; the
		// bytes read are not kept.
		int val = in.read();
		while(val != 0 && val != -1)
		{
			val = in.read();
		}
	}

	private boolean parseHeaderLine(String header)
	{
		// Splits at the first colon only, so "destination:/a:b" gives key destination and value
		// /a:b. A line without a colon is ignored.
		int pos = header.indexOf(":");
		if(pos != -1)
		{
			String key = header.substring(0,pos);
			String value = header.substring(pos+1);
			// Removing before putting moves a repeated key to the end of the insertion order, and
			// the last value seen wins.
			myHeader.remove(key);
			myHeader.put(key, value);
			if(sConstants.sDebug) fLogger.println("Parsed "+key+" : "+ value);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * From here on the ProtocolEvent members return null, 0, false or an empty array, or do
	 * nothing.
	 */
	@Override
	public fBaseEvent getClone() 
	{
		return null;
	}

	@Override
	public long getKey() 
	{
		return 0;
	}

	@Override
	public void setKey(long key) 
	{
	}

	@Override
	public int getSize() 
	{
		return 0;
	}

	@Override
	public fEventDictionary getDictionary() 
	{
		return null;
	}

	@Override
	public void setDictionary(fEventDictionary dictionary) 
	{
	}

	@Override
	public fEventDictionary getHeaderDictionary() 
	{
		return null;
	}

	@Override
	public long getTTL() 
	{
		return 0;
	}

	@Override
	public boolean isPersistant() 
	{
		return false;
	}

	@Override
	public byte[] getData() 
	{
		return new byte[0];
	}

	@Override
	public String getIndentifier() 
	{
		return null;
	}

	@Override
	public boolean isMarked()
	{
		return false;
	}

	@Override
	public void setMarked()
	{
	}

	@Override
	public void processLoopback() 
	{
	}

	@Override
	public boolean isOldVersion() 
	{
		return false;
	}

	@Override
	public boolean isSynchronous()
	{
		return false;
	}

	@Override
	public void resetCache()
	{
	}

	@Override
	public int getPriority() 
	{
		return 0;
	}

	@Override
	public void writeExternal(fEventOutputStream out) throws IOException 
	{
	}

	@Override
	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException 
	{
	}
}
