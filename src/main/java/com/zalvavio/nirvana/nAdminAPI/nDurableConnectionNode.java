package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.store.index.fStoreIndexConnectionStatus;

/**
 * Class representing a durable TX bound subscriber connection node
 * 
 * <p>
 * <b>DO NOT EXTEND THIS CLASS</b>
 * </p>
 * 
 * @see nConnectionNode
 * @see fStoreIndexConnectionStatus
 */
public class nDurableConnectionNode extends nConnectionNode
{
	/**
	 * Synonym for nConnectionNode. The nDurableConnectionNode class is an extension of nConnectionNode 
	 * and provides no further functionality. 
	 * 
	 * @param status the connection status information
	 */
	protected nDurableConnectionNode(fStoreIndexConnectionStatus status)
	{
		// Adds no state or behaviour. All status handling and notification stay in
		// nConnectionNode.
		super(status);
	}
}
