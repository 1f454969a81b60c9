package com.zalvavio.nirvana.client;

/**
 * An event whose data is a serialised protocol buffer message. The header marks it with message
 * type 6 and carries the name of the message type (getAttributes().getType()), with which the
 * channel's protobuf descriptors decode the data.
 */
public class nProtobufEvent extends nConsumeEvent
{
	/** Message type of protobuf events in the event header */
	public static final byte sProtobufMessageType = 6;

	/**
	 * @param aTag the event tag, or null
	 * @param aData the serialised message
	 * @param aMessageType the full name of the message type
	 */
	public nProtobufEvent(byte[] aTag, byte[] aData, byte[] aMessageType)
	{
		super(aTag, aData);
		getAttributes().setMessageType(sProtobufMessageType);
		getAttributes().setType(aMessageType);
	}

	/**
	 * @return the full name of the message type
	 */
	public String getTypeName()
	{
		byte[] type = getAttributes().getType();
		return (type == null) ? null : com.zalvavio.foundation.utils.fStringByteConverter.convert(type);
	}
}
