package com.zalvavio.nirvana.client;

/**
 * A serial durable: shared by several subscribers, but its events go out in order, the next one
 * only when the one before was acknowledged.
 */
public class nSerialDurable extends nIndexedDurable
{
	nSerialDurable(nChannel aChannel, String aName, long aUniqueId, long anInterval, boolean anActive, boolean aShared,
			long anAckSize, String aSelector)
	{
		super(aChannel, aName, aUniqueId, anInterval, anActive, aShared, anAckSize, aSelector);
		isSerial = true;
	}
}
