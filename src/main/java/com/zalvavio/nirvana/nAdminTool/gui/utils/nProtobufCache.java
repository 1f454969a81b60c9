/*
 * A protobuf cache whose overrides make builder allocation return null and turn the other allocate
 * and deallocate hooks into no-ops, so the remaining inherited behaviour, such as descriptor
 * lookup, is what callers use.
 */
package com.zalvavio.nirvana.nAdminTool.gui.utils;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.base.fProtobufCache;
import com.zalvavio.foundation.collections.ByteArrayWrapper;

import java.util.HashMap;

public class nProtobufCache extends fProtobufCache
{
	/**
	 * Package-private; it replaces the inherited map, keyed by wrapped byte arrays, that
	 * descriptor lookups read.
	 */
	void setLookup(HashMap<ByteArrayWrapper, Descriptors.Descriptor> lookup)
	{
		this.lookup = lookup;
	}
	
	public DynamicMessage.Builder allocateProtobufBuilder(byte[] protobufData)
    {
		return null;
    }

    public void deallocateProtobufBuilder(byte[] protobufData, DynamicMessage.Builder protobufBuilder)
    {
    }

    /**
     * Events are not given decoded dictionaries here, like the builders above.
     */
    public void allocateProtobufDict(fBaseEvent evt)
    {
    }

    public void deallocateProtobufDict(fBaseEvent evt)
    {
    }


}
