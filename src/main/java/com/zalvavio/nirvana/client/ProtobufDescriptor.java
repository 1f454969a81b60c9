package com.zalvavio.nirvana.client;

/**
 * A named protocol buffer descriptor set a channel can decode its protobuf events with.
 */
public class ProtobufDescriptor
{
	private final String myName;
	private final byte[] myData;

	/**
	 * @param aName the name of the descriptor
	 * @param aData the serialised FileDescriptorSet
	 */
	public ProtobufDescriptor(String aName, byte[] aData)
	{
		myName = aName;
		myData = aData;
	}

	public String getName()
	{
		return myName;
	}

	public byte[] getData()
	{
		return myData;
	}
}
