package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import javax.jms.TemporaryTopic;

/**
 * Implementation of the TemporaryTopic.
 */
public class TemporaryTopicImpl extends TopicImpl implements TemporaryTopic
{
	private static final String CLASS_NAME = TemporaryTopicImpl.class.getSimpleName();

	/**
	 * Constructor
	 */
	public TemporaryTopicImpl()
	{
		super();
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		}
	}

	public TemporaryTopicImpl(String myRNAME)
	{
		super(myRNAME);
		// Replaces the slash form stored by the TopicImpl constructor, so this topic keeps the
		// name exactly as passed, e.g. "a.b" stays "a.b".
		this.myRNAME = myRNAME;
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		}
	}

	/**
	 * Constructor
	 *
	 * @param bytes
	 *            - the raw data
	 */
	public TemporaryTopicImpl(byte[] bytes)
	{
		super(bytes);
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
		}
	}

	/**
	 * The attributes naming the store of a temporary destination: channel names use '/' where
	 * the destination name uses '.', e.g. "a.b.c" becomes "a/b/c".
	 */
	static nChannelAttributes storeAttributes(String aName) throws nIllegalArgumentException
	{
		nChannelAttributes cha = new nChannelAttributes();
		cha.setName(aName.replace('.', '/'));
		cha.setType(nChannelAttributes.MIXED_TYPE);
		return cha;
	}

	/**
	 * Deletes the store of a temporary destination as a queue or as a channel. A paused session
	 * is resumed only for the delete, then paused again, also when the delete fails, so the caller
	 * still sees it paused.
	 */
	static void deleteStore(nSession aSession, nChannelAttributes aCha, boolean aQueue) throws nBaseClientException
	{
		boolean paused = aSession.isPaused();
		if (paused)
		{
			aSession.resume();
		}
		try
		{
			if (aQueue)
			{
				aSession.deleteQueue(aCha);
			}
			else
			{
				aSession.deleteChannel(aCha);
			}
		}
		finally
		{
			if (paused)
			{
				aSession.pause(true);
			}
		}
	}

	public void delete() throws javax.jms.JMSException
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".delete()");
		}

		// Channel-not-found, not-connected and timeout errors are caught and ignored, so delete
		// returns normally. Any other failure is rethrown as a JMSException with the cause linked.
		try 
		{
			// With no session or connection, delete does nothing.
			if (mySession != null && mySession.myCon != null)
			{
				// Holds the connection's monitor for the whole find, delete and re-check, so other
				// code locking the connection cannot interleave.
				synchronized(mySession.myCon)
				{
					nChannelAttributes cha = storeAttributes(getTopicName());
					nChannel chan = mySession.myCon.getNSession().findChannel(cha);
					// The trace logger is taken before the delete, while the channel can still be
					// found.
					StoreLogger storeLogger = null;
					if(chan != null) {
						storeLogger = chan.getTraceLogger();
					}
					deleteStore(mySession.myCon.getNSession(), cha, false);
					if(storeLogger != null && storeLogger.isInfoEnabled())
					{
						// Success is logged only if a second lookup no longer finds the channel.
						chan = mySession.myCon.getNSession().findChannel(cha);
						if (chan == null)
							storeLogger.info("JMS> Deleted topic successfully. " + ClientEventTraceLoggerContext.addChAttributesInfo(cha)
							+ ", conn=[ClientID="+mySession.myCon.getClientID(), CLASS_NAME);
					}
				}
			}
		}
		catch (nChannelNotFoundException ce)
		{
        } catch (nSessionNotConnectedException sp) 
        {
        } catch (nRequestTimedOutException te) {
		}
		catch (Exception e)
		{
			javax.jms.JMSException jmse = new javax.jms.JMSException("TopicSession: can't delete topic " + this.toString());
			jmse.setLinkedException(e);
			throw jmse;
		}
	}
}
