package com.zalvavio.nirvana.client;

/**
 * The durable subscriptions of one channel (nChannel.getDurableManager): look them up by name,
 * list, add and delete them.
 */
public class nDurableManager
{
	private final nChannel myChannel;

	protected nDurableManager(nChannel aChannel)
	{
		myChannel = aChannel;
	}

	/**
	 * @return the durable of that name
	 * @throws nNameDoesNotExistException if the channel has no durable of that name
	 */
	public nDurable get(String aName) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException,
			nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nNamedObject obj = myChannel.getNamedObject(aName);
		if (obj == null)
		{
			throw new nNameDoesNotExistException(aName);
		}
		return toDurable(obj);
	}

	/**
	 * @return all durables of the channel
	 */
	public nDurable[] getAll() throws nSecurityException, nSessionPausedException, nChannelNotFoundException, nSessionNotConnectedException,
			nRequestTimedOutException, nUnexpectedResponseException
	{
		nNamedObject[] objs = myChannel.getNamedObjects();
		if (objs == null)
		{
			return new nDurable[0];
		}
		nDurable[] all = new nDurable[objs.length];
		for (int i = 0; i < objs.length; i++)
		{
			all[i] = toDurable(objs[i]);
		}
		return all;
	}

	/**
	 * Creates a durable, or binds the existing durable of that name.
	 */
	public nDurable add(nDurableAttributes anAttributes) throws nIllegalArgumentException, nChannelNotFoundException, nRequestTimedOutException,
			nSessionPausedException, nSessionNotConnectedException, nSecurityException, nNameAlreadyBoundException, nUnexpectedResponseException,
			nSelectorParserException
	{
		return myChannel.myChannel.createDurable(anAttributes, true);
	}

	/**
	 * Deletes the durable on the server.
	 */
	public void delete(nDurable aDurable) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
			nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException
	{
		myChannel.delNamedObject(aDurable);
	}

	private nDurable toDurable(nNamedObject anObject)
	{
		if (anObject instanceof nDurable)
		{
			return (nDurable) anObject;
		}
		return nDurable.create(myChannel, anObject);
	}
}
