/*
 * A request to publish an event, built on nPublished and adding no fields of its own, so reading
 * and writing simply delegate. The private constructor, used through createInstance, marks the
 * instance as a producer event, while the public constructor passes every argument to nPublished.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Represents a request to publish an event.
 */
public class nPublishRequest extends nPublished
{
	public nEvent createInstance()
	{
		return new nPublishRequest();
	}

	private nPublishRequest()
	{
		// marked as a producer event
		setAsProducerEvent();
	}

	/**
	 * Unlike the private constructor, this one does not itself call setAsProducerEvent.
	 */
	public nPublishRequest(long eid, byte[] ehdr, byte[] body, byte secnLevel, fEventDictionary atts, long exp, boolean ordered, byte[] rttn)
	{
		super(eid, ehdr, body, secnLevel, atts, exp, ordered, rttn);
	}

	protected void performRead(fEventInputStream dis) throws IOException
	{
		super.performRead(dis);
	}

	protected void performWrite(fEventOutputStream dos) throws IOException
	{
		super.performWrite(dos);
	}
}
