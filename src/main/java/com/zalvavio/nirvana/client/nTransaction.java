package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * The nTransaction class is the mechanism which EDA uses to provide the 
 * concept of a sequential set of messages.  
 * 
 * Transactions offer such a unique set of features that the developer should 
 * consider reviewing the user guide section on Transactions before continuing 
 * with their use.
 */
public class nTransaction
{
	/**
	 * Copied from the attributes at construction, so a later setTimeout on the attributes does not
	 * affect this transaction.
	 */
	private long myTimeout = 0;
	private nTransactionAttributes myAttributes;
	private nSession mySession;
	private long myTXId = 0;
    private long myChannelId;
    /**
     * Holds the first batch of a non-XA transaction until a second publish or the commit sends it.
     * Otherwise it is null.
     */
    private Vector myPublishStorage = null;
    private boolean isFirstPublish = true;
    /**
     * True once a request carrying this id has been sent or the id was adopted.
     */
    private boolean hasPublished = false;
    private boolean hasCommitted = false;
    private boolean hasAborted = false;
    private long myStartEID = 0;
    private long myEndEID = 0;
    private final boolean isXA;
    
		
	/**
	 * getStartEID returns the starting event id of the transaction for it to be able to 
	 * request the transaction again
	 * @return the starting event id
	 * @throws nTransactionNotCommittedException the transaction has not yet been committed
	 * 
	 */
	public long getStartEID() throws nTransactionNotCommittedException
	{
		// Valid only after this object has recorded a commit.
		if (!hasCommitted)
			throw new nTransactionNotCommittedException();
		return myStartEID;
	}
	
	/**
	 * getEndEID returns the ending event id of the transaction 
	 * for it to be able to request the transaction again
	 * @return the ending event id
	 * @throws nTransactionNotCommittedException the transaction has not yet been committed
	 * 
	 */
	public long getEndEID() throws nTransactionNotCommittedException
	{
		if (!hasCommitted)
			throw new nTransactionNotCommittedException();
		return myEndEID;
	}
	
	/**
	 * getTXID returns the transaction ID of this transaction
	 * @return the transaction id
	 * 
	 */
	public long getTXID( )
	{
		return myTXId;
	}

	/**
	 * getAttributes returns the transaction attributes of this transaction
	 * @return the transaction attributes
	 * 
	 */
	public nTransactionAttributes getAttributes( )
	{
		return myAttributes;
	}
	
	/**
	 * Abort the transaction.  No message published since the Transaction was constructed
	 * will be published to the channel.
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nChannelNotFoundException the channel from the attributes could not be found
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nUnexpectedResponseException an unexpected response was delivered from the server
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nTransactionNotStartedException The transaction is not started
	 * @throws nTransactionNoSuchTXIDException a transaction with this ID could not be found
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void Abort()
		throws nSessionNotConnectedException, nRequestTimedOutException, nChannelNotFoundException, nSecurityException,
		nUnexpectedResponseException, nSessionPausedException, nTransactionNotStartedException, nTransactionNoSuchTXIDException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException,
		nMaxBufferSizeExceededException
	{
		abort();
	}
	
	/**
	 * Abort the transaction.  No message published since the Transaction was constructed
	 * will be published to the channel.
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nChannelNotFoundException the channel from the attributes could not be found
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nUnexpectedResponseException an unexpected response was delivered from the server
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nTransactionNotStartedException The transaction is not started
	 * @throws nTransactionNoSuchTXIDException a transaction with this ID could not be found
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void abort()
		throws nSessionNotConnectedException, nRequestTimedOutException, nChannelNotFoundException, nSecurityException,
		nUnexpectedResponseException, nTransactionNotStartedException, nTransactionNoSuchTXIDException, nTransactionAlreadyCommittedException, nSessionPausedException, nTransactionAlreadyAbortedException,
		nMaxBufferSizeExceededException
	{
		commitOrAbortAndConfirm(false, myTimeout, -1);
	}
	
	/**
	 * Commit the transaction.  Publish all messages that have been publishes as part of the transaction 
	 * to the channel specified in nTransactionAttributes.
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionNotStartedException The transaction is not started
	 * @throws nUnexpectedResponseException an unexpected response was delivered from the server
	 * @throws nChannelNotFoundException the channel from the attributes could not be found
	 * @throws nTransactionNoSuchTXIDException a transaction with this ID could not be found
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void Commit()
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException , nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException
	{
		commit();
	}
	
	/**
	 * Commit the transaction.  Publish all messages that have been publishes as part of the transaction 
	 * to the channel specified in nTransactionAttributes.
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionNotStartedException The transaction is not started
	 * @throws nUnexpectedResponseException an unexpected response was delivered from the server
	 * @throws nChannelNotFoundException the channel from the attributes could not be found
	 * @throws nTransactionNoSuchTXIDException a transaction with this ID could not be found
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void commit()
	throws nSessionNotConnectedException, nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nSessionPausedException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException
	{
		// -1 means no scheduled time, so the commit takes effect at once.
		commitOrAbortAndConfirm(true, myTimeout, -1);
	}	
	
	/**
	 * Commit the transaction.  Publish all messages that have been publishes as part of the transaction 
	 * to the channel specified in nTransactionAttributes.
	 * @param date - The time to attempt the commit
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionNotStartedException The transaction is not started
	 * @throws nUnexpectedResponseException an unexpected response was delivered from the server
	 * @throws nChannelNotFoundException the channel from the attributes could not be found
	 * @throws nTransactionNoSuchTXIDException a transaction with this ID could not be found
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void Commit(Date date)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException , nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException
	{
		commit(date);
	}
	
	/**
	 * Commit the transaction.  Publish all messages that have been publishes as part of the transaction 
	 * to the channel specified in nTransactionAttributes.
	 * @param date - The time to attempt the commit
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionNotStartedException The transaction is not started
	 * @throws nUnexpectedResponseException an unexpected response was delivered from the server
	 * @throws nChannelNotFoundException the channel from the attributes could not be found
	 * @throws nTransactionNoSuchTXIDException a transaction with this ID could not be found
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void commit(Date date)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException
	{
	    // The date becomes a delay from now. A date 5000 ms ahead gives commitDelay 5000. A date
	    // in the past gives a negative delay, which is sent as an immediate commit.
	    Date now = new Date();
	    commit(date.getTime() - now.getTime());
	}	
	
	/**
	 * Commit the transaction.  Publish all messages that have been publishes as part of the transaction 
	 * to the channel specified in nTransactionAttributes.
	 * @param commitDelay - The time to attempt the commit in milliseconds from this method call
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionNotStartedException The transaction is not started
	 * @throws nUnexpectedResponseException an unexpected response was delivered from the server
	 * @throws nChannelNotFoundException the channel from the attributes could not be found
	 * @throws nTransactionNoSuchTXIDException a transaction with this ID could not be found
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void Commit(long commitDelay)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException
	{
		commit(commitDelay);
	}
	
	/**
	 * Commit the transaction.  Publish all messages that have been publishes as part of the transaction 
	 * to the channel specified in nTransactionAttributes.
	 * @param commitDelay - The time to attempt the commit in milliseconds from this method call
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionNotStartedException The transaction is not started
	 * @throws nUnexpectedResponseException an unexpected response was delivered from the server
	 * @throws nChannelNotFoundException the channel from the attributes could not be found
	 * @throws nTransactionNoSuchTXIDException a transaction with this ID could not be found
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void commit(long commitDelay)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException
	{
		commitOrAbortAndConfirm(true, myTimeout, commitDelay);
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested to be aborted has been aborted
	 * @return if the transaction has been aborted
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nSessionPausedException the session is paused
	 * @throws nTransactionIncompleteException the transaction has not yet been committed
	 */
	public boolean IsAborted()
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionIncompleteException
	{
		return isAborted();
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested to be aborted has been aborted
	 * @return if the transaction has been aborted
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nSessionPausedException the session is paused
	 * @throws nTransactionIncompleteException the transaction has not yet been committed
	 */
	public boolean isAborted()
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionIncompleteException
	{
		// Once either flag is set, the local state answers without asking the server.
		if (hasCommitted  || hasAborted)
		{
			return hasAborted;
		}
		// While all events are still held locally, the server does not know this transaction id.
		if (!hasPublished)
		{
			throw new nTransactionIncompleteException("The transaction has not been constructed with the server");
		}
		// Unlike isCommitted(), the server's answer is not copied into the local flags.
		nTXIsCommitted txrc = new nTXIsCommitted(myTXId);
		nEvent event = mySession.writeEvent(txrc);
		if (event instanceof nTXIsCommitted)
		{
			return ((nTXIsCommitted)event).isAborted();
		}
		else
		{
			// Any other reply reads as not aborted.
			return false;
		}
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested has been committed
	 * @return if the transaction has been committed
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException the session is paused
	 * @throws nUnknownTransactionIdException the server does not know about the transaction ID specified
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionIncompleteException the transaction has not yet been committed
	 */
	public boolean IsCommitted()
	throws nSessionNotConnectedException, nSessionPausedException, nUnknownTransactionIdException, nRequestTimedOutException, nTransactionIncompleteException
	{
		return isCommitted();
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested has been committed
	 * @return if the transaction has been committed
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException the session is paused
	 * @throws nUnknownTransactionIdException the server does not know about the transaction ID specified
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionIncompleteException the transaction has not yet been committed
	 */
	public boolean isCommitted()
	throws nSessionNotConnectedException, nSessionPausedException, nUnknownTransactionIdException, nRequestTimedOutException, nTransactionIncompleteException
	{
		if (hasCommitted || hasAborted)
		{
			return hasCommitted;
		}
		if (!hasPublished)
		{
			throw new nTransactionIncompleteException("The transaction has not been constructed with the server " + getTXID());
		}
		nTXIsCommitted txrc = new nTXIsCommitted(myTXId);
		nEvent event = mySession.writeEvent(txrc);
		if (event instanceof nTXIsCommitted)
		{
			nTXIsCommitted rc = (nTXIsCommitted)event;
			// The flags are taken from the reply before the key check, so they are updated even
			// when the id turns out to be unknown. A key of 0 is what marks an unknown id.
			hasCommitted = ((nTXIsCommitted)event).isCommitted();
			hasAborted = ((nTXIsCommitted)event).isAborted();
			if (rc.getKey() == 0)
			{
				throw new nUnknownTransactionIdException();
			}
			return hasCommitted;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested to be aborted has been aborted
	 * If passed in false, the client will check with its local state for the abort
	 * @param sendServer Should this check with the local client or with the server
	 * @return if the transaction has been aborted
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nSessionPausedException the session is paused
	 * @throws nTransactionIncompleteException the transaction has not yet been committed
	 */
	public boolean IsAborted(boolean sendServer)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionIncompleteException
	{
		return isAborted(sendServer);
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested to be aborted has been aborted
	 * If passed in false, the client will check with its local state for the abort
	 * @param sendServer Should this check with the local client or with the server
	 * @return if the transaction has been aborted
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nSessionPausedException the session is paused
	 * @throws nTransactionIncompleteException the transaction has not yet been committed
	 */
	public boolean isAborted(boolean sendServer)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionIncompleteException
	{
		// true always asks the server, even when the local state already shows an outcome. false
		// falls back to isAborted(), which still asks the server while neither flag is set.
		if (sendServer)
		{
			if (!hasPublished)
			{
				throw new nTransactionIncompleteException("The transaction has not been constructed with the server");
			}
			nTXIsCommitted txrc = new nTXIsCommitted(myTXId);
			nEvent event = mySession.writeEvent(txrc);
			if (event instanceof nTXIsCommitted)
			{
				return ((nTXIsCommitted)event).isAborted();
			}
			else
			{
				return false;
			}
		}
		else
		{
			return isAborted();
		}
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested has been committed
	 * If passed in false, the client will check with its local state for the commit
	 * @param sendServer Should this check with the local client or with the server
	 * @return if the transaction has been committed
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException the session is paused
	 * @throws nUnknownTransactionIdException the server does not know about the transaction ID specified
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionIncompleteException the transaction has not yet been committed
	 */
	public boolean IsCommitted(boolean sendServer)
	throws nSessionNotConnectedException, nSessionPausedException, nUnknownTransactionIdException, nRequestTimedOutException, nTransactionIncompleteException
	{
		return isCommitted(sendServer);
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested has been committed
	 * If passed in false, the client will check with its local state for the commit
	 * @param sendServer Should this check with the local client or with the server
	 * @return if the transaction has been committed
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException the session is paused
	 * @throws nUnknownTransactionIdException the server does not know about the transaction ID specified
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nTransactionIncompleteException the transaction has not yet been committed
	 */
	public boolean isCommitted(boolean sendServer)
	throws nSessionNotConnectedException, nSessionPausedException, nUnknownTransactionIdException, nRequestTimedOutException, nTransactionIncompleteException
	{
		if (sendServer)
		{
			if (!hasPublished)
			{
				throw new nTransactionIncompleteException("The transaction has not been constructed with the server " + getTXID());
			}
			nTXIsCommitted txrc = new nTXIsCommitted(myTXId);
			nEvent event = mySession.writeEvent(txrc);
			if (event instanceof nTXIsCommitted)
			{
				// The key is checked before the flags are updated, so an unknown id leaves the
				// local state unchanged. isCommitted() does the reverse.
				if (((nTXIsCommitted)event).getKey() == 0)
				{
					throw new nUnknownTransactionIdException();
				}
				hasCommitted = ((nTXIsCommitted)event).isCommitted();
				hasAborted = ((nTXIsCommitted)event).isAborted();
				return hasCommitted;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return isCommitted();
		}
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested to be aborted has been aborted
	 * @param channel channel
	 * @param txid txid
	 * @return if the transaction has been aborted
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nSessionPausedException the session is paused
	 * @throws nTransactionException transaction exception
	 */
	public static boolean IsAborted(nAbstractChannel channel, long txid)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionException
	{
		// The attributes are built only to reach the channel's session. No local state is read or
		// written, and an unknown id is not detected.
		nTransactionAttributes ta = new nTransactionAttributes(channel);
		nTXIsCommitted txrc = new nTXIsCommitted(txid);
		nEvent event = ta.getChannel().myChannel.mySession.writeEvent(txrc);
		if (event instanceof nTXIsCommitted)
		{
			return ((nTXIsCommitted)event).isAborted();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Attempts to direct to the nirvana sever if the transaction requested to be commited has been commited
	 * @param channel channel
	 * @param txid txid
	 * @return if the transaction has been commited
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nRequestTimedOutException the request has timed out
	 * @throws nSessionPausedException the session is paused
	 * @throws nTransactionException transaction exception
	 */
	public static boolean IsCommitted(nAbstractChannel channel, long txid)
	throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nTransactionException
	{
		// No local state is read or written, and an unknown id is not detected.
		nTransactionAttributes ta = new nTransactionAttributes(channel);
		nTXIsCommitted txrc = new nTXIsCommitted(txid);
		nEvent event = ta.getChannel().myChannel.mySession.writeEvent(txrc);
		if (event instanceof nTXIsCommitted)
		{
			return ((nTXIsCommitted)event).isCommitted();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Push a nirvana event onto the channel.  If the transaction is an XA transaction
	 * publish will be sent to the server immediately, otherwise it will be cached and
	 * sent in one large publish with the commit
	 * @param ev the event to be published
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionNoEventsException no events have been included with this publish request
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void push(nConsumeEvent ev) 
	throws nSessionNotConnectedException, nSessionPausedException, nTransactionAlreadyCommittedException, nTransactionNoEventsException, nSecurityException, nTransactionAlreadyAbortedException
	{
		publish(ev);
	}
	
	/**
	 * Pulbish a nirvana event onto the channel.  If the transaction is an XA transaction
	 * publish will be sent to the server immediately, otherwise it will be cached and
	 * sent in one large publish with the commit
	 * @param ev the event to be published
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void publish(nConsumeEvent ev) 
	throws nSessionNotConnectedException, nSessionPausedException, nTransactionAlreadyCommittedException, nSecurityException, nTransactionAlreadyAbortedException
	{
		com.zalvavio.foundation.collections.Vector v = new com.zalvavio.foundation.collections.Vector();
		v.addElement(ev);
		// The vector always holds one element, so nTransactionNoEventsException cannot occur here.
		try
		{
			publish(v);
		}
		catch (nTransactionNoEventsException ne)
		{
		}
	}
	
	/**
	 * publish an event data dict
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void publish(String dataType, Document d) throws nSessionNotConnectedException, nSessionPausedException, nTransactionAlreadyCommittedException, nSecurityException, nTransactionAlreadyAbortedException
	{
		nConsumeEvent e = new nConsumeEvent(dataType,d);
		publish(e);
	}
	

	/**
	 * publish a vector of events data dict
	 * @param events A vector of nConsumeEvent
	 * @throws nSessionNotConnectedException the nirvana server is not currently connected
	 * @throws nSessionPausedException The channel write is blocked, the session is paused. 
	 * @throws nTransactionAlreadyCommittedException The transaction was already committed
	 * @throws nTransactionNoEventsException no events have been included with this publish request
	 * @throws nSecurityException there was security problem with the publish
	 * @throws nTransactionAlreadyAbortedException The transaction was already aborted
     */
	public void publish(Vector events) 
	throws nSessionNotConnectedException, nTransactionAlreadyCommittedException, nTransactionNoEventsException, nSecurityException, nSessionPausedException, nTransactionAlreadyAbortedException
	{
		if (hasCommitted)
		{
			throw new nTransactionAlreadyCommittedException(" tx id " + myTXId);
		}
		if (hasAborted)
		{
			throw new nTransactionAlreadyAbortedException(" tx id " + myTXId);
		}
		// An empty vector throws before the first-batch logic, so it never becomes the held batch.
		if (events.size() == 0)
		{
			throw new nTransactionNoEventsException();
		}
		// XA transactions send every batch at once. A non-XA transaction holds back only its first
		// batch, so a transaction with a single publish reaches the server in one request together
		// with its commit.
		if (isXA || !isFirstPublish)
		{
			// The held first batch is sent ahead of the current one so the publish order is kept.
			// The field is cleared before the recursive call, so that call takes the sending path
			// and does not find the batch again.
			if (myPublishStorage != null)
			{
				Vector v = myPublishStorage;
				myPublishStorage = null;
				publish(v);
			}
			
			// Set before the write, so a failed write still sends status queries and commit to the
			// server. A commit then sends only nTXCommit.
			hasPublished = true;
			
			com.zalvavio.foundation.collections.Vector converted = new com.zalvavio.foundation.collections.Vector();
		
		    long uid = myChannelId;
		    nMessageSigner signer = myAttributes.getSigner();
		    // Entries that are not nConsumeEvent are passed through unchanged.
		    for (int i = 0; i < events.size(); i++) 
		    {
		    	Object obj = events.elementAt(i);
		    	if (obj instanceof nConsumeEvent)
		    	{
			        converted.add(nConsumeEventConverter.nConsumeEventToPublishRequest((nConsumeEvent) events.elementAt(i), signer, uid, mySession.cloneDictionary));
		    	}
		    	else
		    	{
		    		converted.add(obj);
		    	}
		    }
			
			nTXPublishRequest rc = new nTXPublishRequest(myChannelId, myTXId, converted, myAttributes.getTTL());
			// A timeout on this write is swallowed and publish returns normally. A problem shows
			// only when commit or a status query runs.
			try {
				mySession.writeEvent(rc);
			} catch (nRequestTimedOutException e) {
				//Ignore
			}
		}
		else
		{
			// The caller's Vector is kept, not copied, so changes made to it before the next
			// publish or commit change what is sent. Nothing goes to the server yet, so
			// hasPublished stays false.
			isFirstPublish = false;
			myPublishStorage = events;
		}
	}

	/**
	 * Create a transaction.
	 * @param attributes - The attributes of the transaction to construct
	 */
	protected nTransaction(nTransactionAttributes attributes, boolean hasPublishedXA)
	{
		// In XA mode every publish is sent to the server immediately.
		isXA = hasPublishedXA;
		myAttributes = attributes;
		mySession = myAttributes.getChannel().myChannel.mySession;
		// Each new transaction takes a fresh id from the session.
		myTXId = mySession.getNextTXId();
		myChannelId = myAttributes.getChannel().myChannel.getChannelAttributes().getUniqueId();
		myTimeout = myAttributes.getTimeout();
	}
	
	/**
	 * Create a transaction.
	 * @param attributes - The attributes of the transaction to construct
	 */
	protected nTransaction(nTransactionAttributes attributes)
	{
		isXA = false;
		myAttributes = attributes;
		mySession = myAttributes.getChannel().myChannel.mySession;
		myTXId = mySession.getNextTXId();
		myChannelId = myAttributes.getChannel().myChannel.getChannelAttributes().getUniqueId();
		myTimeout = myAttributes.getTimeout();
	}

	/**
	 * Create a transaction using a previously allocated transaction id.
	 * @param attributes - The attributes of the transaction to construct
	 * @param transactionId - The previously allocated transaction id
	 */
	protected nTransaction(nTransactionAttributes attributes, long transactionId)
	{
		isXA = false;
		myAttributes = attributes;
		mySession = myAttributes.getChannel().myChannel.mySession;
		myTXId = transactionId;
		myChannelId = myAttributes.getChannel().myChannel.getChannelAttributes().getUniqueId();
		// An adopted id is treated as already known to the server. Status queries, commit and
		// abort therefore go straight to the server.
		hasPublished = true;
		myTimeout = myAttributes.getTimeout();
	}

	private void doAbort()
		throws nSessionNotConnectedException, nRequestTimedOutException, nChannelNotFoundException, nSecurityException, 
			nUnexpectedResponseException, nTransactionNotStartedException, nTransactionNoSuchTXIDException, nTransactionAlreadyCommittedException, nSessionPausedException, nTransactionAlreadyAbortedException
	{
		if (hasPublished)
		{
			// The flags are set before the request is written. If the write throws or the server
			// replies with an error, this object still reports aborted, and later publish and
			// commit calls are refused.
			hasCommitted = false;
			hasAborted = true;
			
			nEvent request = new nTXAbort(myChannelId, myTXId, myAttributes.getTTL());
			nEvent event = mySession.writeEvent(request);
			// Only an nTXAbort reply confirms the abort. Security replies and the two known
			// exception ids are mapped. Anything else becomes
			// nUnexpectedResponseException("abort"), which the retry loop does not retry.
			if (event instanceof nTXAbort)
			{
				return;
			}
			if (event instanceof nSecurity)
			{
				nSecurity s = (nSecurity)event;
				throw new nSecurityException(s.getMessage());
			}
			if (event instanceof nExceptionEvent)
			{
				nExceptionEvent exception = (nExceptionEvent)event;
				nBaseClientException e = nExceptionFactory.getException(exception.getExceptionId(), exception.getMessage());
				if (e instanceof nChannelNotFoundException)
				{
					throw (nChannelNotFoundException)e;
				}
				if (e instanceof nTransactionNoSuchTXIDException)
				{
					throw (nTransactionNoSuchTXIDException)e;
				}
			}
			throw new nUnexpectedResponseException("abort");
		}
		else
		{
			// Nothing has reached the server, so aborting is purely local. The stored batch is
			// never sent, because commit now refuses with nTransactionAlreadyAbortedException.
			if (myPublishStorage == null)
			{
				throw new nTransactionNotStartedException();
			}
			if (hasAborted)
			{
				throw new nTransactionAlreadyAbortedException(" tx id " + myTXId);
			}
			if (hasCommitted)
			{
				throw new nTransactionAlreadyCommittedException(" tx id " + myTXId);
			}
			hasCommitted = false;
			hasAborted = true;
			return;
		}	
	}
	
	
	private void doCommit(long commitDelay) 
	throws nSessionNotConnectedException, nRequestTimedOutException, nTransactionNotStartedException, nUnexpectedResponseException, nSessionPausedException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException
	{
		// -1 means commit at once. A positive delay becomes an absolute time computed when the
		// request is built, so each retry moves it later. For example, commitDelay 5000 at time
		// 1,000,000 gives eventTime 1,005,000. A zero or negative delay sends -1.
		long eventTime = -1;
		if (commitDelay > 0)
		{
			eventTime = new Date().getTime() + commitDelay;
		}
		writeCommitRequest(new nTXCommit(myChannelId, myTXId, myAttributes.getTTL(), eventTime));
	}

	private void publishCommit(long commitDelay) 
	throws nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSessionPausedException, nSecurityException
	{
		com.zalvavio.foundation.collections.Vector converted = new com.zalvavio.foundation.collections.Vector();
	
	    long uid = myChannelId;
	    nMessageSigner signer = myAttributes.getSigner();
	    for (int i = 0; i < myPublishStorage.size(); i++) 
	    {
	    	Object obj = myPublishStorage.elementAt(i);
	    	if (obj instanceof nConsumeEvent)
	    	{
		        converted.add(nConsumeEventConverter.nConsumeEventToPublishRequest((nConsumeEvent) obj, signer, uid, mySession.cloneDictionary));
	    	}
	    	else
	    	{
	    		converted.add(obj);
	    	}
	    }
		// Set before the write, so if the write fails the retry loop's status query is sent to the
		// server instead of failing locally.
		hasPublished = true;
		
		long eventTime = -1;
		if (commitDelay > 0)
		{
			eventTime = new Date().getTime() + commitDelay;
		}
		nTXPublishCommit rc = new nTXPublishCommit(myChannelId, converted, myTXId, myAttributes.getTTL(), eventTime);
		writeCommitRequest(rc);
	}
	
	private void writeCommitRequest(nEvent request) throws nRequestTimedOutException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nUnexpectedResponseException

	{
		nEvent event = mySession.writeEvent(request);
		if (event instanceof nTXCommit)
		{
			nTXCommit commit = (nTXCommit)event;
			// The event id range is recorded only here. A commit that is confirmed by a later
			// status query sets hasCommitted without it, and getStartEID and getEndEID then return
			// 0.
			myStartEID = commit.getStartEID();
			myEndEID = commit.getEndEID();
			hasCommitted = true;
			hasAborted = false;
			return;
		}
		if (event instanceof nSecurity)
		{
			nSecurity s = (nSecurity)event;
			throw new nSecurityException(s.getMessage());
		}
		if (event instanceof nExceptionEvent)
		{
			nExceptionEvent exception = (nExceptionEvent)event;
			nBaseClientException e = nExceptionFactory.getException(exception.getExceptionId(), exception.getMessage());
			if (e instanceof nChannelNotFoundException)
			{
				throw (nChannelNotFoundException)e;
			}
			if (e instanceof nTransactionNoSuchTXIDException)
			{
				throw (nTransactionNoSuchTXIDException)e;
			}
			// The server's message is kept in the text because the retry loop searches it for
			// "Channel is full".
			throw new nUnexpectedResponseException("Problem : "+exception.getMessage());
		}
		throw new nUnexpectedResponseException("Problem : " + event.toString());
	}

	private void commitOrAbortAndConfirm(boolean isCommit, long timeout, long commitDelay) 
	throws nTransactionNotStartedException, nUnexpectedResponseException, nSessionPausedException, nChannelNotFoundException, nTransactionNoSuchTXIDException, nSecurityException, nTransactionAlreadyCommittedException, nTransactionAlreadyAbortedException, nSessionNotConnectedException, nRequestTimedOutException
	{
		// Commit and abort are one-shot: once either flag is set, both throw.
		if (hasAborted)
		{
			throw new nTransactionAlreadyAbortedException(" tx id " + myTXId);
		}
		if (hasCommitted)
		{
			throw new nTransactionAlreadyCommittedException(" tx id " + myTXId);
		}
		// With nothing sent and nothing stored there are no events, so there is nothing to commit
		// or abort.
		if (!hasPublished)
		{
			if (myPublishStorage == null)
			{
				throw new nTransactionNotStartedException();
			}
		}
		long endTime = 0;

		boolean alreadyDeliverd = true;
		boolean alreadyDeliverdLoop = true;
		/**
		 * If the timeout that was specified is negative then that means the call waits "forever" for
		 * the transaction to commit rather then for a specific amount of time.
		 */
		if (timeout < 0)
		{
			// Any negative timeout waits without limit, not only -1. timeout is also set to
			// Long.MAX_VALUE so the timeout == 0 bail-outs never apply.
			endTime = Long.MAX_VALUE;
			timeout = Long.MAX_VALUE;
		}
		else
		{
			// For example, timeout 30000 at time 1,000,000 gives endTime 1,030,000. Timeout 0
			// gives an endTime equal to now, so only the first pass is made.
			endTime = System.currentTimeMillis() + timeout;
		}
		
		
		// Operator precedence makes this (alreadyDeliverd && before endTime) ||
		// alreadyDeliverdLoop. The first pass therefore always runs, even when timeout is 0 and
		// endTime already equals the current time. Later passes run only while nothing is
		// confirmed and the deadline has not passed.
		while (alreadyDeliverd 						/*Still keep on going if the Transaction wasn't already delievered*/
				&& (endTime > System.currentTimeMillis()) 	/*Still keep going if the system time is under endtime*/
				|| (alreadyDeliverdLoop))					/*Still going if this is the first go around in the transaction*/
		{
			try
			{
				// Every pass after the first asks the server whether an earlier attempt already
				// took effect before sending again. This way a reply lost to a disconnect does not
				// lead to a second commit or abort. Any failure of that query is ignored and the
				// request is sent again.
				if (alreadyDeliverdLoop == false)
				{
					try
					{
						/**
						 * We only want to check to see if the Txn has failed if it has already been sent
						 */
						if (isCommit)
						{
							if (isCommitted(true) == true)
							{
								return;
							}
							
						}
						else
						{
							if (isAborted(true) == true)
							{
								return;
							}
						}
					}
					catch (Exception e)
					{
						/**
						 * If this has failed then we want to retry the loop and send the info off again
						 */
					}
				}
				if (isCommit)
				{
					// A stored first batch means none of the events have reached the server, so
					// they go together with the commit in one nTXPublishCommit. Otherwise the
					// events are already on the server and only nTXCommit is sent.
					// myPublishStorage is not cleared here, so a retry resends the same batch.
					if (myPublishStorage != null)
					{
						publishCommit(commitDelay);
					}
					else
					{
						doCommit(commitDelay);
					}
				}
				else
				{
					doAbort();
				}
				alreadyDeliverd = false;
				// alreadyDeliverd false skips the final status query after the loop.
				break;
			} 
			catch (nSessionNotConnectedException e)
			{
				// Marks that a request may already have been sent, so the next pass checks its
				// status first.
				alreadyDeliverdLoop = false;
				/**
				 * Check to see if we have gone over the timeout if so stop now
				 */
				if (endTime <= System.currentTimeMillis())
				{
					throw e;
				}
				/**
				 * If the timeout is "0" then we want to bail immediatly
				 */
				if (timeout == 0)
				{
					throw e;
				}
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e2)
				{
					Thread.currentThread().interrupt();
					throw e;
				}
				// Waits in slices of nConstants.getPushWaitLimit() until the session is connected
				// again or the deadline passes. The 100 ms sleeps on either side put at least 200
				// ms between attempts, even when the session reconnects at once. An interrupt ends
				// the wait and rethrows the exception.
				while (!mySession.isConnected() && (endTime > System.currentTimeMillis()))
				{
					synchronized (this)
					{
						try
						{
							this.wait(nConstants.getPushWaitLimit());
						} catch (InterruptedException e1)
						{
							Thread.currentThread().interrupt();
							throw e;
						}
					}
				}
				try
				{ 
					Thread.sleep(100);
				} 
				catch (InterruptedException e1)
				{
					Thread.currentThread().interrupt();
					throw e;
				}
			}
			catch (nUnexpectedResponseException e)
			{
				/**
				 * If the timeout is 0 then we want to bail straight away
				 */
				if (timeout == 0)
				{
					throw e;
				}
				/**
				 * If our message isn't "channel is full" then we want to bail
				 */
				if (e.getMessage() != null && e.getMessage().indexOf("Channel is full") > -1)
				{
					/**
					 * If the channel is full though we want to wait the required time and then try to publish into the channel again
					 */
					synchronized (this)
					{
						try
						{
							// The deadline is checked only after this wait, so one wait can run
							// past endTime.
							this.wait(nConstants.getPushWaitLimit());
						} catch (InterruptedException e1)
						{
							Thread.currentThread().interrupt();
							throw e;
						}
					}
					/**
					 * If the timeout has timed out then we want to just bail
					 */
					if (endTime <= System.currentTimeMillis())
					{
						throw e;
					}
				}
				else
				{
					throw e;
				}
			}
			catch (nTransactionAlreadyCommittedException e)
			{
				// On the first pass this is a caller error and is rethrown. On a later pass it is
				// taken as proof that an earlier attempt went through, so the loop ends without an
				// error.
				if (alreadyDeliverdLoop == true)
				{
					throw e;
				}
				alreadyDeliverd = false;
			}
			catch (nTransactionAlreadyAbortedException e)
			{
				if (alreadyDeliverdLoop == true)
				{
					throw e;
				}
				alreadyDeliverd = false;
			}
			alreadyDeliverdLoop = false;
		}
		// Reached when the loop ran out of time without a confirmed request. One last server query
		// decides the outcome. Confirmed returns normally, and not confirmed becomes
		// nRequestTimedOutException. Any other failure, except a disconnect, is wrapped as
		// nUnexpectedResponseException.
		if (timeout != 0 && alreadyDeliverd)
		{
			/**
			 * Just attempt to see if the commit worked, if it didn't then bail
			 */
			try
			{
				if (isCommit)
				{
					if (isCommitted(true) == false)
					{
						
						throw new nRequestTimedOutException("TX id " + myTXId + " failed to commit before timeout " + timeout);
					}
					else
					{
						return;
					}
				}
				else
				{
					if (isAborted(true) == false)
					{
						throw new nRequestTimedOutException("TX id " + myTXId + " failed to abort before timeout " + timeout);
					}
					else
					{
						return;
					}
				}				
			} 
			catch (nRequestTimedOutException e)
			{
				throw e;
			}
			catch (nSessionNotConnectedException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new nUnexpectedResponseException("TX id " + myTXId + " could not commit / abort due to unknown error " + e.getMessage());
			}
		}
		// Reached after a successful send, or after a later pass saw an already committed or
		// aborted state. If neither flag is set, the outcome is reported as an error.
		if (!hasCommitted && !hasAborted)
		{
			throw new nUnexpectedResponseException("TX id " + myTXId + " could not commit / abort due to unknown error ");
		}
	}
}
