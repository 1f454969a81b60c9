package com.zalvavio.nirvana.client;

/**
 * Creates nProtobufEvents, as nConsumeEventFactory creates plain events.
 */
public final class nProtobufEventFactory
{
	private nProtobufEventFactory()
	{
	}

	/**
	 * @param aTag the event tag, or null
	 * @param aData the serialised message
	 * @param aMessageType the full name of the message type
	 * @param aTimeToLive the time to live of the event
	 * @param aPersistent whether the event is persistent
	 */
	public static nProtobufEvent create(byte[] aTag, byte[] aData, byte[] aMessageType, long aTimeToLive, boolean aPersistent)
	{
		nProtobufEvent event = new nProtobufEvent(aTag, aData, aMessageType);
		event.setTTL(aTimeToLive);
		event.setPersistant(aPersistent);
		return event;
	}
}
