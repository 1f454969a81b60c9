/*
 * Implements the JMS Session over an nSession taken from the owning ConnectionImpl. It creates
 * messages, producers, consumers, browsers, and temporary or auto-created destinations, turning
 * JMS names into nChannel or nQueue lookups with dots replaced by slashes. Consumers sit in a
 * copy-on-write list guarded by a read-write lock: consumer creation takes the read lock, while
 * close and the scheduled CleanupTask take the write lock. In a transacted session, commit
 * finishes every producer's transaction first and then acknowledges or commits each consumer's
 * last event; rollback and recover rebuild subscriptions or readers from remembered event ids. In
 * client-acknowledge mode, gotMessage records delivered messages newest-first so the
 * acknowledgeUnAcked methods can acknowledge each channel once and trim the list.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nDurableManager;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreProperties;
import com.zalvavio.nirvana.client.nTransactionAlreadyCommittedException;
import com.zalvavio.nirvana.client.nTransactionNotStartedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionRolledBackException;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;

@SuppressWarnings("unchecked")
public class SessionImpl implements Session{
    /**
     * Source tag passed with every trace-logger call in this class.
     */
    private static final String CLASS_NAME = SessionImpl.class.getSimpleName();
    /**
     * Set by setMessageListener; run hands connection-consumer messages to it, and
     * getMessageListener throws while it is still null.
     */
    private MessageListener  listener=null;
    /**
     * Gates doCommit, rollback and recover, makes getAcknowledgeMode report 0, and decides whether
     * close schedules a CleanupTask; nothing in this class sets it to true.
     */
    protected boolean  isTransacted=false;
    /**
     * Every producer returned by createProducer is appended here; doCommit, rollback and
     * CleanupTask cast each element to MessageProducerImpl, so only that type may be stored.
     */
    protected final Vector<MessageProducer> producers =new Vector<>();
    /**
     * Copy-on-write, so the for-each loops in commit, rollback and recover walk a snapshot and
     * never throw ConcurrentModificationException when removeConsumer runs during them.
     */
    private final CopyOnWriteArrayList<MessageConsumerImpl> consumers = new CopyOnWriteArrayList<>();
    protected final MessageListenerWrapperHandler listenerHandler= new MessageListenerWrapperHandler();
    /**
     * The write lock is held by close and CleanupTask.execute, the read lock by createConsumer and
     * createDurableSubscriber, so no consumer can be added while the list is being torn down.
     */
    private final ReadWriteLock consumersLock = new ReentrantReadWriteLock();
    /**
     * Stays null with the no-argument constructor; closeQueues sets it back to null when the
     * connection is already closed.
     */
    protected ConnectionImpl  myCon=null;
    /**
     * Volatile so a close on one thread is seen by checks on others; most public methods throw
     * IllegalStateException once it is true.
     */
    protected volatile boolean isClosed = false;
    /**
     * Maps each durable registered through addNamedSub to its channel; addNamedSub on other
     * sessions scans it for duplicates, and closeTopics empties it.
     */
    protected final Hashtable<nDurable, nChannel> durons = new Hashtable<>();
    protected int consumerCount = 0;
    /**
     * Thread names handed to nSession.unblockThread when the session closes.
     */
    protected final Vector<String>  mySubscriberThreads =new Vector<>();
    /**
     * Lets doCommit and getTransacted run on a closed session while it is true; doCommit resets it
     * to false after each commit.
     */
    protected boolean isActive = false;
    protected boolean noLocal = false;
    /**
     * Created lazily by gotMessage, newest message at index 0; stays null unless the session is in
     * client-acknowledge mode.
     */
    protected Vector<MessageImpl> unAckedEvents = null;
    /**
     * Default capacity, replaced by the connection's unAckedSize the first time gotMessage creates
     * the list.
     */
    protected int maxUnAckedSize = 1000;
    /**
     * Checked against AUTO_ACKNOWLEDGE on close and CLIENT_ACKNOWLEDGE in gotMessage and
     * recoverQueue.
     */
    protected int myackmode = Session.AUTO_ACKNOWLEDGE;
    /**
     * Channel names already acknowledged by acknowledgeUnAckedTopicEvents, so each channel is
     * acknowledged only once; recover and recoverTxSession clear it.
     */
    protected final Vector<String> ackedTopics= new Vector<>();
    protected final Vector<String> ackedQueues= new Vector<>();
    protected XAResourceImpl myResource;
    /**
     * The XA branch in progress; while it is null the XASend and XAReceive methods record nothing
     * and return false.
     */
    protected Object currentXATxId;

    /**
     * Static, so the counter is shared by every session in the JVM and temporary names stay
     * distinct even when two sessions share a connection id.
     */
    private static AtomicInteger tempinstance = new AtomicInteger(0);

    /**
     * Fallback lookup used by removeNamedSubByExactName when a durable name is not in durons;
     * closeTopics clears it.
     */
    protected final Hashtable<String, nChannel> namedObjectMap = new Hashtable<>();
	/**
	 * Volatile because connectionConsumerSetMessage writes it on one thread and run may read it on
	 * another.
	 */
	private volatile Message connectionConsumerMessage;
	/**
	 * Reservation released in run's finally block after each connection-consumer delivery.
	 */
	private ConnectionConsumerImpl.SessionCloseSynchronizer sessionCloseSynchronizer;
    
    /**
     * The connection supplies the nSession that every channel, queue and durable operation goes
     * through.
     */
    public SessionImpl(ConnectionImpl connectionImpl) {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
        }
        myCon=connectionImpl;
    }
    /**
     * Leaves myCon null, so anything that dereferences the connection fails until a subclass or
     * caller assigns it.
     */
    public SessionImpl() {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
        }
    }

    /**
     * One-shot task scheduled by cleanupClosedObjects after a transacted session closes; it reads
     * this session's producers and consumers directly.
     */
    public class CleanupTask extends fScheduledTask{
        public long reSchedule() {
            return -1;
        }
        /**
         * Holds the write lock for the whole pass, so consumer creation cannot interleave with the
         * clearing of the list at the end.
         */
        public synchronized void execute() {

        	consumersLock.writeLock().lock();
            try {
            if(Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName() + " execute");
            if(isTransacted){
                // Only transacted sessions drop producers flagged needsCleanup; unflagged
                // producers remain in the vector.
                for(int i=0;i<producers.size();i++){
                    MessageProducerImpl p = (MessageProducerImpl)producers.elementAt(i);
                    if(p.needsCleanup){
                        // A failing cleanupTX is ignored, so the producer is removed from the
                        // vector either way.
                        try{
                            p.cleanupTX();
                        }catch(Exception e){
                        }
                        // Decrementing i after the removal makes the element that shifted into
                        // slot i be examined next; with [A, B] and A flagged, A goes, i becomes -1
                        // then 0, and B is checked.
                        producers.remove(i);i--;
                        if(producers.size()==0){
                            break;
                        }
                    }
                }
            }
            // Every consumer has its multiplexed sessions closed; an nIllegalArgumentException is
            // only traced, and any other exception escapes the task after the finally block runs.
            for (MessageConsumerImpl consumer : getConsumers()) {
                try {
                    consumer.closeMultiplexedSessions();
                }
                catch (nIllegalArgumentException e) {
                    if (Constants.trace) {
                        Constants.logger.info("[TRACE] " + this.getClass().getSimpleName()+" Exception while trying to clean stale sessions:"+e.toString());
                    }
                }
                finally{

                    // Deregistration from the connection happens in the finally block, so it runs
                    // even when closing the multiplexed sessions fails.
                    if(consumer.messageQ != null) {
                        myCon.removeReceiver(consumer.messageQ);
                    }
                }
            }
                // The list is emptied only after the loop, which walked a snapshot, has visited
                // every consumer.
                getConsumers().clear();
            } finally {
                consumersLock.writeLock().unlock();
            }
        }
    }
    
    /**
     * The receiver is deregistered only when the consumer was actually in the list, so a second
     * call for the same consumer does nothing.
     */
    void removeConsumer(MessageConsumerImpl messageConsumer){
    	if(getConsumers().remove(messageConsumer)){
    		if(messageConsumer.messageQ != null){
                myCon.removeReceiver(messageConsumer.messageQ);
    		}
    	}
    }
    
    /**
     * Returns the live list, not a copy; callers' removals and clears change session state.
     */
    CopyOnWriteArrayList<MessageConsumerImpl> getConsumers() {
        return consumers;
    }
    
    /**
     * The contains check stops a consumer from being listed twice when it is added again.
     */
    void addConsumer(MessageConsumerImpl messageConsumer){
    	if(!consumers.contains(messageConsumer))
    		consumers.add(messageConsumer);
    }

    /**
     * Returns the counter value before incrementing it, so the first caller in the JVM gets 0.
     */
    protected int getInstance(){
        return tempinstance.getAndIncrement();
    }

    /**
     * Second half of close: it acknowledges and tears down channel consumers, then always clears
     * durable bookkeeping, unblocks waiting threads and leaves the connection.
     */
    private void closeTopics() throws JMSException {
		try
		{
			boolean bIsPaused =false;
			// When the nSession is paused, the whole per-consumer loop is skipped, but the
			// clearing and deregistration after it still run.
			if(myCon!=null && myCon.getNSession()!=null)  bIsPaused = myCon.getNSession().isPaused();
			if (!bIsPaused)
			{
				for (MessageConsumerImpl consumer : getConsumers()) {

					// An async auto-acknowledge channel consumer with an unacknowledged last event
					// gets it acked before closing; with autoAckCount 10 and consumedCount 3 the
					// ack is sent, while with autoAckCount 1 it never is.
					if(myackmode==Session.AUTO_ACKNOWLEDGE){
						if(consumer.chan != null && !consumer.synchronous){
							if(consumer.lastEvent != null){
								if((myCon.autoAckCount > 1) && (consumer.consumedCount < myCon.autoAckCount))
									consumer.lastEvent.ack();
							}
						}
					}
					if(consumer.nci != null){
						if (myCon != null)
                        {
							// Durable iterators are rolled back before being closed; a
							// disconnected session or a missing channel is ignored so the close
							// can continue.
							if(consumer.durableName != null)
                            {
							    try {
                                    consumer.nci.rollback();
                                } catch (nSessionNotConnectedException | nChannelNotFoundException e) {
                                } catch (nUnexpectedResponseException e) {
                                    // An unexpected-response error is tolerated only when its
                                    // cause is nIllegalStateException; any other cause aborts the
                                    // close.
                                    if(!(e.getCause() instanceof nIllegalStateException)) {
                                        throw e;
                                    }

                                }
                          }
							consumer.nci.close();
						}
					}
					// Consumer close and multiplexed-session close run for every consumer,
					// including queue consumers already closed by closeQueues.
					consumer.close();
					consumer.closeMultiplexedSessions();
                }
			}
			// Named durables and named objects are forgotten locally only; no durable is deleted
			// on the server here.
			durons.clear();
			namedObjectMap.clear();
			unblockSubscriberThreads();
			if (myCon != null)
			{
				myCon.removeSession(this);
			}
        } catch (JMSException e) {
            // JMSExceptions pass through unchanged; any other exception is wrapped with its
            // original kept as cause.
            throw e;
        } catch (Exception e) {
            JMSException jmse = new JMSException(e.toString());
            jmse.initCause(e);
            throw jmse;
        }
    }

    /**
     * When the connection is already closed, the session only marks itself closed, leaves the
     * connection and drops the reference, skipping all consumer work.
     */
    private void closeQueues() throws JMSException {
        if (myCon != null && myCon.isClosed)
        {
            isClosed=true;
            myCon.removeSession(this);
            myCon=null;
            return;
        }

        // Per-consumer failures are collected so one bad consumer does not stop the others from
        // closing; only the first is rethrown at the end.
        ArrayList<Exception> arrayList = new ArrayList<Exception>();
        try
        {
            // Threads waiting on this session are released before any consumer is torn down.
            unblockSubscriberThreads();
            Iterator<MessageConsumerImpl> consumers = getConsumers().iterator();
            // The loop stops as soon as the nSession reports paused, leaving the remaining
            // consumers untouched by this method.
            while (consumers.hasNext() && !myCon.getNSession().isPaused())
            {
                MessageConsumerImpl consumer = consumers.next();
                try
                {
                    // Only async auto-acknowledge queue consumers holding an unacknowledged event
                    // commit here; the autoAckCount test matches the one in closeTopics.
                    if (myackmode == Session.AUTO_ACKNOWLEDGE && consumer.messageQ != null && !consumer.synchronous && consumer.lastEvent != null)
                    {
                        if ((myCon.autoAckCount > 1) && (consumer.consumedCount < myCon.autoAckCount)) {
                            // Skipped when the queue's store object is invalid; a not-connected
                            // failure is logged and the close continues.
                            if(!consumer.messageQ.isStoreObjectInvalid()) {
                                if (consumer.nqatr != null) {
                                    try {
                                        consumer.nqatr.commit();
                                    } catch (nSessionNotConnectedException e) {
                                        Constants.logger.warn("Failed to commit events on session close: " + e.getMessage());

                                        if (Constants.logger.isDebugEnabled()) {
                                            Constants.logger.debug(e);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The synchronous reader is destroyed in preference to the async one; a
                    // consumer that has both only has nqstr destroyed here.
                    if(consumer.messageQ != null){
                        if (consumer.nqstr != null) {
                            nQueue.destroyReader(consumer.nqstr);
                        }
                        else if (consumer.nqatr != null) {
                            nQueue.destroyReader(consumer.nqatr);
                        }
                    }

                    consumer.close();

                }
                catch (Exception e)
                {
                    // The log line includes the client id only while a connection is attached.
                    Constants.logger.warn("Failed to close message consumer"+(myCon != null ? " for connection " + myCon.getClientID() : "")+", reason: "+e.getMessage());
                    if (Constants.logger.isDebugEnabled()) {
                        Constants.logger.debug(e);
                    }

                    arrayList.add(e);
                }
                finally
                {
                    // Multiplexed sessions are closed in the finally block, so they go even when
                    // closing the consumer failed.
                    try {
                        consumer.closeMultiplexedSessions();
                    }
                    catch (nIllegalArgumentException e) {
                        Constants.logger.warn("Failed to close multiplex sessions for message consumer "+consumer+", reason: "+e.getMessage(),e);
                    }
                }
            }
            // Deregistration happens before the first collected error is thrown, so a failing
            // consumer does not keep the session registered.
            if (myCon != null) {
                myCon.removeSession(this);
            }
            // A collected JMSException is rethrown as is; any other type is wrapped by the generic
            // handler below.
            if(arrayList.size() > 0){
                throw(arrayList.get(0));
            }
        }
        catch (JMSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            JMSException jmse = new JMSException(e.toString());
            jmse.initCause(e);
            throw jmse;
        }
    }

    /**
     * Idempotent through isClosed. The write lock keeps consumer creation out while queues are
     * closed first, then topics, and finally cleanup is scheduled.
     */
    public void close() throws JMSException, IllegalStateException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".close()");
        }

        if (isClosed) {
            return;
        }

        consumersLock.writeLock().lock();
        try {
            closeQueues();
            closeTopics();
            // isClosed is set only after both close steps return, so if either throws the session
            // stays open and a later close runs them again.
            isClosed=true;
            // Schedules a CleanupTask only for transacted sessions.
            cleanupClosedObjects();
        } finally {
            consumersLock.writeLock().unlock();
        }
    }

    private void unblockSubscriberThreads() {
		// Iterates a copy of the vector, so threads added or removed concurrently do not disturb
		// the loop.
		Object[] subscriberThreads = mySubscriberThreads.toArray();
		for(int j=0;j!=subscriberThreads.length;j++){
			String thread = (String) subscriberThreads[j];
			myCon.getNSession().unblockThread(thread);
		}
	}

	/**
	 * Commits the session with an optional retry on failure
	 * 
	 * @param retryOnError Whether to retry the commit on failure
	 */
	protected void commitSession(boolean retryOnError) throws JMSException,TransactionRolledBackException, IllegalStateException {			
		// With retries enabled there is no retry limit. Every failure except
		// TransactionRolledBackException sleeps for twice nConstants.getAccessWaitLimit() and tries
		// again, unless the session is closed or not transacted: then the commit runs once more
		// without retries, so its error reaches the caller. Interrupts during the sleep are swallowed.
		while(retryOnError)
		{
			try 
			{
				doCommit();
			} 
			catch (TransactionRolledBackException tre) 
			{
				throw tre;
			} 
			catch(Throwable t)
			{
				// A closed or non-transacted session stops the retry loop, and the single doCommit
				// below then rethrows the real error.
				if (isClosed || !isTransacted) { retryOnError = false; break; }
				try
				{
					Thread.sleep(nConstants.getAccessWaitLimit() * 2);
				}
				catch (InterruptedException te)
				{
				}
				continue;
			}
			// We ran the commit OK
			break;
		}
		// If we didn't enable retries, we need to run the commit now
		if (!retryOnError)
		{
			// Reached with retries disabled, or after the loop gave up; this call runs exactly
			// once and its exceptions go to the caller.
			doCommit();
		}

	}
    
    /**
     * Whether the commit is retried comes from the connection's retryCommit flag.
     */
    public void commit() throws JMSException,TransactionRolledBackException, IllegalStateException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName()+".commit()");
        }
        
        // With retryCommit set, a commit that keeps failing for reasons other than rollback does
        // not return while the session stays open and transacted.
        commitSession(myCon.retryCommit);
    }
    
	/**
	 * Commits in two phases. Each producer's pending transaction goes first, and any failure there
	 * stops before consumer work; then every consumer's last delivered event is acknowledged or
	 * committed, and closed consumers are removed.
	 */
	public void doCommit() throws JMSException, TransactionRolledBackException, IllegalStateException 
	{
		if (Constants.trace)
		{
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".doCommit()");
		}

		// This is also what ends commitSession's retries for a non-transacted session, since the
		// error escapes from the doCommit after the loop.
		if (!isTransacted)
		{
			throw new IllegalStateException("Not a transacted session");
		}
		// Commit the pending transactions of all producers first
        try
        {
        	// Indexes into the Vector directly, so producers added during the loop are included if
        	// they land before the end.
        	for (int i = 0; i < producers.size(); i++)
			{
				MessageProducerImpl mtx = (MessageProducerImpl) producers.elementAt(i);
				// The producer's monitor is held for its whole commit, including the abort path
				// and the outcome checks.
				synchronized (mtx)
				{
					// Producers with nothing to commit are skipped, and the connection state is
					// checked only when there is work to send.
					if(mtx.anyThingToCommit())
					{
						if ( !myCon.getNSession().isConnected() )
						{
							throw new JMSException(new nSessionNotConnectedException().getMessage(),
									nBaseClientException.sessionNotConnected);
						}
						// A producer whose previous commit outcome could not be confirmed is
						// aborted and cleared rather than committed, and the caller sees
						// TransactionRolledBackException, which commitSession never retries.
						if (mtx.lastCommitFailed)
						{
							try
							{
								// Abort failures of the listed client types become plain
								// JMSExceptions with the client error code; anything else becomes
								// an IllegalStateException marked Transaction Error(1).
								mtx.abort();
                                mtx.clearTX();
                                mtx.lastCommitFailed = false;
								throw new TransactionRolledBackException("Transaction Rolled Back");
							}
							catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException | nSecurityException | nUnexpectedResponseException e)
							{
								throw new JMSException(e.getMessage(), e.getErrorCode());
							} 
							catch (TransactionRolledBackException tre)
							{
								throw tre;
							}
							catch (Exception ie) 
                            {
								IllegalStateException jmse = new IllegalStateException("Transaction Error(1) : "
								        + ie.toString());
								jmse.initCause(ie);
								throw jmse;
							}
						}
						boolean wasCommitted = false;
						try
						{
							// On success the transaction state is cleared and the failure flag
							// reset before the confirmation check below.
							mtx.commit();
							mtx.clearTX();
							mtx.lastCommitFailed = false;
							wasCommitted = true;
						}
						catch (nTransactionAlreadyCommittedException e) 
						{
							// A server reply that the transaction was already committed counts as
							// success: the state is cleared and the confirmation check is skipped
							// via continue.
							mtx.clearTX();
							continue;
						}
						catch (nUnexpectedResponseException e)
                        {
                            // A reply whose message contains "Channel is full" is turned into the
                            // exceeded-limit exception; any other unexpected reply becomes the
                            // generic unexpected exception.
                            if (e.getMessage() != null && e.getMessage().contains("Channel is full"))
                            {
                                throw nExceptionFactory.getException(nExceptionFactory.nExceededLimit, "Channel is full");
                            }
                            throw nExceptionFactory.getException(nExceptionFactory.nUnexpected,"Unexpected Message " + e.getMessage());
                        }
                        catch (nSecurityException e)
                        {
                            // Security failures surface as JMSSecurityException carrying only the
                            // message text.
                            throw new JMSSecurityException(e.getMessage());
                        }
						catch (Exception ie)
						{
							// Work out if we need to roll back or not
							try
							{
								// For any other failure, the producer is asked whether the commit
								// took effect after all; if it did, the failure is ignored and the
								// loop moves to the next producer.
								wasCommitted = mtx.wasCommitted(true);
								if (wasCommitted)
								{
									mtx.clearTX();
									mtx.lastCommitFailed = false;
									continue;
								}
							}
							catch (Exception ikk)
							{
								// If the outcome query itself fails, the commit is treated as not
								// done.
								wasCommitted = false;
							}
							// Marking lastCommitFailed makes the next commit on this producer
							// abort and report a rollback instead of retrying the send.
							if (wasCommitted == false)
							{
								mtx.lastCommitFailed = true;
								JMSException jmse = new JMSException("Transaction Error(2) : " + ie.toString());
								jmse.initCause(ie);
								throw jmse;
							}
						}
						try
						{
							// After a normal commit, the outcome is checked again; a negative
							// answer only sets lastCommitFailed and does not throw, so the session
							// commit continues.
							wasCommitted = mtx.wasCommitted(false);
							if (!wasCommitted)
							{
								mtx.lastCommitFailed = true;
							}
							else
							{
								if (mtx.lastCommitFailed)
								{
									mtx.lastCommitFailed = false;
								}
								mtx.clearTX();
							}
						}
						catch (Exception e)
						{
							throw e;
						}
					}
				}
			}
		}
		catch (TransactionRolledBackException tre)
		{
			// Rollback signals pass straight through to commitSession, which never retries them.
			throw tre;
		}
		catch(nTransactionNotStartedException e)
		{
			// A transaction the server reports as not started is reported to JMS as rolled back,
			// keeping the client error code.
			throw new TransactionRolledBackException(e.getMessage(), e.getErrorCode());
		}
		catch (nBaseClientException e)
		{
			// Remaining client exceptions keep their error code; everything else, including the
			// JMS exceptions built above, is wrapped as Transaction Error(4).
			throw new JMSException(e.getMessage(), e.getErrorCode());
		}
        catch (Exception e1) {
            JMSException jmse = new JMSException("Transaction Error(4) : " + e1.toString());
            jmse.initCause(e1);
            throw jmse;
        }
        // Now commit for all consumers
		Vector<MessageConsumerImpl> closedVector = new Vector<MessageConsumerImpl>();
		// Runs only when every producer committed; each consumer is handled by kind: topic, async
		// queue, or synchronous queue.
		for (MessageConsumerImpl consumer : getConsumers()) {
			// See if we need to close the multiplexed session.
			if (consumer.closed)
			{
				closedVector.add(consumer);
			}
			// Topic consumers drop their myEIDmap entries and acknowledge lastEvent only when it
			// differs from lastAck, so an event already acked is not sent again.
			if (consumer.isTopicBased)
			{
				consumer.myEIDmap.clear();
				if (consumer.lastEvent != null)
				{
					try
					{
						if ((consumer.lastAck != consumer.lastEvent.getEventID()))
						{
							// A closed consumer on an invalid store is skipped with its lastEvent
							// left as it is.
							if (consumer.chan[0].isStoreObjectInvalid() && consumer.closed)
							{ 
								continue;
							}
							// A synchronous consumer whose iterator does not auto-acknowledge acks
							// by event id through nci and records the id in lastAck; otherwise the
							// event acks itself, waiting for the reply when the connection's
							// syncTopicAcks is set.
							if (consumer.synchronous && !consumer.nci.isAutoAck())
							{
								consumer.nci.ack(consumer.lastEvent.getEventID());
								consumer.lastAck = consumer.lastEvent.getEventID();
								if(consumer.chan[0].getTraceLogger().isTraceEnabled())
								{
								    consumer.chan[0].getTraceLogger()
                                            .trace("JMS> Iterator acked event. " +
                                                    ClientEventTraceLoggerContext.addConsumeEventTraceInfo(consumer.lastEvent) +
                                                    ", sessionId=" + Long.toHexString(consumer.chan[0].getSession().getSessionConnectionId()),
                                                    CLASS_NAME);
								}
							}
							else
							{
								consumer.lastEvent.ack(myCon.syncTopicAcks);
								if(consumer.chan[0].getTraceLogger().isTraceEnabled())
                                {
                                    consumer.chan[0].getTraceLogger()
                                            .trace("JMS> Acked event. " +
                                                    ClientEventTraceLoggerContext.addConsumeEventTraceInfo(consumer.lastEvent) +
                                                    ", sessionId=" + Long.toHexString(consumer.chan[0].getSession().getSessionConnectionId()),
                                                    CLASS_NAME);
                                }
							}
							// Clearing lastEvent means a second commit with no new delivery sends
							// no acknowledgement.
							consumer.lastEvent=null;
						}
					} catch (nBaseClientException e) {
						throw new JMSException(e.getMessage(), e.getErrorCode());
					} catch (IllegalStateException ils) {
						throw ils;
					} catch (Exception e) {
						IllegalStateException jmse = new IllegalStateException("Session commit error : "
								+ e.toString());
						jmse.initCause(e);
						throw jmse;
					}
				}
			}
        else if (!consumer.synchronous)
        {
            try
            {
                // An async queue consumer commits its reader up to the last delivered event id,
                // unless the consumer is closed and its store invalid, or nothing was consumed.
                if (consumer.nqatr != null)
                {
                    if (consumer.nqatr.hasConsumedEvents()
                            && (!consumer.messageQ.isStoreObjectInvalid() || !consumer.closed)
                            && consumer.lastEvent != null)
                    {
                        consumer.lastAck = consumer.lastEvent.getEventID();
                        consumer.nqatr.commit(consumer.lastAck);
                        consumer.lastEvent = null;
                    }
                    // A reader closed locally is destroyed and its consumer closed during the
                    // commit; the consumer is removed afterwards via the closed list.
                    if (consumer.nqatr.isClosedLocally())
                    {
                        nQueue.destroyReader(consumer.nqatr);
                        consumer.close();
                    }
                }
            }
            catch(nIllegalStateException e)
            {
            	// The same mapping is used for both queue kinds: nIllegalStateException means
            	// rolled back, while disconnection and timeout become IllegalStateException with
            	// the client error code.
            	throw new TransactionRolledBackException(e.getMessage(), e.getErrorCode());
            }
            catch(nSessionNotConnectedException e)
            {
            	throw new IllegalStateException("Session commit error, not connected to server", e.getErrorCode());
            }
            catch(nRequestTimedOutException e)
            {
            	throw new IllegalStateException("Session commit error, commit request timed out", e.getErrorCode());
            }
            catch(nBaseClientException e)
            {
            	throw new JMSException(e.getMessage(), e.getErrorCode());
            }
            catch (Exception e)
            {
                JMSException jmse = new JMSException("Transaction Error(5) : " + e.toString());
                jmse.initCause(e);
                throw jmse;
            }
        }
        else
        {
            try
            {
                // Synchronous queue consumers commit through nqstr under the same conditions as
                // async ones, with a trace line on success.
                if (consumer.nqstr != null && consumer.nqstr.hasConsumedEvents()
                        && (!consumer.messageQ.isStoreObjectInvalid() || !consumer.closed)
                        && consumer.lastEvent != null)
                {
                    consumer.lastAck = consumer.lastEvent.getEventID();
                    consumer.nqstr.commit(consumer.lastAck);
                    if (consumer.messageQ.getTraceLogger().isTraceEnabled())
                    {
                        consumer.messageQ.getTraceLogger().trace("JMS> Sync consumer acked event. " +
                                ClientEventTraceLoggerContext.addConsumeEventTraceInfo(consumer.lastEvent) +
                                ", sessionId=" + Long.toHexString(consumer.messageQ.getSession().getSessionConnectionId()),
                                CLASS_NAME);
                    }
                    consumer.lastEvent = null;
                }
                // Destroying a locally closed synchronous reader also closes its consumer.
                if (consumer != null && consumer.nqstr != null && consumer.nqstr.isClosedLocally())
                {
                    nQueue.destroyReader(consumer.nqstr);
                    consumer.close();
                }
            }
            catch(nIllegalStateException e)
            {
            	throw new TransactionRolledBackException(e.getMessage(), e.getErrorCode());
            }
            catch(nSessionNotConnectedException e)
            {
            	throw new IllegalStateException("Session commit error, not connected to server", e.getErrorCode());
            }
            catch(nRequestTimedOutException e)
            {
            	throw new IllegalStateException("Session commit error, commit request timed out", e.getErrorCode());
            }
            catch(nBaseClientException e)
            {
            	throw new JMSException(e.getMessage(), e.getErrorCode());
            }
            catch (Exception e)
            {
                JMSException jmse = new JMSException("Transaction Error(6) : " + e.toString());
                jmse.initCause(e);
                throw jmse;
            }
        }
    }
        // Closed consumers are removed only after every consumer has been acknowledged;
        // removeConsumer sits in finally, so a consumer leaves the list even if closing its
        // multiplexed sessions throws, which then aborts the method.
        for (int i = 0; i < closedVector.size(); i++) {
            MessageConsumerImpl mess = closedVector.elementAt(i);
            try {
                mess.closeMultiplexedSessions();
            } catch (nIllegalArgumentException e) {
                JMSException jmse = new JMSException("Error while closing stale multiplexed sessions : " + e.toString());
                jmse.initCause(e);
                throw jmse;
            } finally {
                removeConsumer(mess);
            }
        }
        closedVector.removeAllElements();
        // A closed session that is not active fails here, after the producer and consumer work
        // above has already been done.
        if(isClosed && !isActive ){
            throw new IllegalStateException("Session has been closed");
        }
        // Each commit leaves the session inactive until something sets isActive again.
        isActive = false;
    }

    /**
     * Message factories share one pattern: reject a closed session, build the implementation, link
     * it to this session, and wrap any construction failure in a JMSException.
     */
    public BytesMessage createBytesMessage() throws JMSException{
        if(Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createBytesMessage()");
        if(isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
        try{
            BytesMessageImpl bm=new BytesMessageImpl();
            bm.setSession(this);
            return(bm);
        }catch(Exception e){
            JMSException jmse = new JMSException("Session: can't create bytesmessage " + e.toString());
            jmse.initCause(e);
            throw jmse;
        }
    }
    /**
     * Accepts null, which makes later getMessageListener calls throw.
     */
    public void setMessageListener(MessageListener listener) throws JMSException{
        if(Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setMessageListener()");
        if(isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
        this.listener=listener;
    }
    public MessageListener getMessageListener() throws JMSException{
        if(Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".getMessageListener()");
        if(isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
        // Absence is reported as an exception rather than null; run relies on this, so a delivery
        // with no listener fails and is rethrown unchecked.
        if(listener==null){
            throw new JMSException("Session: MessageListener not set");
        }
        return(listener);
    }
    public MapMessage createMapMessage() throws JMSException{
    	if(Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createMapMessage()");
    	if(isClosed) {
    		throw new IllegalStateException("Session Already Closed");
		}
		try{
			MapMessageImpl mm=new MapMessageImpl();
			mm.setSession(this);
			return(mm);
		}catch(Exception e){
			JMSException jmse =new JMSException("Session: can't create mapmessage ");
			jmse.initCause(e);
			throw jmse;
		}
	}

	/**
	 * Must be called before run, because run reads both the message and the synchronizer.
	 */
	void connectionConsumerSetMessage(Message message,ConnectionConsumerImpl.SessionCloseSynchronizer sync) {
		this.sessionCloseSynchronizer=sync;
		this.connectionConsumerMessage = message;
	}

	/**
	 * Delivers the one stored connection-consumer message to the session listener, then
	 * acknowledges it. Any failure becomes a RuntimeException, and the synchronizer reservation is
	 * released in every case.
	 */
	public void run() {
		try {
			if (Constants.trace)
				Constants.logger
						.info("[TRACE] ConnectionConsumer Message ID : "
								+ connectionConsumerMessage.getJMSMessageID()
								+ ", EID : " + ((MessageImpl) connectionConsumerMessage).evt.getEventID()
								+ " in run method");
			getMessageListener().onMessage(connectionConsumerMessage);
			if(Constants.trace)
				Constants.logger.info("[TRACE] ConnectionConsumer Message ID : "+this.connectionConsumerMessage.getJMSMessageID()+ ", EID : " + ((MessageImpl) connectionConsumerMessage).evt.getEventID()+" processed, going to acknowledge");
			// Acknowledgement happens only after onMessage returns normally, so a throwing
			// listener leaves the message unacknowledged.
			connectionConsumerMessage.acknowledge();
			if(Constants.trace)
				Constants.logger.info("[TRACE] ConnectionConsumer Message ID : "+this.connectionConsumerMessage.getJMSMessageID()+ ", EID : " + ((MessageImpl) connectionConsumerMessage).evt.getEventID()+" acknowledged");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally
		{
			sessionCloseSynchronizer.releaseReservation();
		}
    }

	/**
	 * Discards the session's pending work. Producer transactions are cleared locally, and each
	 * consumer is reset under its onMessageLock so delivery cannot interleave.
	 */
	public void rollback() throws JMSException, IllegalStateException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".rollback()");
        }
        if(isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
		if (isTransacted == false)
        {
            throw new IllegalStateException("Not a transacted session");
        }
		try
        {
            // A failing clearTX aborts the rollback before any consumer is touched.
            Enumeration<MessageProducer> ef = producers.elements();
            while (ef.hasMoreElements())
            {
                MessageProducerImpl np = (MessageProducerImpl) ef.nextElement();
                np.clearTX();
            }
        }
        catch (Exception e)
        {
            JMSException jmse =new JMSException(e.toString());
            jmse.initCause(e);
            throw jmse;
        }
		
        for (MessageConsumerImpl consumer : getConsumers()) {
            synchronized(consumer.onMessageLock){
                // A durable consumer triggers recoverTxSession, which rebuilds every topic-based
                // consumer of the session, and the loop then moves on.
                if(consumer.isDurable){
                    recoverTxSession();
                    continue;
                }
                // Resetting lastAck to -1 makes the next commit treat any later delivery as
                // unacknowledged.
                consumer.lastEvent=null;
                consumer.lastAck=-1;
				if (consumer.isTopicBased)
				{
					// Topic consumers with a listener are resubscribed from lastCommitEid, with
					// the selector when one is set, so delivery resumes from the last committed
					// point.
					if(consumer.listenerWrapper != null){
						if(consumer.myMessageSelector != null){
							try{
                                if (consumer.chan[0].isSubscribed()) {
                                    consumer.chan[0].removeSubscriber(consumer,true);
                                }
                                consumer.chan[0].addSubscriber(consumer, consumer.myMessageSelector, consumer.lastCommitEid);
								continue;
							} catch (Exception e) {
								// A channel-obsolete failure is ignored so that a deleted topic
								// does not block the rest of the rollback.
								if(e.getMessage() != null && e.getMessage().contains(ChannelHelper.sChannelObsoleteMessage)){
									continue;
								}
								throw new JMSException(e.getMessage());
							}
						}
						try {
                            if (consumer.chan[0].isSubscribed()) {
                                consumer.chan[0].removeSubscriber(consumer,true);
                            }
							consumer.chan[0].addSubscriber(consumer,consumer.lastCommitEid);
						} catch (Exception e) {
							if(e.getMessage()==null || !e.getMessage().contains(ChannelHelper.sChannelObsoleteMessage)){
								JMSException jmse = new JMSException(e.toString());
								jmse.initCause(e);
								throw jmse;
							}
						}
                        continue;
					}
					boolean autoAck;
                    // Always false here, since the transacted check above already passed; the
                    // iterator is then rebuilt from lastCommitEid, replacing the closed one.
                    autoAck = !isTransacted && (consumer.mySession.getAcknowledgeMode()!= Session.CLIENT_ACKNOWLEDGE);
                    if(consumer.nci!=null){
                        consumer.nci.close();
                    }
                    try{
						if (consumer.myMessageSelector != null) {
                            consumer.nci = consumer.chan[0]
                                    .createIterator(consumer.myMessageSelector, consumer.lastCommitEid, autoAck);
 						} else {
	                    	consumer.nci = consumer.chan[0].createIterator(consumer.lastCommitEid, autoAck);
 						}
					} catch (Exception e) {
						// If iterator creation fails with a channel-obsolete message, nci keeps
						// its closed iterator.
						if(e.getMessage()==null || !e.getMessage().contains(ChannelHelper.sChannelObsoleteMessage)){
							JMSException jmse = new JMSException(e.toString());
							jmse.initCause(e);
							throw jmse;
						}
					}
                continue;
			}
			else if (consumer.isQueueBased)
			{
				consumer.lastEvent=null;
                consumer.lastAck=-1;
                // Queue consumers with a listener roll back the async reader if it exists,
                // otherwise the synchronous one, in each case only when it has consumed events.
                if(consumer.listenerWrapper != null){
					try {
						 if (consumer.nqatr!=null){
							if(consumer.nqatr.hasConsumedEvents()){
								 consumer.nqatr.rollback();
							 }
						 }
						 else{
							 if(consumer.nqstr != null && consumer.nqstr.hasConsumedEvents()){
								 consumer.nqstr.rollback();
							 }
						 }
					} catch (Exception e) {
						if(e.getMessage()==null || !e.getMessage().contains(ChannelHelper.sQueueObsoleteMessage)){
							JMSException jmse = new JMSException(e.toString());
							jmse.initCause(e);
							throw jmse;
						}
					}
                continue;
				}
				// Without a listener the synchronous reader is preferred; queue-obsolete failures
				// are ignored and others wrapped.
				try {
					if(consumer.nqstr!=null){
						if(consumer.nqstr.hasConsumedEvents()){
							 consumer.nqstr.rollback();
						 }
					}else{
						 if(consumer.nqatr!=null){
							if(consumer.nqatr.hasConsumedEvents()){
								consumer.nqatr.rollback();
							}
						 }
					}
				} catch (Exception e) {
					if(e.getMessage()==null || !e.getMessage().contains(ChannelHelper.sQueueObsoleteMessage)){
						JMSException jmse = new JMSException(e.toString());
						jmse.initCause(e);
						throw jmse;
					}
				}
            }
            }
           
        }   
    }

    /**
     * Redelivery for a non-transacted session: all acknowledgement bookkeeping is dropped, then
     * every consumer is recovered under its onMessageLock.
     */
    public void recover() throws JMSException, IllegalStateException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".recover()");
        }

        if(isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
        if(isTransacted){
            throw new IllegalStateException("Cant recover in a transacted session");
        }
        if(ackedTopics!=null){
            ackedTopics.clear();
        }
		if(ackedQueues!=null){
            ackedQueues.clear();
        }
        if(unAckedEvents!=null){
            unAckedEvents.clear();
        }
        // A consumer with no channel array that is not topic-based is a queue consumer; everything
        // else goes through recoverTopic.
        for (MessageConsumerImpl consumer : getConsumers()) {
            synchronized(consumer.onMessageLock){
                if(consumer.chan==null && !consumer.isTopicBased){
                    if(consumer.messageQ.getTraceLogger().isTraceEnabled())
                        consumer.messageQ.getTraceLogger().trace("JMS> Recovering store.", CLASS_NAME);
                    recoverQueue(consumer);
                }else{
                    // The trace line is guarded by a null check on the first channel, but
                    // recoverTopic still uses it.
                    if(consumer.chan[0] != null && consumer.chan[0].getTraceLogger().isTraceEnabled())
                        consumer.chan[0].getTraceLogger().trace("JMS> Recovering store.", CLASS_NAME);
                    recoverTopic(consumer);
                }
            }
        }
    }

    /**
     * Variant used by rollback: no transacted check, ackedQueues is left intact, and only
     * consumers with channels or topic-based consumers are rebuilt.
     */
    public void recoverTxSession() throws JMSException, IllegalStateException {
        if (Constants.trace) {
            Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".recoverTxSession()");
        }

        if(isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
        if(ackedTopics!=null){
            ackedTopics.clear();
        }
        if(unAckedEvents!=null){
            unAckedEvents.clear();
        }
        for (MessageConsumerImpl consumer : getConsumers()) {
            if(consumer.chan!=null || consumer.isTopicBased){
                recoverTopic(consumer);
            }
        }
    }
    /**
     * recover the particular topic subscribers in the session
     * @param consumer topic subscriber to be recovered.
     * @throws JMSException JMSException
     * @throws IllegalStateException IllegalStateException
     */
	public synchronized void recoverTopic(MessageConsumerImpl consumer) throws JMSException, IllegalStateException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".recoverTopic()");
		}

		// JMSExceptions pass through unchanged; other failures whose message names an obsolete
		// channel are swallowed, and the rest are wrapped.
		try {
			// Async consumers are unsubscribed if subscribed and then resubscribed, durables by
			// name and others from the event after lastCommitEid: with lastCommitEid 41 delivery
			// restarts at 42.
			if (!consumer.synchronous) {
				if (consumer.chan[0].isSubscribed()) {
                    consumer.chan[0].removeSubscriber(consumer,true);
                }
				consumer.lastEvent = null;
                if (consumer.isDurable) {
					// The durable resubscribe passes false as its last argument and no start id,
					// so the durable decides where delivery resumes.
					consumer.chan[0].addSubscriber(consumer, consumer.durableName, consumer.myMessageSelector, false);
					consumer.isSubscribed = true;
				} else {
					consumer.chan[0].addSubscriber(consumer, consumer.myMessageSelector, consumer.lastCommitEid + 1);
					consumer.isSubscribed = true;
				}
			} else {
				// Synchronous consumers get a fresh iterator; the old one is closed first.
				consumer.lastEvent = null;
				if (consumer.nci != null) {
					consumer.nci.close();
				}
				if (consumer.isDurable) {
					
					// Every branch of this choice makes the same createIterator call with the
					// durable and selector, so the result does not depend on ack mode or durable
					// kind.
					boolean autoAck;autoAck = !isTransacted
							&& (consumer.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE);
					if (autoAck) {
						consumer.nci = consumer.chan[0].createIterator(consumer.durableName, consumer.myMessageSelector);
					} else {
						if (consumer.durableName.isShared()) {
							consumer.nci = consumer.chan[0].createIterator(consumer.durableName, consumer.myMessageSelector);
						} else if (consumer.durableName.isSerial()) {
							consumer.nci = consumer.chan[0].createIterator(consumer.durableName, consumer.myMessageSelector);
						} else {
							consumer.nci = consumer.chan[0].createIterator(consumer.durableName, consumer.myMessageSelector);
						}
					}
				} else {
					// Non-durable iterators auto-acknowledge except in transacted or
					// client-acknowledge sessions, and also start from lastCommitEid + 1.
					boolean autoAck = isTransacted?false:(consumer.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE);
					consumer.nci = consumer.chan[0].createIterator(consumer.myMessageSelector, consumer.lastCommitEid + 1, autoAck);
				}
			}
		} catch (JMSException e) {
			throw e;
		} catch (Exception e) {
			if(e.getMessage()==null || !e.getMessage().contains(ChannelHelper.sChannelObsoleteMessage)){
				JMSException jmse = new JMSException(e.toString());
				jmse.initCause(e);
				throw jmse;
			}
		}
	}
	/**
	 * recover the particular queue consumer based in the session
	 * @param consumer queue consumer to be recovered
	 * @throws JMSException JMSException
	 * @throws IllegalStateException IllegalStateException
	 */
	public synchronized void recoverQueue(MessageConsumerImpl consumer) throws JMSException, IllegalStateException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".recoverQueue()");
		}
		try {
			// Synchronous readers roll back in client-acknowledge mode even with nothing consumed;
			// in other modes only when they hold consumed events.
			if(consumer.synchronous){
				if(consumer.nqstr != null && (myackmode == Session.CLIENT_ACKNOWLEDGE || consumer.nqstr.hasConsumedEvents())){
					consumer.nqstr.rollback();
				}
			}
			else if(consumer.nqatr != null){
				// The async rollback runs only while lastRollback is -1. With lastAck 57, it rolls
				// back to 57 and stores 57, so a second recover skips it; with lastAck -1,
				// lastRollback stays -1 and the next recover rolls back again.
				if(consumer.lastRollback == -1){
					consumer.lastRollback=consumer.lastAck;
					consumer.nqatr.rollback(consumer.lastAck);
					if(consumer.messageQ.getTraceLogger().isTraceEnabled())
	                {
	                    consumer.messageQ.getTraceLogger().trace("JMS> Recovering queue, rolled back. rolledTo=" +
	                            consumer.lastAck +", sessionId=" + Long.toHexString(consumer.messageQ.getSession().getSessionConnectionId()),
	                            CLASS_NAME);
	                }
				}
			}else{
				// A consumer without an async reader gets one built from its reader context
				// instead of a rollback.
				consumer.nqatr= consumer.messageQ.createAsyncTransactionalReader(consumer.nqrc);				
			}
			// lastEvent is cleared on every successful path, so the next commit sees no pending
			// event.
			consumer.lastEvent = null;
		} catch (Exception e) {
			JMSException jmse = new JMSException(e.toString());
			jmse.initCause(e);
			throw jmse;
		}
	}

	public boolean getTransacted() throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getTransacted()");
		}

		// Still answers on a closed session while isActive is true, matching the check at the end
		// of doCommit.
		if (isClosed && !isActive) {
			throw new IllegalStateException("Session has been closed");
		}
		return (isTransacted);
	}

	public Message createMessage() throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createMessage()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		try {
			MessageImpl m = new MessageImpl();
			m.setSession(this);
			return (m);
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create message ");
			jmse.initCause(e);
			throw jmse;
		}
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createObjectMessage()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		try {
			ObjectMessageImpl m = new ObjectMessageImpl();
			m.setSession(this);
			return (m);
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create objectmessage ");
			jmse.initCause(e);
			throw jmse;
		}
	}

	/**
	 * A failing setObject surfaces as the same JMSException used for construction failures, with
	 * the cause attached.
	 */
	public ObjectMessage createObjectMessage(Serializable obj) throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createObjectMessage()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		try {
			ObjectMessageImpl m = new ObjectMessageImpl();
			m.setSession(this);
			m.setObject(obj);
			return (m);
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create objectmessage ");
			jmse.initCause(e);
			throw jmse;
		}
	}

	public StreamMessage createStreamMessage() throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createStreamMessage()");
		}

		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		try {
			StreamMessageImpl msg = new StreamMessageImpl();
			msg.setSession(this);
			return (msg);
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create streammessage ");
			jmse.initCause(e);
			throw jmse;
		}
	}

	public TextMessage createTextMessage() throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTextMessage()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		try {
			TextMessageImpl m = new TextMessageImpl();
			m.setSession(this);
			return (m);
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create textmessage ");
			jmse.initCause(e);
			throw jmse;
		}
	}

	public TextMessage createTextMessage(StringBuffer text) throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTextMessage()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		try {
			TextMessageImpl m = new TextMessageImpl();
			m.setSession(this);
			// A null buffer fails in toString and is reported as a JMSException.
			m.setText(text.toString());
			return (m);
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create textmessage ");
			jmse.initCause(e);
			throw jmse;
		}
	}

	/**
	 * Unlike the other factories, the text is set before the session is attached.
	 */
	public TextMessage createTextMessage(String text) throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTextMessage()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		try {
			TextMessageImpl m = new TextMessageImpl();
			m.setText(text);
			m.setSession(this);
			return (m);
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create textmessage ");
			jmse.initCause(e);
			throw jmse;
		}
	}

    /**
     * Non-transacted sessions need no deferred cleanup; transacted ones hand a single CleanupTask
     * to the shared scheduler with nConstants.getEVENTWAIT() as its timing argument.
     */
    private void cleanupClosedObjects() throws JMSException{
        if(!isTransacted){
            return;
        }
        fThreadScheduler.getInstance().addTask(new CleanupTask(), nConstants.getEVENTWAIT());
    }

	/**
	 * Resolves the destination to a store and builds the matching producer type; every producer is
	 * also added to the session's producer list.
	 */
	public MessageProducer createProducer(Destination dest) throws JMSException, InvalidDestinationException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createProducer()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		// Uses the project's own JMSException subclass rather than javax.jms.JMSException.
		if (myCon == null) {
			throw new com.zalvavio.nirvana.nJMS.JMSException("Session: Connection not established");
		}
		try {
			MessageProducerImpl mpi;
            nChannelAttributes chanattr;
            // A cached store is reused only while its session is connected; otherwise the queue is
            // looked up again by name with dots turned into slashes, so "orders.eu" becomes
            // "orders/eu".
            if (dest instanceof QueueImpl) {
                QueueImpl tempDest = (QueueImpl) dest;
                if (tempDest.chan == null || !tempDest.chan.getSession().isConnected()) {
                    tempDest.chan = myCon.getNSession().findQueue(
                            new nChannelAttributes(tempDest.getQueueName().replace('.', '/'), 0, 0L, nChannelAttributes.MIXED_TYPE));
                }
                mpi = new QueueSenderImpl(this, tempDest);
            } else if (dest instanceof TopicImpl) {
                TopicImpl tempDest = (TopicImpl) dest;
                if (tempDest.chan == null || !tempDest.chan.getSession().isConnected()) {
                    tempDest.chan = myCon.getNSession().findChannel(
                            new nChannelAttributes(tempDest.getTopicName().replace('.', '/'), 0, 0L, nChannelAttributes.MIXED_TYPE));
                }
                mpi = new TopicPublisherImpl(this, tempDest);
            } else if (dest == null) {
				if (this instanceof TopicSession || this instanceof XATopicSession) {
					mpi = new TopicPublisherImpl(this);
				} else if (this instanceof QueueSession || this instanceof XAQueueSession) {
					mpi = new QueueSenderImpl(this);
				} else {
					mpi = new MessageProducerImpl(this);
				}
			} else {
				// An unknown Destination is tried as a channel first; nIllegalChannelMode means
				// the name is a queue, so a queue sender is built instead.
				chanattr = new nChannelAttributes();
				chanattr.setName(dest.toString().replace('.', '/'));
				try {
					TopicImpl tempDest = new TopicImpl(dest.toString());
					tempDest.chan = myCon.getNSession().findChannel(chanattr);
					mpi = new TopicPublisherImpl(this, tempDest);
				} catch (nIllegalChannelMode e) {
					QueueImpl tempDest = new QueueImpl(dest.toString());
					tempDest.chan = myCon.getNSession().findQueue(
                            new nChannelAttributes(tempDest.getQueueName().replace('.', '/'), 0, 0L, nChannelAttributes.MIXED_TYPE));
					mpi = new QueueSenderImpl(this, tempDest);
				}
			}
			// Added on every successful path, so commit, rollback and CleanupTask see the
			// producer.
			producers.add(mpi);
			return (mpi);
		} catch (JMSException e) {
			throw e;
		} catch (Exception e) {
			JMSException jmse = new JMSException(e.toString());
			jmse.initCause(e);
			throw jmse;
		}
	}

	public QueueSender createSender(Queue dest) throws JMSException, InvalidDestinationException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createSender()");
		}
		// The cast relies on createProducer building a QueueSenderImpl for this destination.
		return ((QueueSender) createProducer(dest));
	}

	/**
	 * Deletes a durable subscription by name through removeNamedSub; a null name returns without
	 * doing anything.
	 */
	public void unsubscribe(String name) throws JMSException, InvalidDestinationException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".unsubscribe()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		// Queue sessions have no durable subscriptions to remove.
		if (this instanceof QueueSessionImpl) {
			throw new IllegalStateException("The session is not Queue based");
		}
		try {
			if(name != null)
                removeNamedSub(name);
		} catch (InvalidDestinationException nde) {
			throw nde;
		} catch (JMSException e){
			throw e;
		} catch (Exception e) {
			JMSException jmse = new JMSException("Unknown exception "
					+ e.toString());
			jmse.initCause(e);
			throw jmse;
		}
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTemporaryTopic()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		// Queue sessions cannot create topics; the check comes before any server call.
		if (this instanceof QueueSessionImpl) {
			throw new IllegalStateException("Session is not topic based");
		}
		TemporaryTopicImpl rchan = null;
		nChannelAttributes chanattr = new nChannelAttributes();
		try {
            // The connection id, as 16 hex digits, is followed by the counter in hex. Id 16
            // with counter 2 gives "temp/topic00000000000000102".
            String instance = String.format("%016x", myCon.getNSession().getSessionConnectionId()) + Integer.toHexString(getInstance());
			rchan = new TemporaryTopicImpl("temp/topic" + instance);
			rchan.mySession = this;
			chanattr.setName(rchan.toString().replace('.', '/'));
			chanattr.setType(nChannelAttributes.MIXED_TYPE);
			chanattr.getProperties().setPerformAutomaticMaintenance(Constants.enableAutoMaintenance());
			chanattr.useJMSEngine(myCon.useJMSEngine);
			// Auto-delete is set on the attributes so the server can drop the topic; the name is
			// first looked up in case it already exists.
			chanattr.setAutoDelete(true);
			rchan.chan = myCon.getNSession().findChannel(chanattr);
			return (rchan);
		} catch (nChannelNotFoundException e) {
			try {
				// Only a not-found lookup leads to creation; any other lookup failure is wrapped
				// directly.
				rchan.chan = myCon.getNSession().createChannel(chanattr);
                if (rchan.chan != null  && rchan.chan.getTraceLogger().isInfoEnabled()) {
                    rchan.chan.getTraceLogger()
                            .info("JMS> Created temporary topic successfully. " +
                                    ClientEventTraceLoggerContext.addChAttributesInfo(rchan.chan.getChannelAttributes()) +
                                    ", conn=[ClientID=" + myCon.getClientID(),
                                    CLASS_NAME);
                }
                return (rchan);
			} catch (Exception e2) {
				JMSException jmse = new JMSException("Session: can't create topic - " + e2);
				jmse.initCause(e2);
				throw jmse;
			}
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create topic - " + e);
			jmse.initCause(e);
			throw jmse;
		}

	}

	/**
	 * Same scheme as createTemporaryTopic with the "temp/queue" prefix and the shared counter, but
	 * the JMS engine option is not set on the attributes.
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createTemporaryQueue()");
		}
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		// Topic sessions cannot create queues.
		if (this instanceof TopicSessionImpl) {
			throw new IllegalStateException("Session is not queue based");
		}

		TemporaryQueueImpl qu = null;
		nChannelAttributes chanattr = new nChannelAttributes();
		try {
            String instance = String.format("%016x", myCon.getNSession().getSessionConnectionId()) + Integer.toHexString(getInstance());
			qu = new TemporaryQueueImpl("temp/queue" + instance);
			qu.mySession = this;
			chanattr.setName(qu.toString().replace('.', '/'));
			chanattr.setType(nChannelAttributes.MIXED_TYPE);
			chanattr.getProperties().setPerformAutomaticMaintenance(Constants.enableAutoMaintenance());
			chanattr.setAutoDelete(true);
			qu.chan = myCon.getNSession().findQueue(chanattr);
			return (qu);
		} catch (nChannelNotFoundException e) {
			try {
				qu.chan = myCon.getNSession().createQueue(chanattr);
                if (qu.chan != null  && qu.chan.getTraceLogger().isInfoEnabled()) {
                    qu.chan.getTraceLogger()
                            .info("JMS> Created temporary queue successfully. " +
                                    ClientEventTraceLoggerContext.addChAttributesInfo(chanattr) +
                                    " conn=[ClientID:"+myCon.getClientID()+"]", CLASS_NAME);
                }
                return (qu);
			} catch (Exception ik) {
				JMSException jmse = new JMSException("Session: can't create queue - " + ik);
				jmse.initCause(ik);
				throw jmse;
			}
		} catch (Exception e) {
			JMSException jmse = new JMSException("Session: can't create queue - " + e);
			jmse.initCause(e);
			throw jmse;
		}
	}

	/**
	 * Delegates with no selector, so no selector validation takes place.
	 */
	public QueueBrowser createBrowser(Queue myQueue) throws JMSException, InvalidDestinationException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".createBrowser()");
		}

		return (createBrowser(myQueue, null));
	}

    /*
     * (non-Javadoc)
     *
     * @see javax.jms.Session#createDurableSubscriber(javax.jms.Topic,
     *      java.lang.String, java.lang.String, boolean)
     */
    public TopicSubscriber createDurableSubscriber(Topic dChan, String derableName, String selector, boolean noLocal)
            throws JMSException, InvalidDestinationException, InvalidSelectorException {
        // Gets or creates a durable for the name, checks it matches the connection's durable kind,
        // opens an iterator on it, and registers the durable and the consumer. The read lock keeps
        // close from running concurrently.
        if(Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createDurableSubscriber()");
        consumersLock.readLock().lock();
        try {
            if (isClosed) {
                throw new IllegalStateException("Session Already Closed");
            }
            if (this instanceof QueueSessionImpl) {
                throw new IllegalStateException("Session is not topic based");
            }
            if(myCon==null){
                throw new JMSException("Session: Connection not established");
            }
            // Stored in the session field, so the last consumer created decides the session's
            // noLocal value.
            this.noLocal = noLocal;

            String finalSelector;
            try {
                // Selector compilation is only a validity check; any Throwable, including errors,
                // becomes InvalidSelectorException. Only the first occurrence of the JMS timestamp
                // name is rewritten.
                finalSelector = getNoLocalFilter(this.noLocal, selector);

                // Validate the selector and map the JMS timestamp field to the nirvana key
                if (finalSelector != null) {
                    String t = new String(MessageImpl.JMS_Timestamp);
                    int foundAT = finalSelector.indexOf(t);
                    MessageFilter m = new MessageFilter(finalSelector);

                    m.createFilter();
                    if (foundAT != -1) {
                        finalSelector = finalSelector.substring(0, foundAT) + "nrvpub.time"
                                + finalSelector.substring(foundAT + t.length());
                    }
                }
            } catch (Throwable e) {
                InvalidSelectorException jmse = new InvalidSelectorException(e.toString());
                jmse.initCause(e);
                throw jmse;
            }

            nChannel[] chans = getChannel(dChan.toString());
            TopicSubscriberImpl c = new TopicSubscriberImpl(this);
            c.isTopicBased = true;
            c.chan = chans;
            c.isDurable = true;
            c.myMessageSelector = finalSelector;
            // Shared and serial flags are copied from the connection at creation time.
            c.isSharedDurable = myCon.getEnableSharedDurable();
            c.isSerialDurable = myCon.getEnableSerialDurable();
            nDurableManager durableManager = chans[0].getDurableManager();
            // With a manually set client id, the prefixed name is tried first, then the plain
            // name, and the prefixed name is created if neither exists: client id "app1" and name
            // "sub" try "app1##sub", then "sub", then create "app1##sub".
            if (myCon.clientIDManuallySet && !derableName.startsWith(myCon.getClientID() + "##")) {
                try {
                    c.durableName = getAndValidateDurable(myCon.getClientID() + "##" + derableName, durableManager);
                }
                catch (nNameDoesNotExistException e) {
                    try {
                        c.durableName = getAndValidateDurable(derableName, durableManager);
                    }
                    catch (nNameDoesNotExistException e1) {
                        c.durableName = createDurable(myCon.getClientID() + "##" + derableName, durableManager);
                    }
                }
            }
            else {
                // Without a manual client id the name is used exactly as given, and created when
                // missing.
                try {
                    c.durableName = getAndValidateDurable(derableName, durableManager);
                } catch (nNameDoesNotExistException e) {
                    c.durableName = createDurable(derableName, durableManager);
                }
            }

            // Each branch makes the same createIterator call, so ack mode and durable kind do not
            // change the iterator built here.
            boolean autoAck;autoAck = !c.mySession.isTransacted
                    && (c.mySession.myackmode != Session.CLIENT_ACKNOWLEDGE);
            if (autoAck) {
                c.nci = chans[0].createIterator(c.durableName, finalSelector);
            } else {
                if (c.isSharedDurable) {
                    c.nci = chans[0].createIterator(c.durableName, finalSelector);
                } else if (c.isSerialDurable) {
                    c.nci = chans[0].createIterator(c.durableName, finalSelector);
                } else {
                    c.nci = chans[0].createIterator(c.durableName, finalSelector);
                }
            }

            // Now register this subscriber
            addNamedSub(c.durableName, chans[0]);
            // Reaching this line means addNamedSub accepted the durable; when it throws, the
            // subscriber is never added to the consumer list.
            c.myDest = (TopicImpl) dChan;
            addConsumer(c);
            return c;
        } catch (nChannelNotFoundException e1) {
            // A missing topic is reported as InvalidDestinationException; a kind mismatch from
            // getAndValidateDurable ends as a JMSException through the handlers below.
            throw new InvalidDestinationException(e1.getMessage());
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            JMSException jmse = new JMSException("Error creating topic subscriber : " + e);
            jmse.initCause(e);
            throw jmse;
        } finally {
            consumersLock.readLock().unlock();
        }
    }

    private int getAndValidateWindowSize(MessageConsumerImpl consumer) {
        int myWindow = consumer.mySession.myCon.windowSize;
        //check whether the window size is set to Infinite
        if(consumer.mySession.myCon.isInfiniteWindow) {
            myWindow = Integer.MAX_VALUE;
            if(consumer.isSharedDurable && consumer.isQueueBased) {
                myWindow = 0;
            }
        }

        return myWindow;
    }

    /**
     * Fetches an existing durable and rejects one of the wrong kind; a missing name raises
     * nNameDoesNotExistException, which callers use to decide to create it.
     */
    private nDurable getAndValidateDurable(String durableName, nDurableManager durableManager)
            throws nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nUnexpectedResponseException,
            nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nNameDoesNotExistException, nNameAlreadyBoundException {
        nDurable durable = durableManager.get(durableName);
        // Shared takes precedence when both shared and serial are enabled; with neither enabled, a
        // durable that is shared or serial is rejected.
        if (myCon.getEnableSharedDurable()) {
            if(!durable.isShared()){
                throw new nNameAlreadyBoundException("Expect to get shared durable, while unshared durable with same name already exists.");
            }
        }
        else if ( myCon.getEnableSerialDurable() ) {
            if(!durable.isSerial()){
                throw new nNameAlreadyBoundException("Expect to get serial durable, while non-serial durable with same name already exists.");
            }
        }
        else {
            if(durable.isShared()){
                throw new nNameAlreadyBoundException("Expect to get unshared durable, while shared durable with same name already exists.");
            } else if (durable.isSerial()){
                throw new nNameAlreadyBoundException("Expect to get non serial durable, while serial durable with same name already exists.");
            }
        }

        return durable;
    }

    /**
     * The new durable's kind comes from the connection's durable type, not from the shared or
     * serial flags.
     */
    private nDurable createDurable(String realDurableName, nDurableManager durableManager)
            throws nIllegalArgumentException, nChannelNotFoundException,
            nRequestTimedOutException, nSessionPausedException,
            nSessionNotConnectedException, nSecurityException,
            nNameAlreadyBoundException, nUnexpectedResponseException, nSelectorParserException {
        return durableManager.add(nDurableAttributes.create(myCon.getDurableType(), realDurableName));
    }

	public TopicSubscriber createDurableSubscriber(Topic dChan, String name) throws JMSException, InvalidDestinationException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName()+ ".createDurableSubscriber()");
		}
		// Passing noLocal false also resets the session's noLocal field.
		return createDurableSubscriber(dChan, name, null, false);
	}

	public TopicPublisher createPublisher(Topic dest) throws JMSException, InvalidDestinationException {
		return ((TopicPublisher) createProducer(dest));
	}

	public TopicSubscriber createSubscriber(Topic dest) throws JMSException, InvalidDestinationException {
		return ((TopicSubscriber) createConsumer(dest));
	}

	public TopicSubscriber createSubscriber(Topic dest, String messageSelector, boolean NoLocal) throws JMSException,
			InvalidDestinationException, InvalidSelectorException {
		return ((TopicSubscriber) createConsumer(dest, messageSelector, NoLocal));
	}

    /**
     * Acknowledges, for each channel once, the newest older event still held, then keeps only the
     * events newer than msg. Callers must ensure unAckedEvents is not null.
     */
    protected synchronized void acknowledgeUnAckedTopicEvents(MessageImpl msg){
        // Find the index
        int index = unAckedEvents.indexOf(msg);
        int uptopics = unAckedEvents.size();
        // The acknowledged message's own channel is marked first, so older events on that channel
        // are not acked again here.
        if(ackedTopics.indexOf(msg.evt.getChannelName())==-1){
            ackedTopics.add(msg.evt.getChannelName());
        }
        // Entries after index are older. With [E5 chA, E4 chB, E3 chA, E2 chB] and msg E4: chB is
        // marked, E3 is acked and chA marked, E2 is skipped, and only [E5] remains afterwards.
        for(int i=index+1;i<uptopics;i++){
            try{
                MessageImpl subm = unAckedEvents.elementAt(i);
                if(!ackedTopics.contains(subm.evt.getChannelName())){
                    subm.evt.ack(myCon.syncTopicAcks);
                    // The acked event's id becomes its consumer's lastCommitEid, which rollback
                    // and recover later resubscribe from.
                    subm.consumer.lastCommitEid = subm.evt.getEventID();
                    ackedTopics.add(subm.evt.getChannelName());
                }
            }catch(Exception e){
                // An ack failure is printed and skipped, so the channel stays unmarked and the
                // remaining events are still processed.
                e.printStackTrace();
            }
        }
        // Keep only the events received after the acknowledged one
        Vector<MessageImpl> newEvents = new Vector<MessageImpl>();
        // If msg is not in the list, index is -1: every event goes through the ack loop and the
        // rebuilt list is empty.
        for(int i=index-1;i>=0;i--){
            newEvents.insertElementAt(unAckedEvents.elementAt(i),0);
        }
        unAckedEvents=newEvents;
    }
    /**
     * {@inheritDoc}
     */
    public Topic createTopic(String topicName) throws JMSException {
        // Auto-creation is delegated when the connection allows it; otherwise the name is looked
        // up as given, without turning dots into slashes.
        if (isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
        if (this instanceof QueueSessionImpl) {
            throw new IllegalStateException("Session is not topic based");
        }
        if(myCon.autoCreateResource)
            return createTopicResource(topicName);

        TopicImpl newChan = new TopicImpl(topicName);
        newChan.mySession = this;
        try {
            nChannelAttributes chanattr = null;
            chanattr = new nChannelAttributes(topicName);
            // A missing channel is not an error: chan stays null, and createProducer looks the
            // topic up again when it finds chan null.
            newChan.chan = myCon.getNSession().findChannel(chanattr);
        } catch (nChannelNotFoundException c) {
            // This is ok, swallow it
        } catch (Exception e) {
            JMSException jmse = new JMSException("Session: can't create queue " + e);
            jmse.initCause(e);
            throw jmse;
        }
        return newChan;

	}

    /**
     * Creates the channel with the connection's store settings; when creation reports that it
     * already exists or an unexpected response, the existing channel is looked up instead.
     */
    private Topic createTopicResource(String topicName) throws JMSException {
        TopicImpl newChan = null;
        nChannelAttributes chanattr = new nChannelAttributes();
        try {
            newChan = new TopicImpl(topicName);
            newChan.mySession = this;
            // Dots become slashes here, so "a.b" is created as "a/b".
            chanattr.setName(topicName.replace('.', '/'));
            chanattr.setType(nChannelAttributes.MIXED_TYPE);
            chanattr.getProperties().setPerformAutomaticMaintenance(
                            Constants.enableAutoMaintenance());
            chanattr.useJMSEngine(myCon.useJMSEngine);
            chanattr.setMaxEvents(myCon.storeCapacity);

            // A positive store capacity also makes the store honour that capacity when full; a
            // capacity of 0 leaves that setting alone.
            if (myCon.storeCapacity > 0) {
                chanattr.getProperties()
                                .setHonorCapacityWhenFull(true);
            }

            // Synchronous writes take their batch size and batch time from the connection.
            if (myCon.syncWrites) {
                nStoreProperties storeProps = chanattr.getProperties();
                storeProps.setSyncOnEachWrite(true);
                storeProps.setSyncMaxBatchSize(myCon.syncBatchSize);
                storeProps.setSyncBatchTime(myCon.syncTime);
            }
            newChan.chan = myCon.getNSession().createChannel(chanattr);
            if (newChan.chan != null  && newChan.chan.getTraceLogger().isInfoEnabled()) {
                newChan.chan.getTraceLogger()
                        .info("JMS> Created topic successfully. " +
                                ClientEventTraceLoggerContext.addChAttributesInfo(chanattr) +
                                ", conn=[ClientID=" + myCon.getClientID(),
                                CLASS_NAME);
            }
            return newChan;
        } catch (nChannelAlreadyExistsException a) {
            try{
                // If the fallback lookup also fails, the topic is unusable and a JMSException
                // carries the lookup's message.
                newChan.chan = myCon.getNSession().findChannel(chanattr);
            }catch(Exception ex){
                throw new JMSException("Session: can't create topic " + ex.getMessage());
            }
        } catch (nUnexpectedResponseException a) {
            try{
                newChan.chan = myCon.getNSession().findChannel(chanattr);
            }catch(Exception ex){
                throw new JMSException("Session: can't create topic " + ex.getMessage());
            }
        } catch (Exception e) {
            JMSException jmse = new JMSException("Session: can't create topic " + e.getMessage());
            jmse.initCause(e);
            throw jmse;
        }
        return newChan;
    }
    /**
     * {@inheritDoc}
     */
    public Queue createQueue(String qname) throws JMSException {
        // Mirrors createTopic for queues; myRNAME keeps the name exactly as the caller gave it.
        if (isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
        if (this instanceof TopicSessionImpl) {
            throw new IllegalStateException("Session is not queue based");
        }
        if(myCon.autoCreateResource)
            return createQueueResource(qname);

        QueueImpl newChan = new QueueImpl(qname);
        newChan.myRNAME = qname;
        newChan.mySession = this;
        try {
            nChannelAttributes chanattr = null;
            chanattr = new nChannelAttributes(qname);
            // A missing queue leaves chan null, so createProducer looks it up later.
            newChan.chan = myCon.getNSession().findQueue(chanattr);
        } catch (nChannelNotFoundException c) {
            // This is ok, swallow it

        } catch (Exception e) {
            JMSException jmse = new JMSException("Session: can't create queue " + e);
            jmse.initCause(e);
            throw jmse;
        }
        return newChan;
    }

    /**
     * Same attribute building as createTopicResource without the JMS engine option; any failure
     * other than the two fallbacks becomes a JMSException without a cause.
     */
    private Queue createQueueResource(String qname) throws JMSException {
        QueueImpl newChan = null;
        nChannelAttributes chanattr = new nChannelAttributes();
        try {

            chanattr.setName(qname.replace('.', '/'));
            newChan = new QueueImpl(qname);
            newChan.myRNAME = qname;
            newChan.mySession = this;
            chanattr.setType(nChannelAttributes.MIXED_TYPE);
            chanattr.getProperties().setPerformAutomaticMaintenance(
                            Constants.enableAutoMaintenance());
            chanattr.setMaxEvents(myCon.storeCapacity);

            if (myCon.storeCapacity > 0) {
                chanattr.getProperties()
                                .setHonorCapacityWhenFull(true);
            }

            if (myCon.syncWrites) {
                nStoreProperties storeProps = chanattr.getProperties();
                storeProps.setSyncOnEachWrite(true);
                storeProps.setSyncMaxBatchSize(myCon.syncBatchSize);
                storeProps.setSyncBatchTime(myCon.syncTime);
            }
            newChan.chan = myCon.getNSession().createQueue(
                            chanattr);
            if (newChan.chan != null  && newChan.chan.getTraceLogger().isInfoEnabled()) {
                newChan.chan.getTraceLogger()
                        .info("JMS> Created queue successfully. " +
                                ClientEventTraceLoggerContext.addChAttributesInfo(chanattr) +
                                " conn=[ClientID:" + myCon.getClientID() + "]",
                                CLASS_NAME);
            }
            return newChan;
        } catch (nChannelAlreadyExistsException a) {
            try{
                newChan.chan = myCon.getNSession().findQueue(chanattr);
            }catch(Exception ex){
                throw new JMSException("Session: can't create queue " + ex.getMessage());
            }
        } catch (nUnexpectedResponseException a) {
            try{
                // On this path the error text carries the original unexpected-response message,
                // not the lookup failure.
                newChan.chan = myCon.getNSession().findQueue(chanattr);
            }catch(Exception ex){
                throw new JMSException("Session: can't create queue " + a.getMessage());
            }
        } catch (Exception e) {
        	throw new JMSException("Session: can't create queue " + e.getMessage());
        }
        return newChan;
    }

    /* (non-Javadoc)
     * @see javax.jms.Session#createConsumer(javax.jms.Destination, java.lang.String)
     */
    public MessageConsumer createConsumer(Destination dChan, String selector) throws JMSException {
        // Local messages are not filtered.
        return( createConsumer(dChan, selector,false));
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.jms.Session#createConsumer(javax.jms.Destination,
     *      java.lang.String, boolean)
     */
    public MessageConsumer createConsumer(Destination dChan, String selector, boolean noLocal) throws JMSException {
        // Builds a topic or queue consumer for the destination after validating the selector. The
        // read lock keeps close out until the consumer is registered.
        consumersLock.readLock().lock();
        try {
            if (isClosed) {
                throw new IllegalStateException("Session Already Closed");
            }
            if (dChan == null) {
                throw new InvalidDestinationException("null Destination");
            }
            if(myCon==null){
                throw new com.zalvavio.nirvana.nJMS.JMSException("Session: Connection not established");
            }
            // As in createDurableSubscriber, the session-wide noLocal field is overwritten on each
            // call.
            this.noLocal = noLocal;

            String finalSelector;
            try {
                finalSelector = getNoLocalFilter(this.noLocal, selector);

                // Validate the selector and map the JMS timestamp field to the nirvana key
                if (finalSelector != null) {
                    String t = new String(MessageImpl.JMS_Timestamp);
                    int foundAT = finalSelector.indexOf(t);
                    MessageFilter m = new MessageFilter(finalSelector);

                    m.createFilter();
                    if (foundAT != -1) {
                        finalSelector = finalSelector.substring(0, foundAT) + "nrvpub.time"
                                + finalSelector.substring(foundAT + t.length());
                    }
                }
            } catch (Throwable e) {
                InvalidSelectorException jmse = new InvalidSelectorException(e.toString());
                jmse.initCause(e);
                throw jmse;
            }

            MessageConsumerImpl c;nQueue queueImpl;nChannelAttributes chanattrs;nChannel[] chans;
            // A topic consumer starts from the channel's current last event id plus one, so only
            // later events are delivered: with last EID 99 the iterator starts at 100.
            if( dChan instanceof TopicImpl){
                TopicImpl t = (TopicImpl)dChan;
                c = new TopicSubscriberImpl(this);
                c.isTopicBased = true;
                c.myMessageSelector = finalSelector;
                //Replace '.' in channel name to the '/'
                c.chan = getChannel(t.toString().replace('.','/'));
                // lastCommitEid is also the point that rollback and recover later rebuild from.
                c.lastCommitEid = c.chan[0].getLastEID();
				// Create a auto ack iterator
                boolean autoAck;autoAck = isTransacted?false :(c.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE);
                // The iterator auto-acknowledges except in transacted or client-acknowledge
                // sessions.
                c.nci = c.chan[0].createIterator(finalSelector, (c.lastCommitEid + 1), autoAck);
                c.myDest = (TopicImpl)dChan;
                addConsumer(c);
                return c;
            }
            else if( dChan instanceof QueueImpl ){
                // Queue consumers share one registered receiver per queue; if the connection
                // already has one for this queue, this consumer is set up through
                // doMultiplexedQueueReceiver instead of taking the queue itself.
                QueueImpl q = (QueueImpl)dChan;
                c = new QueueReceiverImpl(this);
                //Replace '.' in channel name to the '/'
                chanattrs = new nChannelAttributes();
                chanattrs.setName(q.getQueueName().replace('.', '/'));
                chanattrs.setType(nChannelAttributes.MIXED_TYPE);
                queueImpl = getQueue(chanattrs);
                c.myDest = (QueueImpl)dChan;
                if(myCon.hasReceiver(queueImpl))
                    c.doMultiplexedQueueReceiver();
                else
                    c.messageQ = queueImpl;
                c.isQueueBased = true;
                c.myMessageSelector = finalSelector;
                // The reader context carries the selector and the connection's window settings;
                // the reader itself is created later from it, as recoverQueue shows.
                c.nqrc = new nQueueReaderContext();
				c.nqrc.setSelector(finalSelector);
                c.nqrc.setWindow(myCon.windowSize);
                c.nqrc.setInfiniteWindow(myCon.isInfiniteWindow);
                addConsumer(c);
                // Registration uses c.messageQ, which is whatever the branch above left in it.
                myCon.addReceiver(c,c.messageQ);
                return(c);
            }
            else{
                // An unknown Destination is tried as a topic first and falls back to a queue when
                // the channel lookup reports the wrong mode.
                c=null;
                chanattrs = new nChannelAttributes();
                chanattrs.setName(dChan.toString().replace('.', '/'));
                try{
                    // On this path lastCommitEid is not read from the channel, so the iterator
                    // starts from the consumer's existing lastCommitEid plus one.
                    chans = getChannel(chanattrs.getName());
                    TopicImpl q = new TopicImpl(dChan.toString());
                    c = new TopicSubscriberImpl(this);
                    c.isTopicBased = true;
                    c.myMessageSelector = finalSelector;
                    c.chan = chans;
                    boolean autoAck;autoAck = isTransacted?false :(c.mySession.getAcknowledgeMode() != Session.CLIENT_ACKNOWLEDGE);
                    // Create a auto ack iterator
                    c.nci = c.chan[0].createIterator(finalSelector, (c.lastCommitEid + 1), autoAck);
                    c.myDest = q;
                    addConsumer(c);
                    return((TopicSubscriberImpl)c);
                }catch(nIllegalChannelMode t1){
                    // Same queue setup as the QueueImpl branch, with a new QueueImpl built from
                    // the destination's string form.
                    QueueImpl q = new QueueImpl(dChan.toString());
                    c = new QueueReceiverImpl(this);
                    chanattrs = new nChannelAttributes();
                    chanattrs.setName(q.getQueueName().replace('.', '/'));
                    chanattrs.setType(nChannelAttributes.MIXED_TYPE);
                    queueImpl = getQueue(chanattrs);
                    c.myDest = q;
                    if(myCon.hasReceiver(queueImpl))
                        c.doMultiplexedQueueReceiver();
                    else
                        c.messageQ = queueImpl;
                    c.isQueueBased = true;
                    c.myMessageSelector = finalSelector;
                    c.nqrc = new nQueueReaderContext();
					c.nqrc.setSelector(finalSelector);
					c.nqrc.setWindow(myCon.windowSize);
                    c.nqrc.setInfiniteWindow(myCon.isInfiniteWindow);
                    addConsumer(c);
                    myCon.addReceiver(c,c.messageQ);
                    return(c);
                }
            }
        } catch (nChannelNotFoundException e1) {
            // A missing store becomes InvalidDestinationException, as the JMS API expects for bad
            // destinations.
            throw new InvalidDestinationException(e1.getMessage());
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            JMSException jmse = new JMSException(e.toString());
            jmse.initCause(e);
            throw jmse;
        }finally {
            consumersLock.readLock().unlock();
        }
    }

    /**
     * Builds the selector that hides messages published under this client id. With client id
     * "app1" and selector "price > 5" the result is "(price > 5) AND (JMSXAppID<>'app1' OR
     * JMSXAppID IS NULL)".
     */
    private String getNoLocalFilter(boolean noLocal, String messageSelector) throws JMSException {
        if(!noLocal) {
            return messageSelector;
        }

        /*
		 * Here we check that JMSXAppID is NOT equal to this clients id - It is null as well
		 * because if JMSXAppID is not found NULL is returned as the value
         */
		String noLocalFilter = "JMSXAppID<>'" + myCon.getClientID() + "' OR JMSXAppID IS NULL";
        String finalFilter;

        // With no user selector, the no-local clause alone is the selector.
        if (messageSelector == null) {
            finalFilter = noLocalFilter;
        } else {
            StringBuilder localBuilder = new StringBuilder();
            localBuilder.append("(");
            localBuilder.append(messageSelector);
            localBuilder.append(") AND (");
            localBuilder.append(noLocalFilter);
            localBuilder.append(")");
            finalFilter = localBuilder.toString();
        }

        return finalFilter;
    }
    /* (non-Javadoc)
     * @see javax.jms.Session#createConsumer(javax.jms.Destination)
     */
    public MessageConsumer createConsumer(Destination dChan) throws JMSException {
        // No selector and no noLocal filtering.
        return(this.createConsumer(dChan, (String)null,false));
    }

    public QueueReceiver createReceiver(Queue dChan, String selector) throws JMSException, InvalidDestinationException, InvalidSelectorException {
        return((QueueReceiver)createConsumer(dChan,selector));
    }

    public QueueReceiver createReceiver(Queue dChan) throws JMSException, InvalidDestinationException {
        return((QueueReceiver)createConsumer(dChan));
    }

    /**
     * {@inheritDoc}
     */
    public QueueBrowser createBrowser(Queue myQueue, String messageSelector) throws JMSException, InvalidDestinationException, InvalidSelectorException {
		// Builds a browser over a fresh queue receiver; that receiver is not added to the consumer
		// list or registered with the connection.
		if (isClosed) {
			throw new IllegalStateException("Session Already Closed");
		}
		if (this instanceof TopicSessionImpl) {
			throw new IllegalStateException("Session is not queue based");
		}

        if(myQueue==null){
            throw new InvalidDestinationException("Null Queue");
        }
        // Validation and timestamp rewriting match createConsumer, but there is no noLocal clause
        // and the rewrite is applied to the original selector text.
        String browserSel = messageSelector;
        try{
            if (browserSel != null){
                String t = new String(MessageImpl.JMS_Timestamp);
                int foundAT = browserSel.indexOf(t);
                MessageFilter m = new MessageFilter(messageSelector);
                m.createFilter();
                if(foundAT!=-1){
                    browserSel = messageSelector.substring(0,foundAT)+"nrvpub.time"+messageSelector.substring(foundAT+t.length());
                }
            }
        }catch(Throwable e){
            InvalidSelectorException invalidselectorexception = new InvalidSelectorException(e.toString());
            invalidselectorexception.initCause(e);
            throw invalidselectorexception;
        }

        try {
            QueueBrowserImpl queuebrw=null;
            QueueReceiverImpl qri =new QueueReceiverImpl(this);
            // The queue name is used as given, without turning dots into slashes.
            qri.messageQ = myCon.getNSession().findQueue(new nChannelAttributes(myQueue.getQueueName(), 0, 0L, nChannelAttributes.MIXED_TYPE) );
            qri.myMessageSelector = browserSel;
            qri.myDest = (QueueImpl)myQueue;
            queuebrw = new QueueBrowserImpl();
            queuebrw.myQueueRec=qri;
            queuebrw.messageSelector = browserSel;
            return(queuebrw);
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            JMSException jmse = new JMSException(e.toString());
            jmse.initCause(e);
            throw jmse;
        }
    }

    /**
     * Transacted sessions report 0, the JMS SESSION_TRANSACTED value, whatever myackmode holds.
     */
    public int getAcknowledgeMode() throws JMSException {
        if (isClosed) {
            throw new IllegalStateException("Session Already Closed");
        }
        if(isTransacted){
            return(0);
        }
        return(myackmode);
    }

    /**
     * Finds the channels for a name; a name ending in "/*" matches all channels below it.
     */
    protected nChannel[] getChannel(String name) throws Exception{
        if (name.endsWith("/*")) {
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            nChannelAttributes[] chanattrs = myCon.getNSession().getChannels(
                            name.substring(0, name.length() - 1));
            nChannel[] chans = new nChannel[chanattrs.length];
            for (int i = 0; i < chans.length; i++) {
                chans[i] = myCon.getNSession().findChannel(chanattrs[i]);
            }
            return chans;
        }
        // A plain name gives a one-element array after turning dots into slashes; a missing
        // channel throws from findChannel.
        nChannel[] chans = new nChannel[1];
        nChannelAttributes chanattrs = new nChannelAttributes();
        chanattrs.setName(name.replace('.', '/'));
        chans[0] = myCon.getNSession().findChannel(chanattrs);
        return chans;
    }

    /**
     * Looks the channel up on the given session instead of the connection's own.
     */
    protected nChannel getChannel(nChannelAttributes attributes, nSession sess)
            throws Exception {
        return sess.findChannel(attributes);
    }

    /**
     * Resolves on the connection's nSession; a missing queue throws rather than returning null.
     */
    protected nQueue getQueue(nChannelAttributes attributes) throws Exception {
        return myCon.getNSession().findQueue(attributes);
    }

    protected nQueue getQueue(nChannelAttributes attributes, nSession session)
            throws Exception {
        return session.findQueue(attributes);
    }

    /**
     * Records each delivered message for later acknowledgement, in client-acknowledge mode only,
     * newest at index 0.
     */
    protected synchronized void gotMessage(MessageImpl m){
        if(myackmode!=javax.jms.Session.CLIENT_ACKNOWLEDGE){
            return;
        }
        // The capacity is fixed when the list is first created; later changes to the connection's
        // unAckedSize do not apply.
        if(unAckedEvents ==null){
            maxUnAckedSize = myCon.unAckedSize;
            unAckedEvents = new Vector<MessageImpl>(maxUnAckedSize);
        }
        // At capacity the oldest entry is dropped first: with capacity 3 and [C, B, A], receiving
        // D gives [D, C, B].
        if(unAckedEvents.size()==maxUnAckedSize){
            try{
                unAckedEvents.remove(maxUnAckedSize-1);
            }catch(Exception e){

            }
        }
        unAckedEvents.insertElementAt(m,0);
    }

    /**
     * Registers a durable for this session. Unless shared or serial durables are enabled, a
     * durable with the same name on the same channel in any open session of the connection, this
     * one included, is a duplicate.
     */
    protected void addNamedSub(nDurable name, nChannel channel) throws Exception {
        if(!myCon.getEnableSharedDurable() && !myCon.getEnableSerialDurable()) {
            for (SessionImpl s : myCon.getSessions()) {
                if (!s.isClosed) {
                    Enumeration<nDurable> allConsumers = s.durons.keys();
                    while (allConsumers.hasMoreElements()) {
                        nDurable tmpName = allConsumers.nextElement();
                        // Channels are compared by name, and durables by nDurable name.
                        if (channel.getName().equals(s.durons.get(tmpName).getName()) && tmpName.getName().equals(name.getName())) {
                            throw new com.zalvavio.nirvana.nJMS.JMSException("Duplicate durable name : " + name +" for channel "+ channel.getName());
                        }
                    }
                }
            }
        }
        // An existing entry for the same durable keeps its original channel.
        if(durons.get(name)==null) {
            durons.put(name, channel);
        }
    }

    /**
     * Linear scan by durable name; with several matches the one returned follows Hashtable
     * enumeration order.
     */
    protected nChannel getNamedSub(String name) {
        Enumeration<nDurable> allConsumers = durons.keys();
        while (allConsumers.hasMoreElements()) {
            nDurable n = allConsumers.nextElement();
            if (n.getName().equals(name)) {
                return(durons.get(n));
            }
        }
        return(null);
    }

    /**
     * Same scan as getNamedSub, returning the durable key instead of its channel.
     */
    protected nDurable getNamedObject(String name) {
        Enumeration<nDurable> allConsumers = durons.keys();
        while (allConsumers.hasMoreElements()) {
            nDurable n = allConsumers.nextElement();
            if (n.getName().equals(name)) {
                return(n);
            }
        }
        return(null);
    }

    /**
     * Unsubscribes by name; with a manually set client id the prefixed name is tried first and the
     * plain name only if that fails: "sub" for client "app1" tries "app1##sub", then "sub".
     */
    protected void removeNamedSub(String name) throws Exception {
        if (myCon.clientIDManuallySet && !name.startsWith(myCon.getClientID() + "##"))
        {
            final String realDurableName = myCon.getClientID() + "##" + name;

                try
                {
                    //Try get the durable with exact name (realDurableName) first
                    removeNamedSubByExactName(realDurableName);
                }
                catch (InvalidDestinationException e)
                {
                    //Failed to get the durable with realDurableName
                    Constants.logger.warn("Exception while removing durable, will retry with the simple durable name(" + name + "), Ex: " + e.getMessage());

                    // The retry's own InvalidDestinationException is what the caller sees when
                    // neither name is found.
                    removeNamedSubByExactName(name);
                }
        }
        else
        {
            removeNamedSubByExactName(name);
        }
    }

    
    /**
     * Deletes the named durable on the server through its channel's durable manager, looking the
     * channel up in durons first and namedObjectMap second.
     */
    private void removeNamedSubByExactName(String name) throws Exception
    {
        nChannel chan = null;
        nDurable keyToRemove = null;
        // keyToRemove is reset on each mismatch, so after the loop it is non-null only when a
        // matching key was found.
        Enumeration<nDurable> allConsumers = durons.keys();
        while (allConsumers.hasMoreElements()) {
            keyToRemove = allConsumers.nextElement();
            if (keyToRemove.getName().equals(name)) {
                chan = durons.get(keyToRemove);
                break;
            } else {
                keyToRemove = null;
            }
        }
        if (chan == null) {
            chan = namedObjectMap.get(name);
        }
        if (chan != null) {
            // The durable is fetched by name from the channel's manager before deletion, so it
            // must still exist on the server.
            chan.getDurableManager().delete(chan.getDurableManager().get(name));
            if(keyToRemove!=null) {
                durons.remove(keyToRemove);
            }
            return;
        }
        // Neither map knows the name, so the error carries the not-subscribed code.
        throw new InvalidDestinationException("Subscription " + name + " currently not active", nBaseClientException.nUserNotSubscribed);
    }

    /**
     * Deletes every durable this session registered, on the server and locally.
     */
    protected void removeAllNamedSubs() throws Exception {
        Enumeration<nDurable> allConsumers = durons.keys();
        while (allConsumers.hasMoreElements()) {
            nDurable keyToRemove = allConsumers.nextElement();
            nChannel chan = durons.get(keyToRemove);
            chan.getDurableManager().delete(chan.getDurableManager().get(keyToRemove.getName()));
            durons.remove(keyToRemove);
        }
    }

    /**
     * True when any registered durable has exactly this name.
     */
    protected boolean containsNamedSub(String name) {
        Enumeration<nDurable> allConsumers = durons.keys();
        while (allConsumers.hasMoreElements()) {
            nDurable n = allConsumers.nextElement();
            if (n.getName().equals(name)) {
                return(true);
            }
        }
        return(false);
    }

    /**
     * Ends the current XA branch only when the given id matches it; another id leaves the current
     * branch in place.
     */
    protected void unsetXid(Object id) throws com.zalvavio.nirvana.nJMS.JMSException {
        if(id==null){
            throw new com.zalvavio.nirvana.nJMS.JMSException("xid is null");
        }
        if(id.equals(currentXATxId)){
            currentXATxId =null;
        }
    }

    /**
     * Overwrites any branch in progress without checking it.
     */
    protected void setCurrentXATxId(Object id) {
        currentXATxId = id;
    }

    /**
     * Inside an XA branch, the message is handed to the connection's resource manager instead of
     * being sent; false means no branch is active or this is not an XA session, and nothing was
     * recorded.
     */
    protected boolean XASend(MessageImpl evt) throws com.zalvavio.nirvana.nJMS.JMSException {
        if(this instanceof XASession){
            if(currentXATxId ==null){
                return(false);
            }
            // add it to the tx mgr
            myCon.myResourceMgr.addEvent(currentXATxId,myResource,evt);
            // True tells the caller the event now belongs to the XA branch.
            return(true);
        }
        return(false);
    }

    protected boolean XASend(MessageImpl[] evt) throws com.zalvavio.nirvana.nJMS.JMSException {
        if(this instanceof XASession){
            if(currentXATxId ==null){
                return(false);
            }
            // add it to the tx mgr
            for(int i =0;i<evt.length;i++){
                // Each message in the array is recorded in order under the same branch.
                myCon.myResourceMgr.addEvent(currentXATxId,myResource,evt[i]);
            }
            return(true);
        }
        return(false);
    }


    /**
     * Same rule as XASend, applied to received messages.
     */
    protected boolean XAReceive(MessageImpl evt)throws com.zalvavio.nirvana.nJMS.JMSException {
        if(this instanceof XASession){
            if(currentXATxId ==null){
                return(false);
            }
            // add it to the tx mgr
            myCon.myResourceMgr.addEvent(currentXATxId,myResource,evt);
            return(true);
        }
        return(false);
    }

    /**
     * Queue counterpart of acknowledgeUnAckedTopicEvents: it commits, for each queue once, the
     * newest older event, then keeps only newer messages; without a list it does nothing.
     */
    protected synchronized void acknowledgeUnAckedQueueEvents(MessageImpl msg){
        if(unAckedEvents ==null){
            return;
        }
        // Find the index
        int index = unAckedEvents.indexOf(msg);
        // Synchronous consumers are grouped by their queue's name, async ones by the event's
        // channel name.
        int upto = unAckedEvents.size();
        String channelName = msg.evt.getChannelName();
        // Check to see if we are dealing with sync consumers here
        if (msg.consumer.synchronous) {
            channelName = msg.consumer.messageQ.getName();
        }
        // The acknowledged message's own queue is marked first, so older events on it are not
        // committed here.
        ackedQueues.add(channelName);
        for(int i=index+1;i<upto;i++){
            try{
                MessageImpl subm = unAckedEvents.elementAt(i);
                channelName = subm.evt.getChannelName();
                if (subm.consumer.synchronous) {
                    channelName = subm.consumer.messageQ.getName();
                }
                // The first older event seen on an unmarked queue is committed through the
                // consumer's reader: nqstr for synchronous consumers, nqatr otherwise.
                if(!ackedQueues.contains(channelName)){
                    if (subm.consumer.synchronous) {
                        subm.consumer.nqstr.commit(subm.evt.getEventID());
                    }
                    else if (subm.consumer.nqatr != null) {
                        subm.consumer.nqatr.commit(subm.evt.getEventID());
                    }
                    // lastCommitEid is updated and the queue marked even for an async consumer
                    // with no reader, where nothing was committed.
                    subm.consumer.lastCommitEid = subm.evt.getEventID();
                    ackedQueues.add(channelName);
                }
            }catch(Exception e){
                // A commit failure is printed and the loop goes on, leaving that queue unmarked.
                e.printStackTrace();
            }
        }
        // Keep only the events received after the acknowledged one
        Vector<MessageImpl> newEvents = new Vector<MessageImpl>();
        // With index -1, when msg is not in the list, every entry is processed above and nothing
        // is kept.
        for(int i=index-1;i>=0;i--){
            newEvents.insertElementAt(unAckedEvents.elementAt(i),0);
        }
        unAckedEvents=newEvents;
    }
}
