package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import javax.jms.TemporaryQueue;

/**
 * Implementation of the TemporaryQueue: an auto-delete queue created by a session, deleted by
 * delete().
 */
public class TemporaryQueueImpl extends QueueImpl implements TemporaryQueue
{
	private static final long serialVersionUID = 1L;

	public TemporaryQueueImpl()
	{
		super();
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		}
	}

	public TemporaryQueueImpl(String myRNAME)
	{
		super(myRNAME);
		// The name is kept exactly as passed, as for TemporaryTopicImpl.
		this.myRNAME = myRNAME;
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		}
	}

	public TemporaryQueueImpl(byte[] bytes)
	{
		super(bytes);
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		}
	}

	/**
	 * Deletes the queue on the realm. Without a session or connection nothing happens; a queue
	 * that is already gone, a lost connection or a timeout are ignored.
	 */
	public void delete() throws javax.jms.JMSException
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".delete()");
		}
		try
		{
			if (mySession != null && mySession.myCon != null)
			{
				synchronized (mySession.myCon)
				{
					TemporaryTopicImpl.deleteStore(mySession.myCon.getNSession(), TemporaryTopicImpl.storeAttributes(getQueueName()), true);
				}
			}
		}
		catch (nChannelNotFoundException ce)
		{
		}
		catch (nSessionNotConnectedException sp)
		{
		}
		catch (nRequestTimedOutException te)
		{
		}
		catch (Exception e)
		{
			javax.jms.JMSException jmse = new javax.jms.JMSException("QueueSession: can't delete queue " + this.toString());
			jmse.setLinkedException(e);
			throw jmse;
		}
	}
}
