/*
 * Base for synchronous events that carry a batch of channel requests and an array of responses.
 * Subclasses choose the request element type through the two abstract factories, which performRead
 * uses to rebuild requests. Responses are mixed types, so each one is written after a one-byte tag
 * and rebuilt from it. getAttributes and getExceptions project the response array position by
 * position and leave null wherever the element is of another kind.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;

import java.io.IOException;
import java.util.Arrays;

public abstract class nBaseBatchedChannel extends nSynchronous
{
	/**
	 * Wire tags written before each response. getResponseAttribute and getResponseAttributeType
	 * must stay inverse to each other for a round trip to work.
	 */
	static final byte CHANNEL=0;
	static final byte SECURITY=1;
	static final byte EXCEPTION=2;
	static final byte MAKE=3;
	static final byte DELETE=4;
	protected fExternalable[] myRequestAttributes;
	protected fExternalable[] myResponseAttributes;
	
	public nBaseBatchedChannel()
	{
		super();
	}

	public nBaseBatchedChannel( int id )
	{
		super(id);
	}

	public void setRequestAttributes(fExternalable[] sa)
	{
		myRequestAttributes = sa;
	}

	public void setResponseAttributes(fExternalable[] sa)
	{
		myResponseAttributes = sa;
	}

	/**
	 * Must return an array of the subclass's request type with the given length; performRead uses
	 * it as the starting capacity.
	 */
	public abstract fExternalable[] getRequestAttributes(int size);

	public abstract fExternalable getRequestAttribute();
	
	public fExternalable[] getResults()
	{
		return myResponseAttributes;
	}

	public fExternalable[] getRequestAttributes()
	{
		return(myRequestAttributes);
	}

	/**
	 * The result has the same length as the responses, with null at non-channel positions; the
	 * response array must already be set.
	 */
	public nChannelAttributes[] getAttributes()
	{
		nChannelAttributes[] cas=new nChannelAttributes[myResponseAttributes.length];

		for(int i=0;i<myResponseAttributes.length;i++)
		{
			if (myResponseAttributes[i] instanceof nChannelAttributes)
			{
				cas[i] = (nChannelAttributes)myResponseAttributes[i];
			}
		}
		return(cas);
	}

	/**
	 * nExceptionEvent entries become factory-built exceptions from their id and message, and
	 * nSecurity entries become security exceptions. Any other position stays null.
	 */
	public nBaseClientException[] getExceptions()
	{
		nBaseClientException exceps[]=new nBaseClientException[myResponseAttributes.length];

		for(int i=0;i<myResponseAttributes.length;i++)
		{
			if (myResponseAttributes[i] instanceof nExceptionEvent)
			{
				nExceptionEvent ne = (nExceptionEvent)myResponseAttributes[i];
				exceps[i] = nExceptionFactory.getException(ne.getExceptionId(), ne.getMessage());
			}
			
			if (myResponseAttributes[i] instanceof nSecurity)
			{
				nSecurity ne = (nSecurity)myResponseAttributes[i];
				exceps[i] = new nSecurityException(ne.getMessage());
			}	
		}
		return(exceps);
	}
	
	protected fExternalable getResponseAttribute(byte type)
	{
		switch (type)
		{
		case CHANNEL:
			return new nChannelAttributes();
		case SECURITY:
			return new nSecurity();
		case EXCEPTION:
			return new nExceptionEvent();
		case MAKE:
			return new nMakeChannel();
		case DELETE:
			return new nDeleteChannel();
		default:
			// An unknown tag yields null instead of an instance.
			return null;
		}
	}
	
	protected byte getResponseAttributeType(fExternalable toCheck)
	{
		if(toCheck instanceof nChannelAttributes)
		{
			return CHANNEL;
		}
		if(toCheck instanceof nSecurity)
		{
			return SECURITY;
		}
		if(toCheck instanceof nExceptionEvent)
		{
			return EXCEPTION;
		}
		if(toCheck instanceof nMakeChannel)
		{
			return MAKE;
		}
		if(toCheck instanceof nDeleteChannel)
		{
			return DELETE;
		}
		// An unrecognised response type is tagged -1, which getResponseAttribute maps back to
		// null.
		return -1;
	}
	
	protected void performRead( fEventInputStream stm )
		throws IOException, java.lang.ClassNotFoundException
	{
		super.performRead(stm);
		
		// A presence boolean comes before each array; when it is false the field keeps its current
		// value.
		if(stm.readBoolean()==true)
		{
			int requestCount = stm.readInt();
			if(requestCount < 0)
				throw new IOException("Invalid request attribute count: " + requestCount);
			// Capacity starts at no more than 64 and doubles only as elements arrive: for a count
			// of 100 it goes 64, then min(100, 128)=100. Arrays.copyOf keeps the subclass's array
			// type.
			fExternalable[] requests = getRequestAttributes(Math.min(requestCount, 64));
			for(int i=0;i<requestCount;i++)
			{
				if(i == requests.length)
					requests = Arrays.copyOf(requests, (int)Math.min((long)requestCount, requests.length * 2L));
				requests[i]=getRequestAttribute();
				requests[i].readExternal(stm);
			}
			myRequestAttributes = requests;
		}

		if(stm.readBoolean()==true)
		{
			int responseCount = stm.readInt();
			if(responseCount < 0)
				throw new IOException("Invalid response attribute count: " + responseCount);
			fExternalable[] responses = new fExternalable[Math.min(responseCount, 64)];
			for(int i=0;i<responseCount;i++)
			{
				if(i == responses.length)
					responses = Arrays.copyOf(responses, (int)Math.min((long)responseCount, responses.length * 2L));
				// Each response is preceded by its type tag, which decides the class instantiated
				// before it reads itself.
				byte theType = stm.readByte();
				responses[i] = getResponseAttribute(theType);
				responses[i].readExternal(stm);
			}
			myResponseAttributes = responses;
		}
	}
	protected void performWrite( fEventOutputStream stm )
		throws IOException
	{
		super.performWrite(stm);

		// Requests are written without tags because the reader builds them all from
		// getRequestAttribute.
		stm.writeBoolean(myRequestAttributes!=null);
		if(myRequestAttributes!=null)
		{
			stm.writeInt(myRequestAttributes.length);
			for(int i=0;i<myRequestAttributes.length;i++)
				myRequestAttributes[i].writeExternal(stm);
		}

		stm.writeBoolean(myResponseAttributes!=null);
		if(myResponseAttributes!=null)
		{
			stm.writeInt(myResponseAttributes.length);
			for(int i=0;i<myResponseAttributes.length;i++)
			{
				stm.writeByte(getResponseAttributeType(myResponseAttributes[i]));
				myResponseAttributes[i].writeExternal(stm);
			}
		}
	}
}
