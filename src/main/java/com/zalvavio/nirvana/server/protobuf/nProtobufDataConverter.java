/*
 * Turns a published event's data into a protobuf-backed dictionary and holds the result through a
 * soft reference, so memory pressure can free it. getDictionary resolves the channel's cache once
 * per instance, and only when the header's message type is 6. Other events get back the dictionary
 * passed in.
 */
package com.zalvavio.nirvana.server.protobuf;

import com.google.protobuf.DynamicMessage;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.foundation.base.fProtobufDictionary;
import com.zalvavio.nirvana.base.events.nDataConverter;
import com.zalvavio.nirvana.base.events.nPublished;

import java.lang.ref.SoftReference;

public class nProtobufDataConverter implements nDataConverter {
	private final nPublished myPublished;
	private SoftReference<fEventDictionary> myReference;
	private fProtobufCache myProtobuf;

	/**
	 * Set after the first getDictionary call so the cache lookup runs only once; a null result
	 * then stays for the life of this instance.
	 */
	private volatile boolean initialised;
	
	public nProtobufDataConverter(nPublished pub) {
		myPublished = pub;
		myReference = null;
		myProtobuf = null;
		initialised = false;
	}

	
	/**
	 * @param pub dictionary returned when the event is not a protobuf event
	 * @see com.zalvavio.nirvana.base.events.nDataConverter#getDictionary(com.zalvavio.foundation.base.fEventDictionary)
	 */
	@Override
	public fEventDictionary getDictionary(fEventDictionary pub) {
	
		if (!initialised)
		{
			if (myPublished.getHeader() != null && myPublished.getHeader().getMessageType() == 6)
			{
				myProtobuf = ProtobufCacheLookup.getInstance().getCache(myPublished.getChannelAttributesId());
			}
			else
			{
				myProtobuf = null;
			}
			initialised=true;
		}
		
		if (myProtobuf != null)
		{
			fEventDictionary ref = null;
			if (myReference != null) {
				ref = myReference.get();
				// Cleared by the garbage collector: drop the reference so that a new one wraps the
				// rebuilt dictionary.
				if (ref == null) {
					myReference = null;
				}
			}

			if (ref == null) {
				ref = convert(myPublished.getData(), pub);
			}

			// The fallback pub returned by convert is cached too, so later calls return that first
			// pub even when given another.
			if (myReference == null) {
				myReference = new SoftReference<fEventDictionary>(ref);
			}

			return ref;
		}
		else
		{
			return pub;
		}

	}

	private fEventDictionary convert(byte[] event, fEventDictionary pub) {
		// The builder is keyed by the header's type bytes; null means no descriptor is known for
		// that type.
		DynamicMessage.Builder builder = myProtobuf.allocateProtobufBuilder(myPublished.getHeader().myType);

		try {
			if (builder == null) {
				return pub;
			} else {
				return new fProtobufDictionary(builder, event);
			}
		} finally {
			// Runs on every path, including a null builder or an exception thrown by
			// fProtobufDictionary.
			myProtobuf.deallocateProtobufBuilder(myPublished.getHeader().myType, builder);
		}
	}
}
