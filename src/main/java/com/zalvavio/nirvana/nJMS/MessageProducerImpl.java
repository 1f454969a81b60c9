/*
 * Sends JMS messages through the messaging client's channels and queues, either to one destination
 * fixed at construction or, when built without one, to the destination named by each send, keeping
 * one ChannelHelper per destination in a map keyed by attributes id. Every send overload ends in
 * one of two _send methods, which stamp headers, offer the message to the session's XASend, then
 * either publish into the helper's open transaction or send directly. anyThingToCommit, commit,
 * abort, wasCommitted and clearTX act on those per-helper transactions. In a transacted session
 * close only sets needsCleanup; cleanup or cleanupTX release the helpers and mark the producer
 * closed.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nMaxBufferSizeExceededException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAlreadyAbortedException;
import com.zalvavio.nirvana.client.nTransactionAlreadyCommittedException;
import com.zalvavio.nirvana.client.nTransactionNoSuchTXIDException;
import com.zalvavio.nirvana.client.nTransactionNotStartedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownTransactionIdException;

import java.util.Iterator;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.XASession;

public class MessageProducerImpl implements MessageProducer {

    /**
     * Passed as the source name on every trace call made through a helper's trace logger.
     */
    private static final String CLASS_NAME = MessageProducerImpl.class.getSimpleName();
    
    /**
     * Owning session; its connection supplies message IDs, the client session used for channel and
     * queue lookups, and the retryCommit flag read by send.
     */
    protected SessionImpl mySession;
    
    /**
     * Set only by the destination constructor; null marks an unbound producer, which makes
     * getDestination return null and makes _send resolve a helper per destination.
     */
    protected DestinationImpl myDest = null;
    /**
     * When non-null, anyThingToCommit, wasCommitted and abort consult only this helper, while
     * commit and clearTX also walk the map; _send starts from it before any map lookup.
     */
    protected ChannelHelper boundhelper = null;
    /**
     * One helper per destination, keyed by DestinationImpl.getAttributesId(); created only by the
     * destination-less constructor and set to null by cleanup and cleanupTX, which is why the
     * transaction methods test it for null before iterating.
     */
    private Long2ObjectOpenAddressingHashMap helpers = null;

    /**
     * Set by both cleanup paths; close returns at once when it is already set.
     */
    protected boolean isClosed = false;
    /**
     * Records a close that was deferred instead of running cleanup, because the session was
     * transacted.
     */
    protected boolean needsCleanup = false;
    
    /**
     * Default used by send overloads that take no delivery mode; -2 is the sentinel
     * getDeliveryMode rejects.
     */
    protected int myDeliveryMode = DeliveryMode.PERSISTENT;
    protected int myPriority = Message.DEFAULT_PRIORITY;
    /**
     * Producer default time to live in milliseconds; 0 ends up as a JMS expiration of 0, and -2 is
     * the sentinel getTimeToLive rejects.
     */
    protected long ttl = 0;

    protected boolean disableMessageID = false;
	protected boolean disableMessageTimestamp = true;

	protected boolean lastCommitFailed = false;
    /**
     * Last attributes, channel and queue found by createHelper; finding a channel nulls the queue
     * and finding a queue nulls the channel, so at most one of them is held, and a new lookup is
     * skipped while the cached name matches.
     */
    protected nChannel myCacheChannel = null;
    protected nChannelAttributes myCacheAttrib = null;
    protected nQueue myCacheQueue = null;
    
    /**
     * Builds a producer bound to dest; a null dest raises InvalidDestinationException before any
     * field is set, and no helper map is created for this kind of producer.
     */
    MessageProducerImpl(SessionImpl sess, DestinationImpl dest) throws InvalidDestinationException
    {
    	if (Constants.trace) Constants.logger.info("[TRACE] Constructing "+this.getClass().getSimpleName());
        if(dest == null)
            throw new InvalidDestinationException("Destination must not be null");
        mySession = sess;
        myDest = dest;
        
    }
    
    /**
     * Builds an unbound producer whose destination comes with each send; the helper map is created
     * here because every unbound send looks up and stores its helper in it.
     */
    MessageProducerImpl(SessionImpl s)
    {
    	if (Constants.trace) Constants.logger.info("[TRACE] Constructing "+this.getClass().getSimpleName());
        mySession = s;
        helpers = new Long2ObjectOpenAddressingHashMap();
    }
    
    /**
     * In a transacted session close only flags needsCleanup, leaving the helpers and their
     * transactions in place; otherwise cleanup runs at once. A repeated close after cleanup
     * returns immediately.
     */
    public synchronized void close() throws javax.jms.JMSException{
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".close()");
        if (this.isClosed)
            return;
        if (mySession.isTransacted)
        {
            needsCleanup = true;
            return;
        }
        cleanup();
    }
    
    /**
     * With a bound helper only its transaction counts; otherwise the first map helper holding a
     * transaction answers true, and no helper or an empty map gives false.
     */
    boolean anyThingToCommit()
    {
    	if (boundhelper != null)
    	{
    		if (boundhelper.getCurrentTx() == null)
    			return false;
    		return true;
    	}
    	else
    	if (helpers != null)
    	{
    		Iterator it = helpers.values().iterator();
    		while (it.hasNext())
    		{
    			ChannelHelper h = (ChannelHelper) it.next();
    			if (h.getCurrentTx() == null)
    				continue;
        		return true;
    		}
    		return false;
    	}
    	return false;
    }
    
    /**
     * Passes blocking to each transaction's isCommitted and answers true only if every open
     * transaction reports committed; helpers without a transaction are skipped, so having none at
     * all counts as committed. Map helpers are checked in iteration order and the first false
     * returns immediately.
     */
    boolean wasCommitted(boolean blocking) throws Exception
    {
    	// Stays -1 in the wrapped error message when the failure happens before any transaction id
    	// is read.
    	long txId = -1;
        try {
        	if (boundhelper != null)
        	{
        		if (boundhelper.getCurrentTx() == null)
        			return true;
        		txId = boundhelper.getCurrentTx().getTXID();
        		boolean retVal = boundhelper.getCurrentTx().isCommitted(blocking);       		
        		if (boundhelper.getTraceLogger().isTraceEnabled()) {
        			boundhelper.getTraceLogger().trace( "Is transaction committed request finished. isCommitted="+retVal+", transactionId="+txId, CLASS_NAME);
        		}
        		return retVal;
        	}
        	else
        	if (helpers != null)
        	{
        		Iterator it = helpers.values().iterator();
        		while (it.hasNext())
        		{
        			ChannelHelper h = (ChannelHelper) it.next();
        			if (h.getCurrentTx() == null)
        				continue;
            		txId = h.getCurrentTx().getTXID();
            		boolean retVal = h.getCurrentTx().isCommitted(blocking);
            		if (h.getTraceLogger().isTraceEnabled()) {
            			h.getTraceLogger().trace( "Is transaction committed request finished. isCommitted="+retVal+", transactionId="+txId, CLASS_NAME);
            		}
            		if (retVal == false)
            			return false;
        		}
        		return true;
        	}
        	else
    		    {
    			    return true;
    		    }
        } catch (nUnknownTransactionIdException e) {
            // Unknown transaction ids leave unwrapped; any other throwable, errors included,
            // becomes a JMSException carrying the cause and the last transaction id read.
            throw e;
        } catch (Throwable e) {
            javax.jms.JMSException e2 = new javax.jms.JMSException("WasCommitted Error : "+e.toString()+" TX ID "+txId);
            e2.initCause(e);
            e2.fillInStackTrace();
            throw e2;
        }
    }
    
    /**
     * Unlike anyThingToCommit, wasCommitted and abort, this clears the bound helper and every map
     * helper alike rather than one or the other.
     */
    void clearTX()
    {
    	if (boundhelper != null)
    	{
    		boundhelper.clearTransaction();
    	}
    	if (helpers != null)
    	{
    		Iterator it = helpers.values().iterator();
    		while (it.hasNext())
    		{
    			ChannelHelper h = (ChannelHelper) it.next();
    			h.clearTransaction();
    		}
    	}
    }
    
    /**
     * Commits the bound helper's transaction and then each map helper's; a bound helper without a
     * transaction returns before the map is reached. An already-committed transaction is logged
     * for the bound helper and ignored for map helpers, while any other failure leaves the loop
     * and later helpers stay uncommitted.
     */
    protected void commit() throws Exception
    {
    	if (boundhelper != null)
    	{
            try
        	{
                if (boundhelper.getCurrentTx() == null)
                    return;
        		boundhelper.getCurrentTx().commit();
                if (boundhelper.getTraceLogger().isTraceEnabled()) {
                	boundhelper.getTraceLogger().trace( "JMS> Committed transaction. transactionId="+ boundhelper.getCurrentTx().getTXID() + ", startEID=" + boundhelper.getCurrentTx().getStartEID() + ", endEID=" + boundhelper.getCurrentTx().getEndEID(), CLASS_NAME );
            		}
        	}
        	catch(nTransactionAlreadyCommittedException e)
        	{      	        		        		
        		Constants.logger.info("Transaction " + boundhelper.getCurrentTx().getTXID() + " is already committed.", e);
        	}
    	}
    	if (helpers != null)
    	{
    		Iterator it = helpers.values().iterator();
    		while (it.hasNext())
    		{
    			try
    			{
        			ChannelHelper h = (ChannelHelper) it.next();
        			if (h.getCurrentTx() == null)
        				continue;
        			try
        			{
        				h.getCurrentTx().commit();
        			}catch(nUnexpectedResponseException ure)
        			{
        				// Only a single channel rethrows at once; with several channels a full channel is
        				// retried and any other failure is rethrown below
        				if (helpers.values().size() <= 1)
        				{
        					// With a single helper, or none left in the map, an unexpected
        					// response is rethrown without retrying.
        					throw ure;
        				}
						long myTTL = h.getCurrentTx().getAttributes().getTTL();
						
        				// Keep retrying the commit for up to the transaction TTL (indefinitely if the TTL is 0)
        				if ( ure.getMessage() != null && ure.getMessage().contains("Channel is full") == true)
        				{
        					// Example: a TTL of 5000 read at time 1000 gives tFinish 6000, and
        					// commit is retried back to back until one succeeds or the clock
        					// passes 6000; a TTL of 0 keeps the loop going until a commit
        					// succeeds.
        					long tFinish = System.currentTimeMillis()+myTTL;
        					boolean wait = true;
        					while (wait && (System.currentTimeMillis() < tFinish || myTTL == 0))
        					{
        						try
        						{
        		        			h.getCurrentTx().commit();
        		        			wait = false;
        						}catch(Exception e)
        						{
        							// Any exception, not only another full-channel response, keeps
        							// the loop retrying.
        							wait = true;
        						}
        					}
        					// Wait is still true only when the window expired; with a TTL of 0 the
        					// loop can only end on success, so no timeout is raised.
        					if ( wait && myTTL != 0)
        					{
        						throw nExceptionFactory.getException(nExceptionFactory.nRequestTimedOut, "Could not commit transaction within transaction timeout");
        					}
        				}
        				else
        				{
        					throw ure;
        				}
        			}
                    if (h.getTraceLogger().isTraceEnabled()) {
                    	h.getTraceLogger().trace( "JMS> Committed transaction. transactionId="+ h.getCurrentTx().getTXID() + ", startEID=" + h.getCurrentTx().getStartEID() + ", endEID=" + h.getCurrentTx().getEndEID(), CLASS_NAME );
                		}
    			}
            	catch(nTransactionAlreadyCommittedException e)
            	{
            		// Ignore
            	}
    		}
    	}
    }
    
    /**
     * Aborts either the bound helper's transaction or, with no bound helper, each map helper's.
     * The six listed client exceptions are traced and swallowed, so one helper's failure does not
     * stop the rest, whereas the declared session, timeout, security and unexpected-response
     * exceptions propagate and end the loop.
     */
    protected void abort() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nSecurityException, nUnexpectedResponseException
    {
    	if (boundhelper != null)
    	{
            try
        	{
                if (boundhelper.getCurrentTx() == null)
                    return;
        		boundhelper.getCurrentTx().abort();
                if (boundhelper.getTraceLogger().isTraceEnabled()) {
                	boundhelper.getTraceLogger().trace( "JMS> Aborted transaction. transactionId="+ boundhelper.getCurrentTx().getTXID(), CLASS_NAME );
            		}
        	}
        	catch(nChannelNotFoundException | nTransactionNoSuchTXIDException | 
        			nTransactionNotStartedException | nTransactionAlreadyAbortedException | 
        			nTransactionAlreadyCommittedException | nMaxBufferSizeExceededException e)
        	{        		
                if (boundhelper.getTraceLogger().isTraceEnabled()) {
                	boundhelper.getTraceLogger().trace( "JMS> Failed to abort transaction. transactionId="+ boundhelper.getCurrentTx().getTXID(), CLASS_NAME , e );
            		}        			
        	}
    	}
    	else
    	if (helpers != null)
    	{
    		Iterator it = helpers.values().iterator();
    		while (it.hasNext())
    		{
        		
    			ChannelHelper h = (ChannelHelper) it.next();
        			if (h.getCurrentTx() == null)
        				continue;
            		try
                	{
            			h.getCurrentTx().abort();
                        if (h.getTraceLogger().isTraceEnabled()) {
                        	h.getTraceLogger().trace( "JMS> Aborted transaction. transactionId="+ h.getCurrentTx().getTXID(), CLASS_NAME );
                    		}        			        			
            		}
            		catch(nChannelNotFoundException | nTransactionNoSuchTXIDException | 
            				nTransactionNotStartedException | nTransactionAlreadyAbortedException | 
            				nTransactionAlreadyCommittedException | nMaxBufferSizeExceededException e)
                	{        	             		
                        if (h.getTraceLogger().isTraceEnabled()) {
                        	h.getTraceLogger().trace( "JMS> Failed to abort transaction. transactionId="+ h.getCurrentTx().getTXID(), CLASS_NAME , e );
                    		}
                	}
        		}
    		}
    }
    
    /**
     * Releases helpers and cached lookups like cleanup, but does not remove the producer from the
     * session's producers and additionally nulls boundhelper; the bound helper's cleanUp runs only
     * when myDest is null.
     */
    synchronized void cleanupTX() 
    {
    	if (myDest == null && boundhelper != null)
            boundhelper.cleanUp();
        if (helpers != null)
        {
        	Iterator it = helpers.values().iterator();
        	while (it.hasNext())
        	{
        		ChannelHelper h = (ChannelHelper)it.next();
        		h.cleanUp();
        	}
        	helpers.clear();
        	helpers = null;
        }
        myDest = null;
        mySession = null;
        myCacheChannel = null;
        myCacheAttrib = null;
        myCacheQueue = null;
        boundhelper = null;
        isClosed = true;
    }
    
    protected synchronized void cleanup(){
        // Must run before mySession is set to null further down, since the session reference is
        // needed to reach its producers collection.
        mySession.producers.remove(this);
        if(myDest == null && boundhelper != null)
            boundhelper.cleanUp();
        if (helpers != null)
        {
        	Iterator it = helpers.values().iterator();
        	while (it.hasNext())
        	{
        		ChannelHelper h = (ChannelHelper)it.next();
        		h.cleanUp();
        	}
        	helpers.clear();
        	// Once the map is null, the transaction methods and clearTX skip it.
        	helpers = null;
        }
        myDest = null;
        mySession = null;
        myCacheChannel = null;
        myCacheAttrib = null;
        myCacheQueue = null;
        isClosed = true;
    }

    /**
     * Uses the bound destination; for an unbound producer getDestination returns null, which _send
     * rejects with InvalidDestinationException.
     */
    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
    	send(this.getDestination(), message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message message) throws javax.jms.JMSException {
        this.send(destination, message,this.getDeliveryMode(),this.getPriority(),this.getTimeToLive());
    }

    public void send(Message message) throws javax.jms.JMSException {
        this.send(this.getDestination(), message,this.getDeliveryMode(),this.getPriority(),this.getTimeToLive());
    }

	/**
	 * Array sends call _send directly, so unlike single-message sends they are never retried.
	 */
	public void send(Message[] messages) throws javax.jms.JMSException {
		_send(this.getDestination(), messages, this.getDeliveryMode(), this.getPriority(),this.getTimeToLive());
	}

	public void send(Message[] messages, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
		_send(this.getDestination(), messages, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message[] messages, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException {
		_send(destination, messages, deliveryMode, priority, timeToLive);
	}
	
	public void send(Destination destination, Message[] messages) throws javax.jms.JMSException
	{
		_send(destination, messages, this.getDeliveryMode(), this.getPriority(), this.getTimeToLive());
	}
    
    @Override
	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException
	{
    	// When the connection's retryCommit is set, every JMSException other than
    	// InvalidDestinationException sleeps for nConstants.getAccessWaitLimit() and tries again
    	// with no attempt limit; with it unset the first failure is rethrown.
    	boolean retry = false;
    	do
    	{
    		try
    		{
        		_send(destination, message, deliveryMode, priority, timeToLive);
        		retry = false;
    		}catch(InvalidDestinationException ide)
    		{
    			// InvalidDestinationException arrives here from the type check in _send or from
    			// its nChannelNotFoundException mapping; one thrown inside _send's try, such as by
    			// createHelper for a destination that is neither queue nor topic, is rewrapped as
    			// IllegalStateException and takes the retry branch instead.
    			throw ide;
    		}
    		catch (javax.jms.JMSException e)
    		{
    			retry = true;
    			if ( mySession.myCon.retryCommit == false)
    				throw e;
    			try {
					Thread.sleep(nConstants.getAccessWaitLimit());
				} catch (InterruptedException e1) {
					// Just try again
				}
    		}
    		catch(Exception e)
    		{    		
    			// Only unchecked exceptions thrown outside _send's try block reach here; they are
    			// wrapped as IllegalStateException and end the loop without a retry.
    			javax.jms.IllegalStateException ise = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: "+e.getMessage());
    			ise.initCause(e);
    			throw ise;
    		}
    	}
    	while(mySession.myCon.retryCommit && retry);
	}
    
    // Internal
    public void _send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException
    {
    	// Converts a foreign message to a MessageImpl, stamps its headers, then tries XA, the
    	// session transaction or a direct send in that order; foreign messages get the final
    	// headers copied back afterwards.
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".send() for message with id " + message.getJMSMessageID());
        // A null destination also fails this check.
        if (!(destination instanceof DestinationImpl))
            throw new InvalidDestinationException("Invalid destination type: " + destination);
        try
        {  
            MessageImpl m = null;
            if(!(message instanceof MessageImpl))
                m = Constants.handleForeign(message, mySession);
            else
                m = (MessageImpl) message;
            setMessageHeader(m, destination, deliveryMode, priority, timeToLive);
            // When the session takes the message for XA, nothing else runs here, including the
            // header copy back to a foreign message.
            if (mySession.XASend(m))
            {
                logMessagesDebug("XA sent", m);
                return;
            }
            ChannelHelper ch = boundhelper;
            // For an unbound producer the destination's cached client channel or queue is looked
            // up once, using destination.toString() with each '.' replaced by '/', so a string
            // a.b.c is looked up as a/b/c; the helper itself comes from the map by attributes id.
            if(myDest == null)
            {
                if(destination instanceof TopicImpl)
                {
                    if (((TopicImpl)destination).chan == null)
                    {
                    	((TopicImpl)destination).chan = mySession.myCon.getNSession().findChannel(new nChannelAttributes(destination.toString().replace('.', '/'),0,0,nChannelAttributes.MIXED_TYPE));
                    }
                }
                else if(destination instanceof QueueImpl)
                {
                	if (((QueueImpl)destination).chan == null)
                	{
                		((QueueImpl)destination).chan = mySession.myCon.getNSession().findQueue(new nChannelAttributes(destination.toString().replace('.', '/'),0,0,nChannelAttributes.MIXED_TYPE));
                	}
                }
                ch = (ChannelHelper) helpers.get(((DestinationImpl)destination).getAttributesId());
            }

            // A missing helper is created and stored under the destination's attributes id, so
            // later sends to the same destination reuse it; the put is synchronized on the map
            // itself.
            if (ch == null)
            {
            	ch = createHelper(destination);
            	synchronized (helpers)
            	{
            		helpers.put(((DestinationImpl)destination).getAttributesId(), ch);
            	}
            }

            // Transacted non-XA sessions publish into the helper's current transaction, opening
            // one on first use, and mark the session active; nothing reaches the server as a
            // committed send until commit runs on that helper.
            if (mySession.isTransacted && !(mySession instanceof XASession))
            {
            	nTransaction currentTx = ch.getCurrentTx();
            	if (currentTx == null) {
            		currentTx = ch.createTX();
            	}
            	Vector temp = new Vector();
            	temp.add(m.convert());
            	currentTx.publish(temp);
                logMessagesDebug("Adding to transaction", m);
                mySession.isActive = true;
            }
            else
            {
            	
            	// The mode tested here is the one setMessageHeader just wrote, so it equals the
            	// deliveryMode argument.
            	if (m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT)
            	{
                    ch.sendSynchronous(m);
                    logMessagesDebug("Synchronously sending", m);
            	}
            	else
            	{
            		ch.send(m);
                    logMessagesDebug("Asynchronously sending", m);
            	}
            }
            // Copies the stamped destination, mode, priority, expiration, ID and timestamp back so
            // the caller's foreign message shows what was sent.
            if(!(message instanceof MessageImpl))
            	copyMessageHeader(message, m);
        }
        catch (nSessionPausedException e)
        {
            // Client exceptions are mapped in catch order: paused session to a plain JMSException,
            // missing channel to InvalidDestinationException, security to JMSSecurityException,
            // and nMaxBufferSizeExceededException to a JMSException keeping its error code.
            javax.jms.JMSException jms = new javax.jms.JMSException("MessageProducerImpl.send failed: "+e.getMessage());
            jms.initCause(e);
            throw jms;
        }
        catch(nChannelNotFoundException ce)
        {
            throw new InvalidDestinationException(ce.getMessage());
        }
        catch(nSecurityException e)
        {
            throw new JMSSecurityException(e.getMessage());
        }
        catch(nMaxBufferSizeExceededException e)
        {
            javax.jms.JMSException jms = new javax.jms.JMSException("MessageProducerImpl.send failed: "+e.getMessage(),e.getErrorCode());
            jms.initCause(e);
            throw jms;
        }
        catch(JMSException e)
        {
            // This unqualified JMSException is the package's own type, distinct from
            // javax.jms.JMSException caught next; both become IllegalStateException with the error
            // code kept.
            javax.jms.IllegalStateException ise = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: "+e.getMessage(),e.getErrorCode());
            ise.initCause(e);
            throw ise;
        }
        catch(javax.jms.JMSException e)
        {
            // Any javax.jms.JMSException raised in the try, including subclasses such as
            // InvalidDestinationException, is rewrapped here as IllegalStateException.
            javax.jms.IllegalStateException ise = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: "+e.getMessage(),e.getErrorCode());
            ise.initCause(e);
            throw ise;
        }
        catch(Exception e)
        {
            javax.jms.IllegalStateException ise = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: "+e.toString());
            ise.initCause(e);
            throw ise;
        }
    }
    
    /**
     * Writes one debug line per message only when Constants.trace is on; the reply-to is cast to
     * DestinationImpl for its name, and a JMSException from any header getter silently drops the
     * remaining lines.
     */
    private void logMessagesDebug(String action, MessageImpl ... messages)
    {
        try
        {
            if (Constants.trace) {
                for(MessageImpl msg : messages)
                {
                    DestinationImpl destinationImpl = (DestinationImpl)msg.getJMSReplyTo();
                    Constants.logger.debug(action + " message with JMSMessageID: " + msg.getJMSMessageID() + ", JMSCorrelationID: " + msg.getJMSCorrelationID() + ", JMSReplyTo: " + (destinationImpl == null ? null : destinationImpl.getRNAME()) + ", DeliveryMode: " + msg.getJMSDeliveryMode());
                }
            }
        }
        catch (javax.jms.JMSException e)
        {
            // ignore, logging only
        }
    }

    /**
     * Batch variant: all arguments are validated before any message is touched, so an invalid
     * batch sends nothing; a valid batch follows the same XA, transaction or direct order as the
     * single-message _send.
     */
    private void _send(Destination destination, Message[] messages, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException
	{
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".send() for messages: " +messages.length);
        if (!(destination instanceof DestinationImpl))
            throw new InvalidDestinationException("Invalid destination type: " + destination);
        if(messages == null || messages.length == 0)
        	throw new MessageFormatException("MessageProducerImpl.send failed,Invalid messages");
        for(int i =0;i<messages.length;i++)
        {
        	// Example: a batch of 3 whose index 1 is null fails with "Invalid message at index: 1"
        	// before any conversion starts.
        	if(messages[i] == null) throw new MessageFormatException("MessageProducerImpl.send failed,Invalid message at index: "+ i);
        }
        if(deliveryMode != DeliveryMode.NON_PERSISTENT && deliveryMode != DeliveryMode.PERSISTENT) throw new javax.jms.JMSException("MessageProducerImpl.send failed,Invalid delivery Mode: "+deliveryMode);
        // Priority must lie in 0..9, timeToLive must be non-negative, and the delivery mode must
        // be exactly one of the two JMS constants.
        if(priority < 0 || priority > 9) throw new javax.jms.JMSException("MessageProducerImpl.send failed,Invalid priority: "+priority);
        if(timeToLive < 0) throw new javax.jms.JMSException("MessageProducerImpl.send failed,Invalid timeToLive: "+timeToLive);
        
        try
        {
        	// Every message is converted and stamped first, so a failure part way through leaves
        	// earlier messages with new headers but none handed to a helper.
        	MessageImpl[] im_messages = new MessageImpl[messages.length];
        	for(int i =0;i<im_messages.length;i++)
        	{
                if((!(messages[i] instanceof MessageImpl))) im_messages[i] = Constants.handleForeign(messages[i], mySession);
                else im_messages[i] = (MessageImpl)messages[i];
                setMessageHeader(im_messages[i], destination, deliveryMode, priority, timeToLive);
        	}
            // One XASend call covers the whole batch.
            if (mySession.XASend(im_messages))
            {
                logMessagesDebug("XA sending", im_messages);
                return;
            }
        	ChannelHelper ch = boundhelper;
        	if(myDest == null)
        	{
        		if(destination instanceof TopicImpl)
        		{
        			if (((TopicImpl)destination).chan == null)
        			{
        				((TopicImpl)destination).chan = mySession.myCon.getNSession().findChannel(new nChannelAttributes(destination.toString().replace('.', '/'),0,0,nChannelAttributes.MIXED_TYPE));
        			}
        		}
        		else if(destination instanceof QueueImpl)
        		{
        			if (((QueueImpl)destination).chan == null)
        			{
        				((QueueImpl)destination).chan = mySession.myCon.getNSession().findQueue(new nChannelAttributes(destination.toString().replace('.', '/'),0,0,nChannelAttributes.MIXED_TYPE));
        			}
        		}
        		ch = (ChannelHelper) helpers.get(((DestinationImpl)destination).getAttributesId());
        	}

        	if (ch == null)
        	{
        		ch = createHelper(destination);
            	synchronized (helpers)
            	{
                	helpers.put(((DestinationImpl)destination).getAttributesId(), ch);
            	}
        	}
        	
            if (mySession.isTransacted && !(mySession instanceof XASession))
            {
            	nTransaction currentTx = ch.getCurrentTx();
            	if (currentTx == null) {
            		currentTx = ch.createTX();
            	}
            	Vector temp = new Vector(im_messages.length);
            	for (MessageImpl l_mess : im_messages)
            	{
            		temp.add(l_mess.convert());
            	}
            	// The whole batch goes into a single publish on the current transaction.
            	currentTx.publish(temp);
                logMessagesDebug("Adding to transaction", im_messages);
            	mySession.isActive = true;
            }
            else
            {
                // Persistent batches go in one synchronous call, while non-persistent ones are
                // sent one message at a time; a failure in that loop leaves the earlier messages
                // already handed to the helper.
                if (deliveryMode == DeliveryMode.PERSISTENT)
                {
                    ch.sendSynchronous(im_messages);
                    logMessagesDebug("Synchronously sending", im_messages);
                }
                else
                {
                    for (MessageImpl l_mess : im_messages)
                    {
                        ch.send(l_mess);
                    }
                    logMessagesDebug("Asynchronously sending", im_messages);
                }
            }
            // Header copy-back runs only after every message was handed off, and only for the
            // foreign ones.
            for(int i =0;i<im_messages.length;i++)
            {
                if(!(messages[i] instanceof MessageImpl)) copyMessageHeader(messages[i], im_messages[i]);
            }
	        }
	        catch (nSessionPausedException e)
	        {
	            javax.jms.JMSException jms = new javax.jms.JMSException("MessageProducerImpl.send failed: "+e.getMessage());
	            jms.initCause(e);
	            throw jms;
	        }
	        catch(nChannelNotFoundException ce)
	        {
	            throw new InvalidDestinationException(ce.getMessage());
	        }
	        catch(nSecurityException e)
	        {
	            throw new JMSSecurityException(e.getMessage());
	        }
	        catch(nMaxBufferSizeExceededException e)
	        {
	            javax.jms.JMSException jms = new javax.jms.JMSException("MessageProducerImpl.send failed: "+e.getMessage(),e.getErrorCode());
	            jms.initCause(e);
	            throw jms;
	        }
	        catch(JMSException e)
	        {
	            javax.jms.IllegalStateException ise = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: "+e.getMessage(),e.getErrorCode());
	            ise.initCause(e);
	            throw ise;
	        }
	        catch(javax.jms.JMSException e)
	        {
	            javax.jms.IllegalStateException ise = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: "+e.getMessage(),e.getErrorCode());
	            ise.initCause(e);
	            throw ise;
	        }
	        catch(Exception e)
	        {
	            javax.jms.IllegalStateException ise = new javax.jms.IllegalStateException("MessageProducerImpl.send failed: "+e.toString());
	            ise.initCause(e);
	            throw ise;
	        }
    
	}

	private void setMessageHeader(MessageImpl message, Destination destination, int deliveryMode, int priority, long timeToLive) throws javax.jms.JMSException
    {
        // A fresh ID is allocated from the connection for each message unless IDs are disabled, in
        // which case any existing ID stays.
        if(!disableMessageID)
        {
            message.setJMSMessageID(mySession.myCon.allocateMessageID());
        }
        message.setJMSDestination(destination);
        message.setJMSDeliveryMode(deliveryMode);
        message.setJMSPriority(priority);
        // The final expiration depends only on timeToLive: at time 1000 a timeToLive of 3000
        // yields 4000, while a timeToLive of 0 yields 0 even after the producer's ttl set a value,
        // because the branch below resets it.
        if (ttl > 0)
        {
        	message.setJMSExpiration(System.currentTimeMillis()+ttl);
        }
        if(timeToLive != 0)
        {
            message.setJMSExpiration(timeToLive + System.currentTimeMillis());
        }
        else if(message.getJMSExpiration() != 0)
        {
            message.setJMSExpiration(0);
        }
        // The raw timeToLive is stored next to the absolute expiration, and setProducer links the
        // message back to this producer.
        message.setTTL(timeToLive);
        message.setProducer(this);
    }
    
    /**
     * Copies six header fields from the sent MessageImpl onto the caller's message; reply-to,
     * correlation ID, type and properties are not copied.
     */
    private void copyMessageHeader(Message dest, MessageImpl from) throws javax.jms.JMSException
    {
        dest.setJMSDestination(from.getJMSDestination());
        dest.setJMSDeliveryMode(from.getJMSDeliveryMode());
        dest.setJMSPriority(from.getJMSPriority());
        dest.setJMSExpiration(from.getJMSExpiration());
        dest.setJMSMessageID(from.getJMSMessageID());
        dest.setJMSTimestamp(from.getJMSTimestamp());
    }
     
    public int getDeliveryMode() throws javax.jms.JMSException{
        // -2 is the unset sentinel; since the field defaults to PERSISTENT and setDeliveryMode
        // stores any int, only setDeliveryMode(-2) makes this throw.
        if (myDeliveryMode == -2) // Not set as default
           throw new javax.jms.JMSException("MessageProducer: Delivery Mode not set");
        return myDeliveryMode;
    }
    
    public boolean getDisableMessageID() throws javax.jms.JMSException{
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".getDisableMessageID()");
		try
        {
            return disableMessageID;
        }
        catch (Exception e)
        {
            javax.jms.JMSException jmsE = new javax.jms.JMSException("error in disabled message id " + e.toString());
            jmsE.setLinkedException(e);
            throw jmsE;
        }
    }
    
    public boolean getDisableMessageTimestamp() throws javax.jms.JMSException{
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".getDisableMessageTimestamp()");
		try
        {
            return disableMessageTimestamp;
        }
        catch (Exception e)
        {
            javax.jms.JMSException jmsE = new javax.jms.JMSException("error in disabled message timestamp " + e.toString());
            jmsE.setLinkedException(e);
            throw jmsE;
        }
    }

    /**
     * setPriority stores any value, so a bad priority surfaces here; for example setPriority(12)
     * followed by send(message) fails with "Priority issues" when send reads the default.
     */
    public int getPriority() throws javax.jms.JMSException{
       if (myPriority < 0)
           throw new javax.jms.JMSException("MessageProducer: Priority issues");
       if (myPriority > 9)
           throw new javax.jms.JMSException("MessageProducer: Priority issues");
       return myPriority;
    }

    public long getTimeToLive() throws javax.jms.JMSException
    {
       // -2 is the unset sentinel; other negative values are returned and then rejected by the
       // batch send's timeToLive check.
       if (ttl == -2)
          throw new javax.jms.JMSException("MessageProducer: TTL not set");
       return ttl;
    }

    public void setDeliveryMode(int deliveryMode) throws javax.jms.JMSException {
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setDeliveryMode()");
        // Stored unchecked; the batch _send rejects modes other than the two JMS constants, while
        // the single-message path passes any value to setMessageHeader.
        myDeliveryMode = deliveryMode;
    }

    public void setDisableMessageID(boolean value) throws javax.jms.JMSException {
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setDisableMessageID()");
    	try
        {
            disableMessageID = value;
        }
        catch (Exception e)
        {
            javax.jms.JMSException jmsE = new javax.jms.JMSException("error setting disabled message id " + e.toString());
            jmsE.setLinkedException(e);
            throw jmsE;
        }
    }

    public void setDisableMessageTimestamp(boolean value) throws javax.jms.JMSException{
    	if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setDisableMessageTimestamp()");
    	try
        {
            disableMessageTimestamp = value;
        }
        catch (Exception e)
        {
            javax.jms.JMSException jmsE = new javax.jms.JMSException("error in disabled message timestamp " + e.toString());
            jmsE.setLinkedException(e);
            throw jmsE;
        }
    }

    public void setPriority(int priority) throws javax.jms.JMSException{
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setPriority()");
        myPriority = priority;
    }

    public void setTimeToLive(long timeToLive) throws javax.jms.JMSException{
        if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setTimeToLive()");
        ttl = timeToLive;
    }

	@Override
	public Destination getDestination() throws javax.jms.JMSException {
		return myDest;
	}
	
	/**
	 * Builds a ChannelHelper around the client queue or channel for destination, reusing the last
	 * lookup when its name matches; a producer with myDest set gets IllegalStateException instead.
	 */
	private ChannelHelper createHelper(Destination destination) throws Exception {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createHelper()");
		if (!(destination instanceof DestinationImpl))
            throw new InvalidDestinationException("Invalid destination type: " + destination);
        if(myDest != null)
            throw new javax.jms.IllegalStateException("Message producer is already identified with a destination: "+ myDest.toString());
        
        ChannelHelper ch;
        if(destination instanceof QueueImpl)
        {
            QueueImpl jmsQ = (QueueImpl) destination;
            // A server lookup happens when no queue is cached or the cached name differs from the destination's.
            // Two sends in a row to queue "q1" call findQueue once.
            if (myCacheQueue == null)
            {
            	myCacheAttrib = new nChannelAttributes(jmsQ.getQueueName(),0,0,nChannelAttributes.MIXED_TYPE);
            	myCacheQueue = mySession.myCon.getNSession().findQueue(myCacheAttrib);
            	myCacheChannel = null;
            }
        	else
        	{
        		// Guards the name comparison below when no attributes are cached, rebuilding them
        		// from the queue name.
        		if (myCacheAttrib == null)
        		{
                	myCacheAttrib = new nChannelAttributes(jmsQ.getQueueName(),0,0,nChannelAttributes.MIXED_TYPE);
        		}
        		if (!myCacheAttrib.getName().equals(jmsQ.getQueueName()))
        		{
        			myCacheAttrib = new nChannelAttributes(jmsQ.getQueueName(),0,0,nChannelAttributes.MIXED_TYPE);
                	myCacheQueue = mySession.myCon.getNSession().findQueue(myCacheAttrib);
                	myCacheChannel = null;
        		}
        	}
            ch = new ChannelHelper(myCacheQueue);
        }
        else if(destination instanceof TopicImpl)
        {
            TopicImpl jmsC = (TopicImpl) destination;
            
        	// Topics mirror the queue logic with findChannel; because a topic lookup drops any
        	// cached queue and the reverse, alternating between a queue and a topic performs a
        	// lookup on every call.
        	if (myCacheChannel == null)
            {
            	myCacheAttrib = new nChannelAttributes(jmsC.getTopicName(),0,0,nChannelAttributes.MIXED_TYPE);
            	myCacheChannel = mySession.myCon.getNSession().findChannel(myCacheAttrib);
            	myCacheQueue = null;
            }
        	else
        	{
        		if (myCacheAttrib == null)
        		{
                	myCacheAttrib = new nChannelAttributes(jmsC.getTopicName(),0,0,nChannelAttributes.MIXED_TYPE);
        		}
        		if (!myCacheAttrib.getName().equals(jmsC.getTopicName()))
        		{
        			myCacheAttrib = new nChannelAttributes(jmsC.getTopicName(),0,0,nChannelAttributes.MIXED_TYPE);
        			myCacheChannel = mySession.myCon.getNSession().findChannel(myCacheAttrib);
        			myCacheQueue = null;
        		}
        	}
            ch = new ChannelHelper(myCacheChannel);
        }
        else
        {
            // DestinationImpl instances that are neither queue nor topic end here.
            throw new InvalidDestinationException("Invalid destination type: " + destination);
        }
        return ch;
	}
 
}
