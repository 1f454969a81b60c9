/*
 * Wraps a single channel or queue so that JMS messages can be sent through it, either directly or
 * inside a transaction whose commit is confirmed. send converts each MessageImpl to an
 * nConsumeEvent and caches the last message and event, so that a repeated send of the same object
 * can reuse the event; it then publishes to the channel or pushes to the queue. sendSynchronous
 * stamps the headers and hands the batch to doCommit, which publishes into currentTx and calls
 * commitTX. commitTX keeps lastCommitFailed across calls, so a later attempt first asks the server
 * whether the earlier commit actually landed. currentTx is shared by these paths and is cleared by
 * cleanUp, by clearTransaction and on every exit from sendSynchronous.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nMaxBufferSizeExceededException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAlreadyCommittedException;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionException;
import com.zalvavio.nirvana.client.nTransactionFactory;
import com.zalvavio.nirvana.client.nTransactionIncompleteException;
import com.zalvavio.nirvana.client.nTransactionNotStartedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownTransactionIdException;

import java.util.Vector;

import javax.jms.JMSSecurityException;
import javax.jms.TransactionRolledBackException;

class ChannelHelper extends nAbstractChannel {
	private static final String CLASS_NAME = ChannelHelper.class.getSimpleName();
	static String sQueueObsoleteMessage = "This queue object is obsolete please perform a findQueue and discard this object";
	static String sChannelObsoleteMessage = "This channel object is obsolete please perform a findChannel and discard this object";
	/**
	 * Exactly one of myChannel and myQueue is non-null, as set by the constructor, and send uses
	 * it to choose between publish and push.
	 */
	private final nChannel myChannel;
	private final nQueue myQueue;
    /**
     * lastMessage, lastSent and lastChanges form the send cache: the last message object, the
     * event built from it, and its myChanges count at the time it went out.
     */
    private MessageImpl lastMessage = null;
    private nConsumeEvent lastSent = null;
    private int lastChanges = 0;
	private nTransaction currentTx = null;
	/**
	 * Set when a commit could not be confirmed; it stays true across calls until a later commitTX
	 * confirms the commit or the rollback of currentTx.
	 */
	private boolean lastCommitFailed = false;
	
	ChannelHelper(nAbstractChannel theObject)
	{
		super(theObject);
		// Any object that is not an nChannel is cast to nQueue, so any other channel type fails
		// here with a ClassCastException.
		if(theObject instanceof nChannel)
		{
			myChannel = (nChannel)theObject;
			myQueue = null;
		}
		else
		{
			myQueue = (nQueue)theObject;
			myChannel = null;
		}
	}
	
	protected nIllegalArgumentException createObsoleteException()
	{
		if(isQueue())
			return new nIllegalArgumentException(sQueueObsoleteMessage);
		else
			return new nIllegalArgumentException(sChannelObsoleteMessage);
	}
	
	nTransaction createTX() throws nTransactionException
	{
		// The transaction is bound to this helper through its attributes and is kept in currentTx,
		// where doCommit and commitTX pick it up.
		currentTx =  nTransactionFactory.create(new nTransactionAttributes(this));
		return currentTx;
	}
	/**
	 * Drops the cached message, the cached event and the transaction; lastChanges and
	 * lastCommitFailed keep their values.
	 */
	protected void cleanUp(){
	    lastMessage = null;
	    lastSent= null;
	    currentTx = null;		
	}
	protected void send(MessageImpl msg) throws nSessionNotConnectedException, nSecurityException, nSessionPausedException, nRequestTimedOutException, nMaxBufferSizeExceededException, JMSException, nIllegalArgumentException
	{
		if(isStoreObjectInvalid())
			throw createObsoleteException();
		// The user and application IDs are stamped on every send, including a resend of the same
		// object.
		updateMessageHeaderInfo(msg);	
		
		// Re-sending the same message object reuses the event converted last time. It is rebuilt
		// with a fresh header clone when message IDs are enabled or a reply-to is set; otherwise
		// it is rebuilt (on the message's own header) only when the body or properties changed
		// since, and else lastSent goes out again unchanged.
		if( (lastMessage != null) && (lastMessage == msg))
        { 
            if ( (!msg.hdr.jmsProducer.disableMessageID) || (msg.hdr.getReplyTo() != null))
            { 
                nConsumeEvent lSent = msg.convert();
                lSent.setHeader(msg.hdr.getHeader().getClone());
                lastMessage = msg;
                lastSent = lSent;
            }
            else if (msg.myChanges != lastChanges)
                lastSent = msg.convert();
        }
        else
        {       	
        	nConsumeEvent lSent = msg.convert();
            // With message IDs disabled, the event shares the message's own header; otherwise it
            // takes the header from getClone().
            if (!msg.hdr.jmsProducer.disableMessageID)
                lSent.setHeader(msg.hdr.getHeader().getClone());
            else
                lSent.setHeader(msg.hdr.getHeader());
            // A different message replaces the cache, and the previous message has its streams
            // released unless it was marked as sent.
            if ((lastMessage != null) && (!lastMessage.isSent))
                lastMessage.releaseStreams();
            lastMessage = msg;
            lastSent = lSent;
        }
		// Recorded after every send, so the next send of the same object can tell whether the
		// object changed.
		lastChanges = msg.myChanges;
		if (myChannel != null)
			myChannel.publish(lastSent);
		else
			myQueue.push(lastSent);
	}

	
	void sendSynchronous(MessageImpl msg) throws JMSException
	{
		// A single message goes through the batch path as a one-element array.
		sendSynchronous(new MessageImpl[]{msg});
	}
	
	void sendSynchronous(MessageImpl msg[]) throws JMSException
	{
		for(MessageImpl m:msg)
			updateMessageHeaderInfo(m);

		if(this.getTraceLogger().isTraceEnabled())
			getTraceLogger().trace("JMS> Publishing synchronously through a transaction & committing. eventsToSendCount=" + msg.length + ClientEventTraceLoggerContext.addClientConnectionInfo(getConnectionManager()), CLASS_NAME);
        
		try
		{
			doCommit(msg);
		}
		catch (javax.jms.JMSException t)
		{
			// A javax.jms exception is rewrapped as this package's JMSException, keeping its
			// message, its error code and its cause.
			throw (JMSException) new JMSException(t.getMessage(), t.getErrorCode()).initCause(t);
		}
		catch (nBaseClientException e)
		{
			throw (JMSException) new JMSException(e.getMessage(), e.getErrorCode()).initCause(e);
		}
		finally
		{
			// currentTx is cleared on success and on failure alike, so each synchronous send
			// starts a fresh transaction.
			currentTx = null;
		}
	}
	
	private void doCommit(MessageImpl msgs[]) throws javax.jms.JMSException,nExceededLimitException, nTransactionException, nMaxBufferSizeExceededException, nSessionPausedException, nSessionNotConnectedException, nSecurityException
	{
		// Only the first message's session is checked, and an empty array fails here with an
		// ArrayIndexOutOfBoundsException.
		if(!msgs[0].mySession.myCon.getNSession().isConnected())
			throw new javax.jms.JMSException(new nSessionNotConnectedException().getMessage());

		// When a transaction is already held, only the commit is repeated; msgs is not converted
		// or published again.
		if(currentTx!=null)
			commitTX();
		else
		{ 
			createTX();
			Vector<nConsumeEvent> events = new Vector<>();
			for (MessageImpl m:msgs)
				events.add(m.convert());
			currentTx.publish(events);
			commitTX();
		}
	}
	
	private void updateMessageHeaderInfo(MessageImpl msg)
	{
		msg.hdr.setUserID(msg.mySession.myCon.subject);
		msg.hdr.setAppID(msg.mySession.myCon.clientId);	
	}
	
	/**
	 * Returns normally only when the commit is confirmed or reported as already done. A rollback,
	 * an unconfirmed commit or a TTL expiry ends in an exception, and currentTx is cleared once
	 * the outcome is known.
	 */
	private void commitTX() throws javax.jms.JMSException, nExceededLimitException {
		try
		{
			boolean isCommitted = false;
			boolean isAborted = false;
			
			// After an earlier unconfirmed commit, the server is asked first. An incomplete or
			// unknown-transaction answer leaves isCommitted false and falls through to the abort
			// check.
			if(lastCommitFailed)
			{
				try
				{
					isCommitted = currentTx.isCommitted(true);
				}
				catch (nSessionNotConnectedException e) {throw new javax.jms.JMSException(e.getMessage());} 
				catch (nSessionPausedException e) { throw new javax.jms.JMSException(e.getMessage()); }
				catch (nRequestTimedOutException e) { throw new javax.jms.JMSException(e.getMessage()); }
				catch (nTransactionIncompleteException e){ } 
				catch (nUnknownTransactionIdException e) { }
				catch (Exception e) { throw new javax.jms.IllegalStateException(e.getMessage()); }

				if(isCommitted)
				{
					currentTx=null; 
					lastCommitFailed = false;
				}
				else
				{
					try
					{
						isAborted = currentTx.isAborted();
					}
					catch (Exception e){ isAborted = false; }
				}
			}
			// A transaction found to be aborted is dropped and reported as rolled back, with its
			// ID.
			if(isAborted)
			{
				long aTrxnId = currentTx.getTXID();
				currentTx = null;
				lastCommitFailed = false;
				throw new TransactionRolledBackException("Transaction Rolled Back : "+aTrxnId);
			}
			else 
			{
				if(!isCommitted)
				{
					try
					{
						currentTx.commit();
					}
					catch (nTransactionAlreadyCommittedException e)
					{
						// The server already holds the commit, so the transaction is dropped and
						// the call counts as a success.
						currentTx = null;
						return;
					}
					catch (nUnexpectedResponseException e)
					{
						if ((e.getMessage() != null) && e.getMessage().contains("Channel is full"))
						{
							// Retries the commit once per push wait limit until it succeeds or the
							// TTL elapses: with a TTL of 5000 and a wait limit of 1000, at most
							// five sleep-and-commit rounds run. Other unexpected responses inside
							// the loop are ignored. A second "Channel is full" leaves this catch
							// and surfaces from the outer handler as nExceededLimitException.
							boolean isLooping = true;
							long aTTL = currentTx.getAttributes().getTTL();
							long aTimeWaited = 0;
							while(isLooping && aTimeWaited < aTTL)
							{
								try
								{
									Thread.sleep(nConstants.getPushWaitLimit());
								}
								catch (InterruptedException e1) { Thread.currentThread().interrupt(); break; }
								aTimeWaited+= nConstants.getPushWaitLimit();
								try
								{
									currentTx.commit();
									isLooping = false;
								}catch (nUnexpectedResponseException innerE)
								{
									if ((innerE.getMessage() != null) && innerE.getMessage().contains("Channel is full"))
									{
										throw innerE;
									}
								}
							}
							if (isLooping && aTimeWaited >= aTTL)
							{
								throw new javax.jms.IllegalStateException("Transaction Error : TX Exceeded TTL " + aTTL + " " + currentTx.getTXID());
							}
						}
					}
					catch (nSecurityException e)
					{
						throw new JMSSecurityException(e.getMessage());
					}
					catch (Exception e)
					{
						try
						{
							// Any other failure may still have committed on the server, so that is
							// checked first; only an unconfirmed commit sets lastCommitFailed
							// before the exception is rethrown.
							if(currentTx.isCommitted(true))
							{
								currentTx=null; 
								lastCommitFailed = false;
								return;
							}
						}catch (Exception e1) { }
						lastCommitFailed = true;
						throw e;
					}
					try
					{
						// A commit call that returns is not taken as proof; the server state
						// decides whether currentTx is dropped or kept for the next attempt to
						// check.
						isCommitted = currentTx.isCommitted(false);
					
						if(!isCommitted) 
							lastCommitFailed = true;
						else
						{
							if(lastCommitFailed) 
								lastCommitFailed = false;
							currentTx=null;
						}
					}
					catch (Exception e)
					{
						isCommitted = false;
					}
					
					// currentTx stays set here, so a later commitTX can query it while
					// lastCommitFailed is true.
					if(!isCommitted)
						throw new javax.jms.IllegalStateException("Transaction Error : "+currentTx.getTXID());
				}
			}
		} 
		catch (nTransactionNotStartedException e)
		{
			throw new TransactionRolledBackException(e.getMessage());
		}
		catch (nUnexpectedResponseException e) 
		{
			// A full channel is reported to the caller as nExceededLimitException.
			if ((e.getMessage() != null) && e.getMessage().contains("Channel is full"))
			{
				throw (nExceededLimitException)nExceptionFactory.getException(nExceptionFactory.nExceededLimit,"Channel is full");
			}
		}
		catch (nBaseClientException e) 
		{
			throw (javax.jms.JMSException) new javax.jms.JMSException(e.getMessage(), e.getErrorCode()).initCause(e);
		} 
		catch (Exception e){
			throw (javax.jms.JMSException) new javax.jms.JMSException(e.getMessage()).initCause(e);
		}
	}	
	
	nTransaction getCurrentTx() {return currentTx;}
	/**
	 * Logs the transaction being discarded only when one exists and tracing is on.
	 */
	void clearTransaction() {
		if(currentTx != null && this.getTraceLogger().isTraceEnabled())
			this.getTraceLogger().trace( "Clearing " + currentTx.toString(), CLASS_NAME );
		currentTx = null;
	}
}
