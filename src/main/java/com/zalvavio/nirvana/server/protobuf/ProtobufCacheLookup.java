/*
 * Keeps one process-wide map from channel id to ChannelLevelProtobufCache and builds entries on
 * demand from each channel's attributes. getCache reads an entry under the map's lock and asks
 * createCache to build one when none is stored. When that still yields nothing, getCache falls
 * back to a shared default cache that has no descriptors. Channels without descriptors are also
 * mapped to that shared default; removeCache drops an entry and rebuild replaces one using the
 * channel's current attributes.
 */
package com.zalvavio.nirvana.server.protobuf;

import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.tlr;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProtobufCacheLookup 
{

	private static final ProtobufCacheLookup myInstance = new ProtobufCacheLookup();
	
	//Singleton
	public static ProtobufCacheLookup getInstance()
	{
		return myInstance;
	}
	
	private final Map<Long, ChannelLevelProtobufCache> protoBufLookup = new LinkedHashMap<Long,ChannelLevelProtobufCache>();
	/**
	 * Shared cache built from null descriptors; created lazily and reused for every channel that
	 * has no descriptors.
	 */
	private ChannelLevelProtobufCache defaultMap;
	
	fProtobufCache getCache(long channelId)
	{
		ChannelLevelProtobufCache map;
		synchronized (protoBufLookup)
		{
			map = protoBufLookup.get(channelId);
		}
		
		// A missing entry is built now; an unknown channel or a failed build still leaves null
		// here.
		if (map == null)
		{
			map = createCache(channelId, null);
		}
		// Created on any call that finds it null, even when a channel entry was found.
		if(defaultMap == null)
		{
			try 
			{
				defaultMap = new ChannelLevelProtobufCache("", (byte[][]) null);
			} 
			catch (Exception e) 
			{
				nConstants.logger.log("Could not initialise default protobuf cache.");
			}
		}
		// e.g. an id with no channel known to tlr gets the shared default rather than null.
		if (map == null)
		{
			return defaultMap;
		}
		else 
		{
			return map;		
		}
	}

	private ChannelLevelProtobufCache createCache(long channelId, ChannelLevelProtobufCache oldMap)
	{
		// Starts as the caller's previous cache, so that is what gets returned when no new cache
		// is built.
		ChannelLevelProtobufCache map = oldMap;
		synchronized (protoBufLookup) 
		{
			nConstants.logger.info("Initialising protobuf cache for " + channelId);
			nChannelList channel = tlr.getInstance().get_nChannel(channelId);
			if (channel == null)
			{
				nConstants.logger.info("Could not find channel for id: " + channelId);
			}
			else
			{
				nChannelAttributes attrs = channel.getAttributes();
				try 
				{
					if (attrs.getProtobufDescriptors() != null)
					{
						try 
						{
							map = new ChannelLevelProtobufCache(attrs.getProtobufType(), attrs.getProtobufDescriptors());
							nConstants.logger.info("Initialised protobuf cache for " + attrs.getFullName() + " id: " + channelId);
							// Stored only after construction succeeds; on an exception the map
							// keeps its old entry for this id.
							protoBufLookup.put(channelId, map);
						} 
						catch (Exception e) 
						{
							nConstants.logger.log("Could not initialise protobuf cache for " + attrs.getName() + ". Message: " + e.getMessage());
						}
					}
					else
					{
						try 
						{
							if (defaultMap == null)
							{
								defaultMap = new ChannelLevelProtobufCache("", (byte[][]) null);
							}
							// The entry points at the shared default, but map is not reassigned,
							// so the returned value stays oldMap.
							protoBufLookup.put(channelId, defaultMap);
						} 
						catch (Exception e) 
						{
							
							nConstants.logger.log("Could not initialise default protobuf cache. Message :" + e.getMessage());
						} 
					}
				} 
				catch (nIllegalArgumentException e) 
				{
					nConstants.logger.log("Could not initialise default protobuf cache. Message :" + e.getMessage());
				}
			}
		}
		return map;
	}

	public void removeCache(long id) 
	{
		synchronized (protoBufLookup)
		{
			if (protoBufLookup.get(id) != null)
			{
				protoBufLookup.remove(id);
				nConstants.logger.info("removing protobuf cache for " + id);
			}
		}
	}

	public void rebuild(long id) 
	{
		if (protoBufLookup.get(id) != null)
		{
			// Passes the current entry so that it stays in place when the new build fails.
			createCache(id, protoBufLookup.get(id));
		}		
	}

	private ProtobufCacheLookup()
	{
	}
}
