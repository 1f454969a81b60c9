/*
 * Builds event properties for a protobuf event by decoding its data with a descriptor from a
 * per-channel cache. The constructor fetches the cache for the event's channel name and the
 * channel's descriptor sets, picks the descriptor named by the event's type, and wraps the event
 * data in a dictionary; getProtobufData() serializes that dictionary back to bytes.
 */
package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.google.protobuf.Descriptors;
import com.zalvavio.foundation.base.fProtobufDictionary;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nProtobufEvent;

public class nProtobufEventProperties extends nEventProperties
{
	public nProtobufEventProperties(nProtobufEvent nevent, nChannelAttributes attributes) throws Exception
	{
		super();
		// With null attributes, no dictionary is built here.
		if (attributes!=null)
		{
			if (attributes.getProtobufDescriptorSets()==null)
			{
				throw new IllegalArgumentException("No protobuf descriptors configured for channel "+attributes.getName());
			}
			nProtobufCache cache = (nProtobufCache) nChannelLevelProtobufCache.getInstance(nevent.getChannelName(),attributes.getProtobufDescriptorSets());
			Descriptors.Descriptor dynamicDesc = cache.getDescriptor(nevent.getAttributes().getType());
			
			if (dynamicDesc==null)
			{
				// An event type with no matching descriptor in the cache is rejected.
				throw new nIllegalArgumentException();
			}		
			myDictionary = new fProtobufDictionary(dynamicDesc,nevent.getEventData());
		}
	}
	
	public byte[] getProtobufData()
	{
		return ((fProtobufDictionary)myDictionary).reserialize();
	}

}
