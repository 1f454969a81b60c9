/*
 * Adapts the messaging client's channels and queues to the JMS MessageConsumer contract, for both
 * topic and queue destinations. Messages are either pushed or pulled. When pushed, the client
 * library calls go for each event, and the converted message goes to the registered listener. When
 * pulled, receive and receiveMessages pop batches from a synchronous queue reader or channel
 * iterator and keep the surplus in a cache ordered by event id. Acknowledgement follows the
 * session's ack mode: pulled events are committed or acked at once, pushed ones through a
 * scheduled AutoAckTask, and transacted or client modes leave it to the session. onMessageLock
 * guards the closed flag, the listener wrapper and async reader creation, and setMessageListener
 * only subscribes once the connection has started.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nEventPropertiesIterator;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueueAsyncTransactionReader;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncTransactionReader;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

import javax.jms.DeliveryMode;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

public class MessageConsumerImpl implements nEventListener, MessageConsumer {
	private static final String CLASS_NAME = MessageConsumerImpl.class.getSimpleName();
	/**
	 * Owning session; its ack mode, transaction flag, noLocal flag, connection and
	 * subscriber-thread list steer most decisions below.
	 */
	final SessionImpl mySession;
	/**
	 * close casts this to TopicImpl when it is a Topic and to QueueImpl otherwise, so it must be
	 * one of those two at close time.
	 */
	protected DestinationImpl myDest = null;
	/**
	 * Set by addBrowser; go then appends pushed messages to events when no listener is registered.
	 */
	private boolean isBrowser = false;
	/**
	 * Collects messages pushed to a browsing consumer that has no listener; close clears it when
	 * present.
	 */
	private Vector<MessageImpl> events = null;
	/**
	 * Events delivered through go since the last ack or commit; the auto-ack tasks compare it with
	 * the connection's autoAckCount and reset it to zero after a successful ack.
	 */
	protected int consumedCount = 0;
	/**
	 * Volatile because receive paths and processTopicAcknowledgement read it without holding
	 * onMessageLock; close sets it only while holding that lock.
	 */
	protected volatile boolean closed = false;
	MessageListenerWrapper listenerWrapper = null;
	String myMessageSelector = null;
	nQueue messageQ = null;
	nQueueSyncTransactionReader nqstr = null;
	nQueueAsyncTransactionReader nqatr = null;
	nQueueReaderContext nqrc = null;
	nQueuePeekContext ctx = null;
	nChannel[] chan = null;
	nChannelIterator nci = null;
	/**
	 * Id of the last event known to be acked or committed; new non-durable topic subscriptions and
	 * iterators start at lastCommitEid + 1, so the initial -1 starts them at event 0.
	 */
	long lastCommitEid = -1;
	protected boolean isTopicBased = false;
	protected boolean isQueueBased = false;
	protected boolean isDurable = false;
	protected boolean synchronous = true;
	protected boolean isSharedDurable = false;
	protected boolean isSerialDurable = false;
	protected nDurable durableName = null;
	/**
	 * Event ids seen by this consumer, used by checkRedelivered to spot repeat deliveries; trimmed
	 * to the connection's redeliveredSize and cleared on close.
	 */
	protected final Long2ObjectOpenAddressingHashMap<myEIDObj> myEIDmap = new Long2ObjectOpenAddressingHashMap<myEIDObj>();
	/**
	 * go waits on this monitor in 100 ms steps until the connection starts and a listener appears;
	 * close, setMessageListener and async reader creation hold it so their closed checks and
	 * changes are atomic with event handling.
	 */
	protected final Object onMessageLock = new Object();
	protected final Object inAckLock = new Object();
	/**
	 * True only while go is handling an event; every exit path from go resets it and wakes
	 * waiters.
	 */
	protected boolean onMsg = false;
	protected boolean inAck = false;
	protected boolean hasListener = false;
	protected boolean isSubscribed = false;
	/**
	 * Most recent event handed out; ackOutstandingEvents and the auto-ack tasks ack or commit up
	 * to its id, and receive updates it so the next acknowledge applies to the message just
	 * returned.
	 */
	protected nConsumeEvent lastEvent = null;
	protected long lastAck = -1L;
	protected long lastRollback = -1L;
	/**
	 * Fallback sessions created when the primary session cannot subscribe; tracked so
	 * closeMultiplexedSessions can close them when the consumer closes.
	 */
	private final ArrayList<nSession> myMultiplexedSession = new ArrayList<nSession>();
	protected AutoAckTask autoAck = null;
	/**
	 * Serves both as the minimum gap between timed acks, compared with differences of fTimer
	 * ticks, and as the delay passed to the scheduler when the ack task is re-added.
	 */
	private static long MAX_TIME_BEFORE_ACK = 100L;

	/**
	 * Orders messages by ascending event id, so the sync cache always polls the lowest outstanding
	 * id first; equal ids compare as 0.
	 */
	private Comparator<Message> MessageIdComparator = new Comparator<Message>() {
        public int compare(Message m1, Message m2) {
            long ms1 = ((MessageImpl)m1).evt.getEventID();
            long ms2 = ((MessageImpl)m2).evt.getEventID();
            if (ms1 < ms2) return -1;
            if (ms1 > ms2 )return 1;
            return 0;
        }
  };

	/**
	 * Holds the surplus of a prefetched batch; receive polls one message per call and fetches
	 * again only when it is empty. The configured prefetch size is only the initial capacity,
	 * since a PriorityBlockingQueue grows. Example: a batch with ids 5 to 14 returns 5 now and 6
	 * to 14 on the next nine calls without another fetch.
	 */
	private final Queue<Message> syncReaderMessageCache = new PriorityBlockingQueue<Message>(Constants.getConfiguredSyncPrefetchSize(),MessageIdComparator);

	/**
	 * Per-event-id record for redelivery detection; deliveryCount starts at 1 for the first
	 * sighting and checkRedelivered raises it on each repeat.
	 */
	private class myEIDObj implements SortedObject {
		private final long myeid;
		private int deliveryCount = 1;
		protected myEIDObj(long eid) {
			super();
			this.myeid = eid;
		}
		/**
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.collections.SortedObject#lessThan(long)
		 */
		public boolean lessThan(long eid) {
			return this.myeid < eid;
		}
		/**
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.collections.SortedObject#equals(long)
		 */
		public boolean equals(long eid) {
			return this.myeid == eid;
		}

		public boolean lessThan(Object other) {
			return this.myeid < ((myEIDObj)other).myeid;
		}

		@Override
		public boolean equals(Object other) {
			return other == this || (other instanceof myEIDObj && this.myeid == ((myEIDObj)other).myeid);
		}
		@Override
		public int hashCode() {
			// Keeps only the low 32 bits of the id, so ids differing only in their high bits share
			// a hash code; equals still tells them apart.
			return (int) this.myeid;
		}

		public int getDeliveryCount() {
			return deliveryCount;
		}
		public void setDeliveryCount(int deliveryCount) {
			this.deliveryCount = deliveryCount;
		}
	}

	/**
	 * Only stores the session; the destination, channel or queue, readers and type flags are
	 * filled in by the creating code before any receive or listener call.
	 */
	public MessageConsumerImpl(SessionImpl mys) {
		mySession = mys;
	}

	/**
	 * Push callback for one event. While holding onMessageLock it drops the event if the consumer
	 * is closed, the session is paused or the connection is closing. Otherwise it waits for the
	 * connection to start and a listener to be set, then converts the event and hands it to the
	 * listener or browser list. Last, it routes acknowledgement by ack mode. The finally block
	 * always clears onMsg and notifies waiters.
	 */
	public void go(nConsumeEvent lastEvent) {

		// Looked up only for trace and info logging; when no channel or queue matches the event's
		// channel name it is null and those logs are skipped.
		nAbstractChannel consumerStore =  findConsumerStore(lastEvent.getChannelName());
		if (Constants.trace){
			Constants.logger.info("[TRACE] Calling " + this.getClass().toString() + ".go()");
		}
		// Events with a negative id are ignored before any lock, conversion or ack; the receive
		// paths treat the same case as no event.
		if (lastEvent.getEventID()<0)
			return;

		if(consumerStore != null  && consumerStore.getTraceLogger().isTraceEnabled()){
			consumerStore.getTraceLogger().trace("JMS> Asynchronous consumer received event. "
					+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent)
					+ ", sessionId=" + Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
		}

		try{
			// Event handling is serialised with close and setMessageListener except while wait()
			// below releases the monitor, which is why the closing and closed states are checked
			// again after the wait loops.
			synchronized(onMessageLock) {
				//if the consumer has been closed already don't go through the thoughts of handling event.
				if(closed) {
					if(consumerStore != null && consumerStore.getTraceLogger().isInfoEnabled()) {
						consumerStore.getTraceLogger().info("JMS> (1) Closed asynchronous consumer received event. "
								+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent)
								+ ", sessionId=" + Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
					}
					return ; // finally onMsg=false, onMessageLock.notifyAll() will be processed and after that return
				}

				// check if the consumer was paused - any event we may receive is then ignored
				this.onMsg = true;
				if(this.mySession.myCon.getNSession().isPaused()) {
					this.onMsg = false;
					if(consumerStore != null && consumerStore.getTraceLogger().isInfoEnabled()) {
						consumerStore.getTraceLogger().info("JMS> Paused asynchronous consumer received event, so ignoring event. "
								+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent)
								+ ", sessionId=" + Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
					}
					return; // finally onMsg=false, onMessageLock.notifyAll() will be processed and after that return
				}

				// wait until the connection is started or closing, then until a listener is set
				while(!this.mySession.myCon.isStarted && !this.mySession.myCon.isClosing) {
					try{
						this.onMessageLock.wait(100);
					}catch(Exception e){
						//no op
					}
				}
				// Then waits for a listener while the consumer stays open and the connection stays
				// started; if the connection is stopped in the meantime the loop ends and handling
				// goes on without a listener.
				while(!closed && this.mySession.myCon !=null && this.mySession.myCon.isStarted && this.listenerWrapper == null){
					try{
						this.onMessageLock.wait(100);
					}catch(Exception e){
						//no op
					}
				}

				// The state may have changed while the lock was released during the waits, so
				// closing and closed are rechecked before the event is consumed.
				if(this.mySession.myCon != null && this.mySession.myCon.isClosing){
					this.onMsg = false;
					if(consumerStore != null && consumerStore.getTraceLogger().isInfoEnabled()) {
						consumerStore.getTraceLogger().info("JMS> Asynchronous consumer received event, but the session is closed so ignoring event. "
								+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent)
								+ ", sessionId=" + Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
					}
					return; //  finally onMsg=false, onMessageLock.notifyAll() will be processed and after that return
				}

				if(closed){
					this.onMsg = false;
					if(consumerStore != null && consumerStore.getTraceLogger().isInfoEnabled()) {
						consumerStore.getTraceLogger().info("JMS> (2) Closed asynchronous consumer received event. "
								+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent)
								+ ", sessionId=" + Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
					}
					return; // finally onMsg=false, onMessageLock.notifyAll() will be processed and after that return
				}
				this.mySession.isActive = true;
				MessageImpl m = convertEvent(lastEvent);
				// Both branches record the event as lastEvent and bump consumedCount, which the
				// ack logic below and the auto-ack task then read.
				if (this.isQueueBased) {
					this.lastEvent = lastEvent;
					++consumedCount;

				} else {
					++consumedCount;
					this.lastEvent = lastEvent;
				}

				try {
					// If there is a listener we'll pass the message to the listener, otherwise is this a browser
					if(listenerWrapper != null) {
						// With noLocal set, a message whose header app id equals this connection's
						// client id reaches neither the session nor the listener, yet it was
						// already counted and still goes through the ack logic below, so it is
						// acknowledged like any other.
						if(this.mySession.noLocal){
							if (m.hdr.getAppId() == null || !m.hdr.getAppId().equals(this.mySession.myCon.myClientID)){
								this.mySession.gotMessage(m);
								// onMessage calls are serialised on the wrapper's listener mutex.
								synchronized(this.listenerWrapper.getListenerMutex()) {
									this.listenerWrapper.getListener().onMessage(m);
								}
							}
						}
						else{
							this.mySession.gotMessage(m);
							synchronized(this.listenerWrapper.getListenerMutex()) {
								this.listenerWrapper.getListener().onMessage(m);
							}
						}
					} else if(this.isBrowser) {
						this.events.addElement(m);
					}

					// if automatic acks are on, then inform the autoAck object that we've received an event.
					// if the count or time has been exceeded then a ack of last event will be done autoAck has been invoked.
					if (!this.mySession.isTransacted && isDurable &&  this.mySession.myackmode != Session.CLIENT_ACKNOWLEDGE && this.mySession.myackmode != Session.SESSION_TRANSACTED) {
						autoAck.receivedEvent();
					} else if (this.isQueueBased && !this.mySession.isTransacted && this.mySession.myackmode != Session.CLIENT_ACKNOWLEDGE  && this.mySession.myackmode != Session.SESSION_TRANSACTED) {
						if (nqatr != null) {
							synchronized(nqatr){
								autoAck.receivedEvent();
							}
						}
					} // End autoack
					else {
						if (!this.mySession.isTransacted && this.mySession.myackmode != Session.CLIENT_ACKNOWLEDGE) {
							this.lastCommitEid = lastEvent.getEventID();
						}
					}
				} catch(Exception e) {
					//Low level exceptions notify without effecting client receipt of events
					this.onMsg = false;
					// A failure in the listener or in the ack step is logged, and the consumer
					// keeps receiving later events.
					this.onMessageLock.notify();
					if(consumerStore != null && consumerStore.getTraceLogger().isInfoEnabled()) {
						consumerStore.getTraceLogger().trace("JMS> Consumer failed to receive event. "
								+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent)
								+ ", reason=" + e.getMessage(), CLASS_NAME);
					}

					Constants.logger.error(e);
				}
				this.onMsg = false;
				this.onMessageLock.notifyAll();
			}
		}catch(JMSException je) {
			//Low level exceptions notify without effecting client receipt of events
			this.onMsg = false;
			synchronized(this.onMessageLock) {
				this.onMessageLock.notifyAll();
			}//synchronized
			Constants.logger.error(je);
			return;
		}catch(Exception e){

			Constants.logger.error(e);
		}finally{
			// Unlock any receive(timeout) call.
			this.onMsg = false;
			synchronized(this.onMessageLock) {
				this.onMessageLock.notifyAll();
			}//synchronized
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.MessageConsumer#close()
	 */
	public void close() throws JMSException {

		if (Constants.trace){
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".close()");
		}
		/*
		 * Unlock any receive() items
		 */
		synchronized(this.onMessageLock){
			if(this.closed){
				return;
			}
			this.closed = true;
			this.autoAck = null;

			try {
				//Clear the subcription
				ConnectionImpl ci = this.mySession.myCon;
				nSession ns = (ci== null)?null:ci.getNSession();
				if(ci == null || ci.isClosed){
					return;
				}
				if(ns!=null && ns.isPaused()){
					if(!this.mySession.isTransacted){
						this.mySession.removeConsumer(this);
						this.mySession.listenerHandler.removeListener(this.listenerWrapper);
					}

					return;
				}
				// chan is set only for topic consumers; a listener's subscription is removed from
				// each channel still subscribed, and a disconnected channel is only logged so the
				// other channels are still processed.
				if (this.chan != null) {
					if (this.listenerWrapper != null) {
						for (nChannel currentChannel : this.chan) {
							if (currentChannel.isSubscribed()) {
								if(currentChannel.getTraceLogger().isInfoEnabled()) {
									currentChannel.getTraceLogger().info("JMS> Removing channel asynchronous subscriber on close.", CLASS_NAME);
								}

								try{
									currentChannel.removeSubscriber(this, true);
								}catch(nSessionNotConnectedException sne){
									Constants.logger.warn("Failed to remove subscriber on consumer close: "+sne.getMessage());
									if(currentChannel.getTraceLogger().isWarnEnabled()) {
										currentChannel.getTraceLogger().warn("JMS> Failed to remove subscriber on consumer close: "+sne.getMessage(), CLASS_NAME);
									}
								}
							}
						}
						this.hasListener = false;
					}
					// Returns prefetched but undelivered messages to the iterator before it is
					// closed; failures closing the iterator are ignored.
					this.rollbackCache();
					try{
						nci.close();
					}catch(Exception e){
						//No op
					}
				}
			} catch (Exception e) {

				JMSException je = null;
				je = new JMSException(e.toString());
				je.initCause(e);
				throw je;
			}

			//Clear the queue
			try {
				// A synchronous queue reader that is still open is rolled back outside a
				// transaction so popped but unacknowledged events go back to the queue; in a
				// transacted session the session's own commit or rollback decides instead.
				if(this.nqstr != null && !this.nqstr.isClosed() && !this.messageQ.isStoreObjectInvalid()){
					if(!this.mySession.isTransacted )
					{
						try {
							this.nqstr.rollback();
						} catch (nSessionNotConnectedException e) {
							Constants.logger.warn("Failed to rollback events on consumer close: "+e.getMessage());
							if (Constants.logger.isDebugEnabled())
								Constants.logger.debug(e);
						}
					}
					this.rollbackCache();
				}
				// Readers are destroyed unless a transaction has already consumed events through
				// this consumer (lastEvent non-null), in which case they are kept for that
				// transaction to finish.
				if (!this.mySession.isTransacted || this.lastEvent == null) {
					//remove Reader
					if(this.nqatr != null){
						synchronized(nqatr){
							if(this.messageQ.getTraceLogger().isInfoEnabled()) {
								this.messageQ.getTraceLogger().info("JMS> Removing queue asynchronous subscriber on close, readerId="
										+ this.nqatr.getUniqueReaderId(), CLASS_NAME);
							}
							this.nqatr.destroyReader();
						}
					}
					if(this.nqstr != null){
						if(this.messageQ.getTraceLogger().isInfoEnabled()) {
							this.messageQ.getTraceLogger().info("JMS> Removing queue synchronous subscriber on close, readerId="
									+ this.nqstr.getUniqueReaderId(), CLASS_NAME);
						}
						this.nqstr.destroyReader();
					}
				}

			} catch (Exception e) {
				JMSException je = null;
				je = new JMSException(e.toString());
				je.initCause(e);
				throw je;
			}
			// A durable consumer first acks what it consumed under auto or dups-ok, then stores
			// the channel found under its durable name in namedObjectMap and drops the durable
			// from durons.
			if (this.isDurable) {
				/**
				 * If the consumer was a durable sub then we need to update the
				 * hashtables
				 **/
				this.ackOutstandingEvents();
				nChannel findNamedSub = this.mySession.getNamedSub(this.durableName.getName());
				if(findNamedSub!=null)
				{
					this.mySession.namedObjectMap.put(this.durableName.getName(), findNamedSub);
				}

				this.mySession.durons.remove(this.durableName);
			}
			// if a tx is running, don't close Consumer in case the tx fails
			if (!this.mySession.isTransacted || this.lastEvent == null) {
				// Fallback sessions are closed and the consumer deregistered under the same
				// condition as reader destruction; removeConsumer runs in finally, so it happens
				// even if closing a fallback session fails.
				try {
					this.closeMultiplexedSessions();
				} catch (nIllegalArgumentException e) {
					JMSException je = null;
					je = new JMSException(e.toString());
					je.initCause(e);
					throw je;
				}finally{
					this.mySession.removeConsumer(this);
				}
			}
			// setMessageListener(null) removes the wrapper from the session's listener handler and
			// resets subscriptions and readers.
			if (this.listenerWrapper != null) {
				this.setMessageListener(null);
			}

			this.myEIDmap.clear();

			if (this.myDest instanceof Topic) {
				((TopicImpl)this.myDest).mySession = null;
			} else {
				((QueueImpl)this.myDest).mySession = null;
			}
			if (this.events != null) {
				this.events.clear();
			}
		}
	}
	/**
	 * Creates a fallback session. It multiplexes over the connection's existing session when
	 * multiplexing is on and horizontal scalability is off. Otherwise it opens a separate session
	 * with the connection's attributes and credentials. After init the session is tracked for
	 * closing. On failure it logs at debug, tries to close whatever was created, ignores errors
	 * from that close and rethrows the original exception.
	 */
	protected nSession createMultiplexedSession(ConnectionImpl ncon) throws Exception {
		nSession muxSession = null;
		try {
			if (ncon.multiplex && !ncon.getNSession().getAttributes().isHorizontalScalabilityEnabled()) {
				muxSession = nSessionFactory.createMultiplexed(ncon.getNSession());

			} else {
				muxSession = nSessionFactory.create(ncon.createSessionAttributes(), ncon.getUsername(), ncon.userPassword);
			}
			// init the session.
			muxSession.init();
			// store the multiplexed session in myMultiplexedSession arraylist
			// this is used in the close() to actually close the sessions that are multiplexed.
			synchronized(this.myMultiplexedSession) {
				this.myMultiplexedSession.add(muxSession);
			}
			return muxSession;
		} catch (Exception e) {
			try {
				Constants.logger.debug(this.getClass().getSimpleName() + ".createMultiplexedSession failed for connection " + mySession.myCon.getClientID() + " with: " + e.getMessage());
			} catch (Exception e1) {
			}
			try {
				nSessionFactory.close(muxSession);
			} catch (Exception e1) {
			}
			throw e;
		}
	}
	/**
	 * Undoes a fallback that failed after its session was created: untracks the session and closes
	 * it, ignoring logging and close failures.
	 */
	protected void closeMultiplexSession(nSession ms) {
		try {
			Constants.logger.trace("[TRACE] " + this.getClass().getSimpleName() + ".closeMultiplexSession for session " + ms.getClientID());
		} catch (Exception e) {
		}
		synchronized (this.myMultiplexedSession) {
			this.myMultiplexedSession.remove(ms);
		}
		try {
			nSessionFactory.close(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * Tries to close every tracked session even when some fail, clears the list whatever happens,
	 * and then rethrows only the first nIllegalArgumentException collected.
	 */
	protected void closeMultiplexedSessions() throws nIllegalArgumentException {
		Constants.logger.trace("[TRACE] "+this.getClass().getSimpleName()+".closeMultiplexedSessions");
		synchronized(this.myMultiplexedSession) {
			if((this.myMultiplexedSession != null) && (this.myMultiplexedSession.size() > 0)) {
				ArrayList<nIllegalArgumentException> list = new ArrayList<nIllegalArgumentException>();
				for(nSession currentSession : this.myMultiplexedSession){
					try {
						nSessionFactory.close(currentSession);
					} catch (nIllegalArgumentException e) {
						//Cache this and throw after attempting to close all.
						list.add(e);
					}
				}
				// if we made it here then remove all items from the list
				this.myMultiplexedSession.clear();
				if(list.size() > 0){
					// if an exception occurred throw the first one
					throw list.get(0);
				}
			}
		}
	}
	/**
	 * In auto mode it acks only if something was consumed; in dups-ok mode it acks lastEvent
	 * regardless of the count. Example: auto mode with consumedCount 3 and lastEvent id 42 acks
	 * 42, sets lastAck and lastCommitEid to 42 and resets the count to 0. Ack failures are
	 * ignored.
	 */
	protected void ackOutstandingEvents() {
		if ((this.consumedCount != 0 && this.mySession.myackmode == Session.AUTO_ACKNOWLEDGE)
				|| (this.mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE)) {
			try {
				if(this.lastEvent!=null)
				{
					this.lastEvent.ack();
					this.lastAck = this.lastEvent.getEventID();
					this.lastCommitEid = this.lastAck;
					this.consumedCount=0;
				}
			} catch (Exception e) {
				//No op
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.MessageConsumer#getMessageListener()
	 */
	public MessageListener getMessageListener() throws JMSException {
		if (Constants.trace){
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMessageListener()");
		}

		// Returns the application's listener, not the wrapper the session's handler holds.
		if(this.listenerWrapper != null) {
			return this.listenerWrapper.getListener();
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.MessageConsumer#getMessageSelector()
	 */
	public String getMessageSelector() throws JMSException {
		if (Constants.trace){
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".getMessageSelector()");
		}

		return this.myMessageSelector;
	}
	/**
	* cancels any pending receive() calls on thread and gets any cached messages from real time engine.
	* @param cachedDataList List of messages or NULL if messages are still needed on client side, otherwise cached data will be lost on client side.
	* @return number of requests with which we got data (only cached data)
	* @throws JMSException
	*/
	public int receiveCacheReturnOutstandingRequests(List<Message> cachedDataList) throws JMSException {
		int count = 0;
		if (cachedDataList != null)
			cachedDataList.clear();
		try {
			if (this.isTopicBased&&this.nci!=null) {
				if (cachedDataList == null)
					count = this.nci.receiveCacheReturnOutstandingRequests(null);
				else {
					List<nConsumeEvent> lst = new ArrayList<nConsumeEvent>();
					count = this.nci.receiveCacheReturnOutstandingRequests(lst);

					for (nConsumeEvent event : lst) {
						MessageImpl m = convertEvent(event);
						cachedDataList.add(m);
					}
				}
			} else if (this.isQueueBased&&this.nqstr!=null) {
				if (cachedDataList == null)
					count = this.nqstr.receiveCacheReturnOutstandingRequests(null);
				else {
					List<nConsumeEvent> lst = new ArrayList<nConsumeEvent>();
					count = this.nqstr.receiveCacheReturnOutstandingRequests(lst);

					for (nConsumeEvent event : lst) {
						MessageImpl m = convertEvent(event);
						cachedDataList.add(m);
					}
				}
			}
		} catch (nIllegalStateException e) {
			throw new IllegalStateException (e.getMessage());
		}
		return count;
	}

	/**
	 * Returns false when the session or connection is closed or missing, or the session is paused.
	 * Otherwise it polls every 100 ms until the connection starts or begins closing, and gives up
	 * once the accumulated sleep reaches the timeout. Example: timeout 250 on a stopped connection
	 * sleeps three times (100, 200, 300) and then returns false. On success it records the calling
	 * thread's name in mySubscriberThreads, which the receive helpers remove again after the pop.
	 */
	private boolean checkState(long timeout){
		nSession ns = (this.mySession.myCon == null)?null:this.mySession.myCon.getNSession();
		if(!this.mySession.isClosed && this.mySession.myCon != null){
			if(!this.mySession.myCon.isClosed && (ns== null || !ns.isPaused())){
				long time = 0;
				while(this.mySession.myCon != null && !this.mySession.myCon.isStarted
						&& !this.mySession.myCon.isClosing){
					try {
						Thread.sleep(100);
					} catch(Exception e){
						//No op
					}
					time += 100;
					if (time >= timeout){
						return false;
					}
				}
				synchronized(this.mySession){
					this.mySession.mySubscriberThreads.addElement(Thread.currentThread().getName());
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * For an event it builds the JMS message and sets its destination. In auto or dups-ok mode
	 * outside a transaction it commits through nqstr up to this event's id, so a batch commits
	 * once per event in id order. It then reports the message to the session and records it as
	 * lastEvent. With no event it waits out a session pause and rolls the reader back once the
	 * session resumes.
	 */
	private Message processQueueAcknowledgement(nConsumeEvent evt, long timeout, long startTime) throws Exception {
        if(evt != null) {
            if (this.messageQ.getTraceLogger().isTraceEnabled()) {
                this.messageQ.getTraceLogger().trace("JMS> Processing consumed queue event acknowledgement(if needed). "
                        + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(evt)
                        + ", sessionId=" + Long.toHexString(this.messageQ.getSession().getSessionConnectionId()), CLASS_NAME);
            }

            this.mySession.isActive = true;
            MessageImpl m = convertEvent(evt);
            try {
                m.setJMSDestination(this.myDest);
            } catch (Exception e) {
                // ignore
            }
            if (this.mySession.myackmode == Session.AUTO_ACKNOWLEDGE
                    || this.mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) {
                // if we are not transacted and either auto or dups ok then ack the last event received
                if (!this.mySession.isTransacted) {
                    this.nqstr.commit(evt.getEventID());
                }
            }
            this.mySession.gotMessage(m);
            this.lastEvent = evt;

            return m;
        }// End of null check.
        else {
            // Remaining budget is the timeout minus ticks already spent since startTime; example:
            // timeout 5000 with 1200 elapsed leaves 3800 to wait for the pause to end.
            long runningTimeout = timeout - (fTimer.getTicks() - startTime);
            // If a null event is returned the timeout was exceeded. We will not store events from this null.
            if (this.messageQ.getTraceLogger().isInfoEnabled()) {
                this.messageQ.getTraceLogger().info("JMS> Can't process consumed queue event, because event is null. ", CLASS_NAME);
            }

            if (!this.mySession.isClosed && this.mySession != null && this.mySession.myCon != null
                    && !this.mySession.myCon.isClosed) {
                if (this.mySession.myCon.getNSession() != null && this.mySession.myCon.getNSession().isPaused()) {
                    // if we have outstanding messages read during the pause then we have to rollback the reader.
                    // if not we will have a reader semaphore and never be able to use the reader again.
                    long timeTmp = 0;

                    // Each step adds 100 only after a completed sleep, so an interrupted sleep
                    // does not use up the budget.
                    while (this.mySession.myCon.getNSession().isPaused() && timeTmp < runningTimeout) {
                        try {
                            Thread.sleep(100);
                            timeTmp += 100;
                        } catch (Exception e) {
                            // no op
                        }
                    }
                    // If the session is still paused when the budget runs out, no rollback is
                    // attempted.
                    if (!this.mySession.myCon.getNSession().isPaused()) {
                        this.nqstr.rollback();
                    }
                }
            }
            return null;
        }
    }

	/**
	 * Creates the sync reader from nqrc when it is missing or closed, then pops up to prefetchSize
	 * events, applying the selector when one is set. A disconnect sleeps for the rest of the
	 * timeout before returning null so callers do not spin, while a pause returns null at once.
	 * Events with negative ids are skipped, and an empty result becomes null, never an empty list.
	 */
	private List<Message> receiveQueueEvents(int prefetchSize, long timeout, long startTime) throws Exception {
        // Do a pop construct a MessageImpl and process the events.
        if (this.nqstr == null || this.nqstr.isClosed()) {
            this.nqstr = this.messageQ.createTransactionalReader(this.nqrc);
        }
        final List<nConsumeEvent> myEvts;
        try {
            if (this.messageQ.getTraceLogger().isInfoEnabled()) {
                this.messageQ.getTraceLogger().info("JMS> Pop from queue initiated. readerId="
                        + nqstr.getReaderId() + ", serverProvidedSID="
                        + Long.toHexString(this.messageQ.getSession().getSessionConnectionId()), CLASS_NAME);
            }

            if (this.myMessageSelector != null) {
                myEvts = this.nqstr.popEvents(prefetchSize, timeout, this.myMessageSelector);
            } else {
                myEvts = this.nqstr.popEvents(prefetchSize, timeout);
            }
            if (Constants.trace) {
                logEvents(myEvts, "The received queue event is ");
            }
        } catch (nSessionNotConnectedException sne) {
            Constants.logger.warn(sne);
            // lets wait for a bit before attempting another pop
            try {
                // If the time is already used up the argument is negative, Thread.sleep throws
                // IllegalArgumentException and the catch turns that into no wait.
                Thread.sleep(timeout - (fTimer.getTicks() - startTime));
            } catch (Exception e) {
                // ignore
            }
            if (this.mySession != null) {
                this.mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
            }
            return null;
        } catch (nSessionPausedException e) {
            Constants.logger.warn(e);
            if (this.mySession != null) {
                this.mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
            }
            return null;
        }
        if (this.mySession != null) {
            this.mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
        }

        final List<Message> message = new ArrayList<Message>();
        if (myEvts != null) {
            for (nConsumeEvent consumeEvent : myEvts) {
                if (consumeEvent.getEventID() >= 0) {
                    message.add(processQueueAcknowledgement(consumeEvent, timeout, startTime));
                }
            } // receiving Acknowledge processing.

            if (message.size() > 0) {
                return message;
            }
        }
        return null;
    }

	/**
	 * Handles one batch from the channel iterator. In a transacted session it adds the batch size
	 * to the session's consumerCount. A non-transacted durable consumer in auto or dups-ok mode
	 * acks only the batch's last event, and a non-durable one in those modes just advances
	 * lastCommitEid. Each event is then converted, filtered by noLocal and reported to the
	 * session. The result can be an empty list when every message was filtered out.
	 */
	private ArrayList<Message> processTopicAcknowledgement(List<nConsumeEvent> nEvents,
			long timeout, long startTime) throws Exception {
        ArrayList<Message> messages = null;
        if (nEvents != null && !nEvents.isEmpty()) {
            // construct MessageImpls out of the nConsumeEvent and pass them to the session to deal with
            nAbstractChannel consumerStore =  findConsumerStore(nEvents.get(0).getChannelName());
            if (consumerStore != null && consumerStore.getTraceLogger().isTraceEnabled()) {
                consumerStore.getTraceLogger().trace("JMS> Processing consumed topic events acknowledgement(if needed). "
                        + Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
            }

            if (this.mySession.isTransacted) {
                this.mySession.consumerCount += nEvents.size();
            }

            if (!this.mySession.isTransacted && isDurable && this.mySession.myackmode != Session.CLIENT_ACKNOWLEDGE
                    && this.mySession.myackmode != Session.SESSION_TRANSACTED) {
                try {
                    // A disconnect or pause during the ack is only logged, and lastCommitEid still
                    // advances to the batch's last id below.
                    nEvents.get(nEvents.size() - 1).ack();  //if we are not txcontrolled and this is a durable sub then ack the events
                } catch (nSessionNotConnectedException sne) {
                    Constants.logger.warn(sne);
                } catch (nSessionPausedException e) {
                    Constants.logger.warn(e);
                }
                // Example: a batch with ids 10, 11 and 12 sets lastCommitEid to 12, so a later
                // non-durable subscription or iterator starts at 13.
                this.lastCommitEid = nEvents.get(nEvents.size() - 1).getEventID();
            } else if (!isDurable && (this.mySession.myackmode == Session.AUTO_ACKNOWLEDGE
                    || this.mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) && !this.mySession.isTransacted) {
                //if it is an ephemeral sub and we are not txcontrolled then commit the lastCommitEid to the eid of the last event consumed
                this.lastCommitEid = nEvents.get(nEvents.size() - 1).getEventID();
            }
            messages = new ArrayList<Message>();
            for (nConsumeEvent consumeEvent : nEvents) {
                // hand off the event to the session for further processing.
                MessageImpl m = convertEvent(consumeEvent);
                try {
                    m.setJMSDestination(this.myDest);
                } catch (Exception e) {
                    // ignore
                }
                // noLocal decides whether the session sees the message, whether it becomes
                // lastEvent, and whether it is added to the returned list.
                if (!this.mySession.noLocal || m.hdr.getAppId() == null
                        || !m.hdr.getAppId().equals(this.mySession.myCon.myClientID)) {
                    this.mySession.gotMessage(m);
                    this.lastEvent = consumeEvent;
                    messages.add(m);
                }
            }
        } else {
            // If a null event is returned the timeout was exceeded. We will not store events from this null.
            long timeTmp = timeout - (fTimer.getTicks() - startTime);

            final SessionImpl session = this.mySession;
            final boolean closedState = closed;
            if (!closedState && session != null && !session.isClosed) {
                final ConnectionImpl con = session.myCon;
                if (con != null && !con.isClosed) {
                    nSession ns = con.getNSession();

                    if (ns != null && ns.isPaused()) {
                        // wait while the session is paused, up to the remaining timeout
                        long mytime = 0;

                        while (!closed && ns.isPaused() && mytime < timeTmp) {
                            try {
                                Thread.sleep(100);
                                mytime += 100;
                            } catch(Exception e) {}
                        }
                    }
                }
            }
        }// End E Null Check
        return messages;
    }

	/**
	 * Fetches up to prefetchSize events from the channel iterator, logging on chan[0]. Null, empty
	 * or negative-id results return null. On several exceptions nEvents keeps its initial empty
	 * list and falls through, so processTopicAcknowledgement sees no events and waits out any
	 * pause: a pause, a timeout, a disconnect while the session is connected again, or an
	 * unexpected response without an nIllegalStateException cause. A missing channel is rethrown
	 * and a selector parse error returns null.
	 */
	private List<Message> receiveTopicEvents(int prefetchSize, long timeout, long startTime) throws Exception {
		// We have a topic
		List<nConsumeEvent> nEvents = new ArrayList<nConsumeEvent>();
		try {
			if(this.chan[0].getTraceLogger().isInfoEnabled()) {
				this.chan[0].getTraceLogger().info("JMS> channel iterator getNextEvents invoked. serverProvidedSID="
					+ Long.toHexString(this.chan[0].getSession().getSessionConnectionId())
					+ ", timeout=" + timeout + ", prefetchSize=" + prefetchSize, CLASS_NAME);
			}
			nEvents = this.nci.getNextEvents(prefetchSize, timeout);
			if (Constants.trace) {
				logEvents(nEvents, "nChannelIterator next event is ");
			}
			// Null may be returned on receive calls when resetMessageListener occurs while blocking
			// Return null to the client and don't let them think there are no more events.
			if ((nEvents == null)||(nEvents.isEmpty())||((nEvents.get(0)!= null&&nEvents.get(0).getEventID() < 0))) {
				if(this.chan[0].getTraceLogger().isInfoEnabled()) {
					this.chan[0].getTraceLogger().info("JMS> channel iterator getNextEvents returning null. serverProvidedSID="
						+ Long.toHexString(this.chan[0].getSession().getSessionConnectionId())
						+ ", timeout=" + timeout + ", prefetchSize=" + prefetchSize, CLASS_NAME);
				}
				if (this.mySession != null) {
					this.mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
				}
				return null;
			}
		} catch (nSessionPausedException snp) {
			// if the session has been paused then fall through with no events.
		} catch (nSessionNotConnectedException sne) {
			//if we were in the process of waiting when the closed is called then don't wait
			//as close will throw the session not connected exception.
			if(!closed){
				try {
					// Sleeps for the rest of the timeout unless the consumer is closing; a
					// negative remainder makes sleep throw, which is ignored.
					Thread.sleep(timeout - (fTimer.getTicks() - startTime));
				} catch (Exception e) {
					// ignore
				}
			}
			nSession ns = null;
			if(!this.closed && this.mySession != null && this.mySession.myCon != null){
				ns = this.mySession.myCon.getNSession();
			}
			// The disconnect is only rethrown when the session is gone or still disconnected; if
			// it has reconnected, the call falls through with no events.
			if (ns==null||!ns.isConnected()) {
				throw sne;
			}
		} catch(nChannelNotFoundException e) {
			if (this.mySession != null) {
				//Remove me from the list of threads currently in the API.
				this.mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
			}
			throw e;
		} catch (nRequestTimedOutException rto) {
			// fall through with no events.
		} catch(nUnexpectedResponseException ue) {
			// map a consumer already closed failure to an IllegalStateException
			if(ue.getCause() instanceof nIllegalStateException){
				throw (nIllegalStateException)ue.getCause();
			}
		} catch (nSelectorParserException e) {
			// ignore if no match
			Constants.logger.warn(e);
			if (this.mySession != null) {
				this.mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
			}
			return null;
		}
		// Remove me from the list of threads currently in the API.
		if (this.mySession != null) {
			this.mySession.mySubscriberThreads.removeElement(Thread.currentThread().getName());
		}
		return processTopicAcknowledgement(nEvents, timeout, startTime);
	}

	/**
	 * Logs one line per event, naming null entries, or a single null line when the list is null or
	 * empty.
	 */
	private void logEvents(List<nConsumeEvent> nEvents, String msg) {
		if (nEvents != null && nEvents.size() > 0) {
			for (nConsumeEvent nEvent : nEvents) {
				StringBuilder sb = new StringBuilder(msg);
				if (nEvent != null) {
					sb.append(nEvent);
					sb.append(" with eventId = ");
					sb.append(nEvent.getEventID());
				} else {
					sb.append("null");
				}
				Constants.logger.info(sb.toString());
			}
		} else {
			StringBuilder sb = new StringBuilder(msg);
			sb.append("null");
			Constants.logger.info(sb.toString());
		}

	}
	/*
	 * (non-Javadoc)
	 * @see javax.jms.MessageConsumer#receive(long)
	 */
	public Message receive(long timeout) throws JMSException {

		 if(this.syncReaderMessageCache.size() == 0){
			 List<Message> events = null;
		     if(timeout == 0){
		        events = this.receiveMessages(this.mySession.myCon.syncPrefetchSize);
		      }else{
		    	  events = this.receiveMessages(timeout,this.mySession.myCon.syncPrefetchSize);
		      }

		     if(events!=null){
		    	 this.syncReaderMessageCache.addAll(events);
		     }
		 }

        MessageImpl event = (MessageImpl) this.syncReaderMessageCache.poll();

        if (event != null){
            // Makes a later acknowledge from the application apply to the message just returned
            // rather than the last one fetched.
            this.lastEvent  = event.evt; // the next ack from outside will be this event
        }

        return event;
	}
	/*
	 * (non-Javadoc)
	 * @see javax.jms.MessageConsumer#receive()
	 */
	public Message receive() throws JMSException {
		return this.receive(0);
	}

	/**
	 * Retries until a non-empty list arrives, giving up with null as soon as the session,
	 * connection or consumer is closed or the session is disconnected. Each attempt waits
	 * nConstants.getEVENTWAIT() / 6 and a null result adds a one second pause, while an empty list
	 * (every message filtered by noLocal) retries at once.
	 */
	public List<Message> receiveMessages(int prefetchSize) throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".receiveMessages()");
		}
		List<Message> message = new ArrayList<Message>();
		while ((message == null)||(message.size() == 0)) {
			ConnectionImpl ci = this.mySession.myCon;
			nSession ns = (ci == null) ? null : ci.getNSession();
			if (this.mySession.isClosed || ci == null || ci.isClosed || (ns == null) || !ns.isConnected()||closed) {
				return null;
			}
			message = this.receiveMessages(nConstants.getEVENTWAIT() / 6L, prefetchSize);
			if (message == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// no op
				}
			}
		}
		return message;
	}

	/**
	 * Throws if the consumer is closed and returns null when checkState fails, then dispatches to
	 * the queue or topic helper. On an exception it logs the error and removes the thread's name
	 * from the session. Then, if everything is still live, it returns null for a disconnect or
	 * timeout so reconnection handling can take over. Other JMSExceptions are rethrown and
	 * anything else is wrapped. If anything has closed, null is returned.
	 */
	public List<Message> receiveMessages(long timeout, int prefetchSize) throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".receiveEvents(timeOut="+timeout+", prefetchSize="+prefetchSize+" )");
		}

		if(this.closed){
			throw new IllegalStateException("Consumer already closed");
		}

		if (!checkState(timeout)) {
			if(this.isQueueBased){
				if(this.messageQ.getTraceLogger().isInfoEnabled()) {
					this.messageQ.getTraceLogger().info("JMS> Receive call has failed, because we " +
							"can't write the event - session/connection is closed or paused. Returning null.", CLASS_NAME);
				}
			}
			else{
				if(this.chan[0].getTraceLogger().isInfoEnabled()) {
					this.chan[0].getTraceLogger().info("JMS> Receive call has failed, because we " +
							"can't write the event - session/connection is closed or paused. Returning null.", CLASS_NAME);
				}
			}
			return null;
		}
		try {
			long startTime = fTimer.getTicks();
			if (this.isQueueBased) {
                return receiveQueueEvents(prefetchSize, timeout, startTime);
            } else if (this.isTopicBased) {
                return receiveTopicEvents(prefetchSize, timeout, startTime);
            }
		} catch (Exception e) {
			Constants.logger.warn(e);
			SessionImpl ms = this.mySession;
			if(ms ==  null){
				return null;
			}
			ms.mySubscriberThreads.removeElement(Thread.currentThread().getName());
			ConnectionImpl ci = ms.myCon;
			nSession ns = (ci == null) ? null : ci.getNSession();
			if (!ms.isClosed && ci != null && !ci.isClosed && ns!=null && ns.isConnected() && !closed) {
				if ((e instanceof nSessionNotConnectedException) || (e instanceof nRequestTimedOutException)) {
					/*
					 * Just return null - onException event will occur and the
					 * retry sequence will start as normal
					 */
					return null;
				} else if (e instanceof JMSException){
					throw (JMSException)e;
				} else {
					JMSException je = new JMSException("Error while receiving message - "+e);
					je.initCause(e);
					throw je;
				}
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.MessageConsumer#receiveNoWait()
	 */
	public Message receiveNoWait() throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".receiveNoWait()");
		}
		// Uses a timeout of 1 because 0 would block indefinitely; if the connection is not
		// started, checkState can still sleep 100 ms before giving up.
		return this.receive(1);
	}

	/**
	 * Asks the underlying iterator or sync reader about its own cache; messages already moved into
	 * syncReaderMessageCache are not considered here.
	 */
	public boolean hasMessagesCached() throws javax.jms.IllegalStateException{
		try{
			if (this.isTopicBased&&this.nci!=null) {
				return this.nci.hasEventsCached();
			} else if (this.isQueueBased&&this.nqstr!=null) {
				return this.nqstr.hasEventsCached();
			}
		}catch(nIllegalStateException e){
			throw new IllegalStateException (e.getMessage());
		}
		return false;
	}

	/**
	 * Marks the consumer as a browser and returns an enumeration over the queue that shares this
	 * consumer's selector and sync reader.
	 */
	protected Enumeration addBrowser() throws Exception {
		this.isBrowser = true;
		return new nQueueEnumeration(this.messageQ, this.myMessageSelector, this.nqstr, this);
	}
	/*
	 * (non-Javadoc)
	 * @see javax.jms.MessageConsumer#setMessageListener(javax.jms.MessageListener)
	 */
	public void setMessageListener(MessageListener listener) throws JMSException {
		if (Constants.trace) {
			Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".setMessageListener()");
		}

		// Removing a listener from a closed consumer is allowed, because close itself calls this
		// with null.
		if(listener != null && this.closed){
			throw new IllegalStateException("Consumer already closed");
		}

		synchronized(this.onMessageLock) {
			if(listener == null) {
				this.mySession.listenerHandler.removeListener(this.listenerWrapper);
				this.resetMessageListener();
				return;
			}
			if(this.listenerWrapper != null) {
				// Issuing subscribe/listen to queue will end up calling reset messagelisteners
				// We should change the wrapper before subscribing/listen
				// replace the old wrapper in the map
				hasListener = true;
				this.listenerWrapper = this.mySession.listenerHandler.replaceListener(this.listenerWrapper, listener);
				return;
			}else{
				this.synchronous = false;
				this.hasListener = true;
				this.listenerWrapper = this.mySession.listenerHandler.createListenerWrapper(listener);
			}
		}

		// well we're in now. Just need to listen to something
		if (this.isTopicBased) {
			// Durable topic consumers in auto or dups-ok mode ack through the event itself; queue
			// consumers commit through nqatr. Non-durable topic consumers get no task, and go only
			// advances lastCommitEid for them.
			if (isDurable && (this.mySession.myackmode == Session.AUTO_ACKNOWLEDGE || this.mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) && !this.mySession.isTransacted){
				autoAck = new DurableAutoAckTask();
			}
			subscribeToTopic();
		}
		if (this.isQueueBased) {
			if((this.mySession.myackmode == Session.AUTO_ACKNOWLEDGE || this.mySession.myackmode == Session.DUPS_OK_ACKNOWLEDGE) && !this.mySession.isTransacted) {
				autoAck = new AutoAckTask();
			}
			listenToQueue();
		}
	}

	/**
	 * Polls the lowest-id cached message and rolls back at its id on the sync queue reader, or on
	 * the channel iterator if there is no reader, then empties the cache; since the cache is
	 * ordered by id, that message is the earliest one not yet handed out. An empty cache does
	 * nothing.
	 */
	protected void rollbackCache() throws nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nIllegalStateException, nRealmNotFoundException, nSecurityException, nUnexpectedResponseException, nChannelNotFoundException, nSelectorParserException{
		// do a rollback on cached items.
		MessageImpl m = (MessageImpl) this.syncReaderMessageCache.poll();
		if(m!=null){
			if (this.nqstr != null) {
				this.nqstr.rollback(m.evt.getEventID());
			} else if (this.nci != null){
				this.nci.rollback(m.evt.getEventID());
			}
			this.syncReaderMessageCache.clear();
		}
	}

	/**
	 * Does nothing but log on a stopped connection. A durable consumer closes the iterator and
	 * subscribes chan[0] under its durable; shared or serial durables pass the connection window
	 * size, plain ones pass false. A non-durable consumer subscribes every channel from
	 * lastCommitEid + 1 and then closes the iterator. Success registers the consumer with the
	 * session, while an already-subscribed channel falls back to a multiplexed session when
	 * multiplexing is on, and otherwise fails.
	 */
	private void subscribeToTopic() throws JMSException {
		if (mySession.myCon.isStarted) {
			boolean addedSubscriber = false;
			int alreadySubscribedCount = 0;
			while (!isSubscribed && !addedSubscriber) {
				try {
					// Subscription runs while holding the connection's session object, so it
					// cannot interleave with other code that locks the same session.
					synchronized (this.mySession.myCon.getNSession()) {
						if (isDurable) {
							this.nci.close();
							if (this.chan[0].getTraceLogger().isInfoEnabled()) {
								this.chan[0].getTraceLogger().info(
										"JMS> Creating channel asynchronous durable subscriber. serverProvidedSID="
												+ Long.toHexString(this.chan[0].getSession().getSessionConnectionId()) + ", "
												+ ClientEventTraceLoggerContext.addDurableInfo(this.durableName), CLASS_NAME);
							}

							// do we have a shared/serial durable?
							if (this.durableName.isShared() || this.durableName.isSerial()) {
								// use a windowsize > 0 to indicated we are subscribing to shared/serial
								this.chan[0].addSubscriber(this, this.durableName, this.myMessageSelector, mySession.myCon.windowSize);
							} else {
								// we have a normal durable subscriber
								this.chan[0].addSubscriber(this, this.durableName, this.myMessageSelector, false);
							}
						} else {
							for (nChannel currentChannel : chan) {
								if (currentChannel.getTraceLogger().isInfoEnabled()) {
									currentChannel.getTraceLogger().info(
											"JMS> Creating channel asynchronous subscriber. serverProvidedSID="
													+ Long.toHexString(currentChannel.getSession().getSessionConnectionId())
													+ ", startEID=" + (this.lastCommitEid + 1L), CLASS_NAME);
								}

								currentChannel.addSubscriber(this, this.myMessageSelector, this.lastCommitEid + 1);
							}
							this.nci.close();
						}
					}

					this.mySession.addConsumer(this);
					addedSubscriber = true;
					isSubscribed = true;
				} catch (nChannelAlreadySubscribedException cas) {
					alreadySubscribedCount++;
					try {
						if (mySession.myCon.multiplex) {
							doMultiplexedTopicConsumer();
							addedSubscriber = true;
						} else {
							throw cas;
						}
					} catch (Exception e) {
						// Failures of the multiplexed fallback, and the already-subscribed
						// exception itself when multiplexing is off, are wrapped with the first
						// channel's name.
						JMSException je = null;
						je = new JMSException("Unexpected exception from multiplexed session on channel " + this.chan[0].getName()
								+ " Exception " + e.toString());
						je.initCause(e);
						throw je;
					}
				} catch (Exception e) {
					JMSException je = null;
					je = new JMSException(e.toString());
					je.initCause(e);
					throw je;
				}
			}
		} else {
			Constants.logger.debug("subscribeToTopic called on stopped connection");
		}
	}

	/**
	 * Opens a fallback session and replaces chan with a one-element array holding a mixed-type
	 * channel whose name is the destination's string with dots turned into slashes, so a
	 * destination string such as a.b.c maps to a/b/c. A durable consumer looks its durable up
	 * again by name on the new channel before subscribing; a non-durable one subscribes from
	 * lastCommitEid + 1.
	 */
	protected void doMultiplexedTopicConsumer() throws Exception {
		// Ok, so this has a shared sub.
		nSession ns2 = createMultiplexedSession(this.mySession.myCon);
		nChannelAttributes consumerStoreAttributes = new nChannelAttributes();
		consumerStoreAttributes.setName(this.myDest.toString().replace('.', '/'));
		consumerStoreAttributes.setType(nChannelAttributes.MIXED_TYPE);
		this.chan = new nChannel[1];
		this.chan[0] = this.mySession.getChannel(consumerStoreAttributes, ns2);
		synchronized(ns2) {
			if (isDurable) {
				this.nci.close();
				this.durableName = this.chan[0].getDurableManager().get(this.durableName.getName());
				if (this.durableName.isShared() || durableName.isSerial()) {
					//use a windowsize > 0 to indicated we are subscribing to shared/serial
					this.chan[0].addSubscriber(this, this.durableName, myMessageSelector,
							mySession.myCon.windowSize);
				} else {
					//we have a normal durable subscriber.
					this.chan[0].addSubscriber(this, this.durableName, this.myMessageSelector, false);
				}
			} else {
				this.chan[0].addSubscriber(this, this.myMessageSelector, this.lastCommitEid + 1);
				this.nci.close();
			}
		}

	}

	/**
	 * Does nothing on a stopped connection. It configures nqrc with the connection's window
	 * settings, this consumer as listener and any selector, and drops the sync reader reference.
	 * It then creates the async reader if none exists or it was closed locally. An
	 * nIllegalArgumentException switches to a multiplexed fallback session, and any other failure
	 * is wrapped in a JMSException.
	 */
	protected void listenToQueue() throws JMSException {
		if (this.mySession.myCon.isStarted) {
			boolean doneOk = false;
			int multplexCount = 0;
			while (!isSubscribed && !doneOk && (multplexCount <= 1)) {
				try {
					if (this.nqrc == null) {
						this.nqrc = new nQueueReaderContext();
					}
					this.nqrc.setWindow(mySession.myCon.windowSize);
					this.nqrc.setInfiniteWindow(mySession.myCon.isInfiniteWindow);
					this.nqrc.setListener(this);
					if (this.myMessageSelector != null) {
						this.nqrc.setSelector(this.myMessageSelector);
					}
					this.nqstr = null;
					if (this.nqatr == null || this.nqatr.isClosedLocally()) {
						//Protect against situation where the consumer could be closed on
						//pause call while this is registering - aka pause called while pop is blocking.
						synchronized(this.onMessageLock) {
							//Does the checks and the subscription atomically
							if(this.closed) {
								// Throwing here reaches the generic catch below and comes out
								// wrapped in a JMSException.
								throw new IllegalStateException("Consumer already closed");
							}
							if(this.messageQ.getTraceLogger().isInfoEnabled()) {
								this.messageQ.getTraceLogger().info("JMS> Creating queue asynchronous transaction reader. serverProvidedSID="
										+ Long.toHexString(this.messageQ.getSession().getSessionConnectionId()) + ", startEID="
										+ (this.lastCommitEid + 1L), CLASS_NAME);
							}
							this.nqatr = this.messageQ.createAsyncTransactionalReader(this.nqrc);
							this.isSubscribed = true;
						}//synchronized
					}
					doneOk = true;
				} catch (nIllegalArgumentException cas) { // fall back to a multiplexed session
					multplexCount++;
					try {
						doMultiplexedQueueConsumer();
						doneOk = true;
					} catch (Exception e) {
						JMSException je = null;
						je = new JMSException(
								"Unexpected exception from multiplexed session"
								+ ((this.messageQ != null) ? (" on queue " + this.messageQ.getName())
										: "")
										+ ((this.chan != null) ? (" on channel " + this.chan[0].getName())
												: "") + " Exception " + e.toString());
						je.initCause(e);
						throw je;
					}
				} catch (Exception e) {
					JMSException je = null;
					je = new JMSException(e.toString());
					je.initCause(e);
					throw je;
				}
			}
		}
	}
	/**
	 * Rebinds messageQ to the same queue name on a fallback session and creates the async reader
	 * there, checking closed under onMessageLock; any failure closes the fallback session before
	 * rethrowing.
	 */
	private void doMultiplexedQueueConsumer() throws Exception {
		//Do the multiplexed thing
		nSession ns = createMultiplexedSession(this.mySession.myCon);
		try {
			nChannelAttributes consumerStoreAttributes = new nChannelAttributes();
			consumerStoreAttributes.setName(this.myDest.toString().replace('.', '/'));
			this.messageQ = this.mySession.getQueue(consumerStoreAttributes, ns);
			//Again protect against the consumer being closed meanwhile.
			synchronized(this.onMessageLock) {
				if(this.closed) {
					throw new IllegalStateException("Consumer already closed");
				}
				this.nqatr = this.messageQ.createAsyncTransactionalReader(this.nqrc);
			}//synchronized
		} catch (Exception e) {
			closeMultiplexSession(ns);
			throw e;
		}
	}
	/**
	 * Only rebinds messageQ to a fallback session; no reader is made here, and receiveQueueEvents
	 * creates one on the next pop when nqstr is null or closed.
	 */
	protected void doMultiplexedQueueReceiver() throws Exception {
		//Do the multiplexed thing
		nSession ns = createMultiplexedSession(this.mySession.myCon);
		try {
			nChannelAttributes consumerStoreAttributes = new nChannelAttributes();
			consumerStoreAttributes.setName(this.myDest.toString().replace('.', '/'));

			this.messageQ = this.mySession.getQueue(consumerStoreAttributes, ns);

		} catch (Exception e) {
			closeMultiplexSession(ns);
			throw e;
		}
	}
	/**
	 * Clears the wrapper first, then detaches whatever delivery path the consumer had and leaves a
	 * synchronous one ready. Topic listener subscriptions are removed from each channel. A queue
	 * reader is fully destroyed unless it still has consumed events that this step did not commit.
	 * When no queue is bound and the consumer is open, a new channel iterator is created. Failures
	 * are logged, never thrown.
	 */
	protected void resetMessageListener() throws JMSException {
		this.listenerWrapper = null;
		try {
			if (this.chan != null) {
				if(this.hasListener) {
					for (nChannel currentChannel : this.chan) {
						if (currentChannel.isSubscribed()) {
							if(currentChannel.getTraceLogger().isInfoEnabled()) {
								currentChannel.getTraceLogger().info("JMS> Resetting channel asynchronous subscriber.", CLASS_NAME);
							}

							currentChannel.removeSubscriber(this, true);
						}
					}
					this.isSubscribed = false;
				}
			}

			if(this.messageQ != null) {
				if(!this.synchronous){
					if (this.nqatr != null) {
						synchronized(this.nqatr) {
							if(this.nqatr.hasConsumedEvents()) {
								boolean destroyLocal = true;
								// Only non-transacted auto or dups-ok sessions commit consumed
								// events here; transacted and client-ack sessions keep the reader
								// alive, destroying it only locally.
								if(!this.mySession.isTransacted && (this.mySession.getAcknowledgeMode() == Session.AUTO_ACKNOWLEDGE
										|| this.mySession.getAcknowledgeMode() == Session.DUPS_OK_ACKNOWLEDGE)) {
									if(this.consumedCount!=0)
									{
										this.nqatr.commit();
										this.consumedCount=0;
										if(this.lastEvent!=null)
										{
											this.lastCommitEid = this.lastEvent.getEventID();
											this.lastAck = this.lastCommitEid;
										}
										this.consumedCount = 0;
									}
									destroyLocal = false;
								}

								if(destroyLocal) {
									if(this.messageQ != null && this.messageQ.getTraceLogger().isInfoEnabled()) {
										this.messageQ.getTraceLogger().info("JMS> Resetting queue local asynchronous subscriber.", CLASS_NAME);
									}

									nQueue.destroyReaderLocally(this.nqatr);
								} else {
									if(this.messageQ != null && this.messageQ.getTraceLogger().isInfoEnabled()){
										this.messageQ.getTraceLogger().info("JMS> Resetting queue asynchronous subscriber.", CLASS_NAME);
									}

									nQueue.destroyReader(this.nqatr);
									this.nqatr = null;
								}
							} else {
								nQueue.destroyReader(this.nqatr);
								this.nqatr = null;
							}
						}
					}
				} else{
					if(this.nqstr != null) {
						synchronized(this.nqstr){
							if(this.nqstr.hasConsumedEvents()) {
								nQueue.destroyReaderLocally(this.nqstr);
							} else {
								nQueue.destroyReader(this.nqstr);
								this.nqstr = null;
							}
						}
					}
				}
			} else {
				/*
				 * We are not currently listening to anything
				 */
				if(!this.closed){
					// The new iterator is transactional only for a transacted session that is not
					// in client-ack mode.
					boolean isTx = (this.mySession.isTransacted && this.mySession.getAcknowledgeMode()!=Session.CLIENT_ACKNOWLEDGE);

					if(this.nci != null){
						this.nci.close();
					}

					// Resumes just after the last committed event; example: lastCommitEid 41
					// starts the iterator at 42.
					this.nci = this.chan[0].createIterator(this.myMessageSelector, this.lastCommitEid + 1, isTx);
				}
			}
			this.isSubscribed = false;

		} catch (Exception e)
		{
			Constants.logger.error (e);
		}
	}
	private boolean isJMSMsg(nEventProperties eventProps) {
		if (eventProps.containsKey("JMSMsgType")) {
			return true;
		}
		return false;
	}
	/**
	 * Takes the message type from the event header or, without a header, from the JMSMsgType
	 * property; it stays -1 when neither gives one. Known types become the matching message class,
	 * and other types go to handleUnknownMessage. Null data or a failed conversion throws. The
	 * message is then made read-only and linked to this consumer, its event and the session.
	 * Redelivery, properties, expiration and delivery mode are applied last.
	 */
	protected MessageImpl convertEvent(nConsumeEvent event) throws JMSException {
		MessageImpl m = null;
		byte[] data = event.getEventData();
		int msgType = -1;
		// The message type comes from the event header when present, otherwise
		// from the JMSMsgType property.

		final nHeader clientHdr = event.getHeader();
		final nEventProperties eventProps = event.getProperties();
		if (clientHdr != null) {
			msgType = clientHdr.getMessageType();
		} else if (eventProps != null) {
			if (isJMSMsg(eventProps)) {
				msgType = eventProps.getByte("JMSMsgType");
			}
		}
		//Convert the data to the correct message subtype
		if (data != null) {
			switch (msgType) {
			case MessageImpl.BaseMessageType:
				m = new MessageImpl(eventProps);
				m.hdr = new Header(clientHdr, this);
				break;
			case MessageImpl.MapMessageType:
				m = new MapMessageImpl(eventProps);
				m.hdr = new Header(clientHdr, this);
				break;
			case MessageImpl.BytesMessageType:
				m = new BytesMessageImpl(eventProps);
				m.hdr = new Header(clientHdr, this);
				break;
			case MessageImpl.ObjectMessageType:
				m = new ObjectMessageImpl(eventProps);
				m.hdr = new Header(clientHdr, this);
				break;
			case MessageImpl.StreamMessageType:
				m = new StreamMessageImpl(eventProps);
				m.hdr = new Header(clientHdr, this);
				break;
			case MessageImpl.TextMessageType:
				m = new TextMessageImpl(eventProps);
				m.hdr = new Header(clientHdr, this);
				break;
			// Unknown types, including -1, become a BytesMessage; if that conversion throws, m
			// stays null and the exception below is raised.
			default:
				// skip an end of channel message
				if (event.isEndOfChannel() && eventProps == null && event.getEventData() == null)
					break;
				try {
					m = handleUnknownMessage(event, clientHdr, eventProps);
				} catch (JMSException e) {
						// just skip event and log JMSException
						Constants.logger.error(e);
				}
				break;
			}
		}
		// go drops such an event after logging, while the receive paths pass the JMSException to
		// the caller.
		if (m == null) {
			throw new JMSException("An event which could not be converted to a JMS message has been received.");
		}
		m.readOnly = true;
		m.readOnlyProperties = true;
		m.isConsumed = true;
		m.consumer = this;
		m.evt = event;
		m.setBuffer(data);

		if(m.mySession == null){
			m.mySession = this.mySession;
		}
		checkRedelivered(event, m);
		m.hdr.setProperties(eventProps);
		// A negative event TTL is copied into JMSExpiration unchanged; non-negative TTLs leave the
		// expiration untouched.
		if(event.getTTL()<0)
		{
			m.setJMSExpiration(event.getTTL());
		}

		// Without a header the delivery mode comes from the event's persistence flag; with one,
		// the header's mode is used.
		if (clientHdr == null) {
			if (event.isPersistant()) {
				m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
			} else {
				m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			}
		} else {
			m.setJMSDeliveryMode(clientHdr.getDeliveryMode());
		}
		// Sort out the text message.
		if (m instanceof TextMessageImpl) {
			m.init();
		}
		return m;
	}
	/**
	 * Builds a BytesMessage that copies event properties of Integer, Long, Boolean, Short, Float,
	 * Double, String and Byte type; values of any other type are skipped. The message id is the
	 * event id as a decimal string, so event 1234 gets the id "1234", and the timestamp comes from
	 * the "nrvpub.time" property. Failures setting either are ignored.
	 */
	private MessageImpl handleUnknownMessage(nConsumeEvent event, nHeader clientHdr, nEventProperties eventProps) throws JMSException {
		BytesMessageImpl bm = new BytesMessageImpl(eventProps);
		bm.setMtype(MessageImpl.BytesMessageType);
		bm.hdr = new Header(clientHdr, this);
		if (eventProps != null) {
			nEventPropertiesIterator iter = eventProps.getEntrySet();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object anObject = entry.getValue();
				String key = entry.getKey().toString();
				if (anObject instanceof Integer) {
					bm.setIntProperty(key,((Integer) anObject).intValue());
				} else if (anObject instanceof Long) {
					bm.setLongProperty(key,((Long) anObject).longValue());
				} else if (anObject instanceof Boolean) {
					bm.setBooleanProperty(key,((Boolean) anObject).booleanValue());
				} else if (anObject instanceof Short) {
					bm.setShortProperty(key,((Short) anObject).shortValue());
				} else if (anObject instanceof Float) {
					bm.setFloatProperty(key,((Float) anObject).floatValue());
				} else if (anObject instanceof Double) {
					bm.setDoubleProperty(key,((Double) anObject).doubleValue());
				} else if (anObject instanceof String) {
					bm.setStringProperty(key,(String) anObject);
				} else if (anObject instanceof Byte) {
					bm.setByteProperty(key,((Byte) anObject).byteValue());
				}
			}
		}
		try{
			bm.setJMSMessageID(event.getEventID()+"");
			if(event.getProperties() != null){
				bm.setJMSTimestamp(event.getProperties().getLong("nrvpub.time"));
			}
		}catch(Exception e){
			// ignore
		}
		return bm;
	}

	/**
	 * Runs only for transacted, client-ack and auto-ack sessions, never for dups-ok. The first
	 * sighting of an id records it with count 1. A topic consumer seeing the same id again flags
	 * the message as redelivered, sets its redelivery count to the stored count and then
	 * increments that count. Example: id 7 seen a second time gets redelivery count 1 and its
	 * stored count becomes 2. Queue consumers only record ids and never flag a message. Failures
	 * are logged at debug.
	 */
	private void checkRedelivered(nConsumeEvent evt, MessageImpl m) {
		/*
		 * Record every consumed event id in a map bounded by redeliveredSize. When an
		 * event id that is already in the map is consumed again by a topic consumer,
		 * the message is flagged as redelivered and its delivery count is increased.
		 */
		try{
			if(this.mySession != null &&
			  (this.mySession.isTransacted ||
			   this.mySession.myackmode == Session.CLIENT_ACKNOWLEDGE ||
			   this.mySession.myackmode == Session.AUTO_ACKNOWLEDGE)){
				myEIDObj eidCheck = null;
				if(!this.isQueueBased)
				{
					eidCheck = this.myEIDmap.get(evt.getEventID());
					if(eidCheck==null)
					{
						eidCheck = new myEIDObj(evt.getEventID());
						this.myEIDmap.put(evt.getEventID(), eidCheck);
						// When the map exceeds redeliveredSize, the excess keys are taken in the
						// map's key-iteration order and removed afterwards so the iterator is not
						// used while the map changes. Example: a limit of 1000 with 1001 entries
						// removes one key.
						if(this.myEIDmap.size()>this.mySession.myCon.redeliveredSize)
						{
							int excess = this.myEIDmap.size()-this.mySession.myCon.redeliveredSize;
							ArrayList<Long> toRemove = new ArrayList<Long>();
							Long2ObjectOpenAddressingHashMap.KeyIterator iter = this.myEIDmap.keySet().iterator();
							for(int i = 0; i < excess;i++)
							{
								toRemove.add(iter.next());
							}
							for(Long l: toRemove)
							{
								this.myEIDmap.remove(l);
							}
						}
					}
					else{
						int dlvCount = eidCheck.getDeliveryCount();
						eidCheck.setDeliveryCount(dlvCount + 1);
						m.setJMSRedelivered(true);
						// Set the custom client header.
						m.setRedeliveryCount(dlvCount);
					}
				}
				else
				{
					eidCheck = this.myEIDmap.get(evt.getEventID());
					if(eidCheck==null)
					{
						eidCheck = new myEIDObj(evt.getEventID());
						this.myEIDmap.put(evt.getEventID(), eidCheck);
						if(this.myEIDmap.size()>this.mySession.myCon.redeliveredSize)
						{
							int excess = this.myEIDmap.size()-this.mySession.myCon.redeliveredSize;
							ArrayList<Long> toRemove = new ArrayList<Long>();
							Long2ObjectOpenAddressingHashMap.KeyIterator iter = this.myEIDmap.keySet().iterator();
							for(int i = 0; i < excess;i++)
							{
								toRemove.add(iter.next());
							}
							for(Long l: toRemove)
							{
								this.myEIDmap.remove(l);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Constants.logger.debug(e);
		}
	}
	/**
	 * Acks lastEvent directly instead of committing through nqatr, because durable topic consumers
	 * have no queue reader; any failure is swallowed and the counters stay as they were.
	 */
	private final class DurableAutoAckTask extends AutoAckTask {
		@Override
		public synchronized void doAutoAck() {
			if (Constants.trace) {
				Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".doAutoAck()");
			}

			nAbstractChannel consumerStore = null;
			try {
				if (consumedCount > 0) {
					lastEvent.ack();
					MessageConsumerImpl.this.lastCommitEid = lastEvent.getEventID();
					consumedCount = 0;
					lastAckTime = fTimer.getTicks();

					consumerStore = findConsumerStore(lastEvent.getChannelName());

					if(consumerStore!= null && consumerStore.getTraceLogger().isTraceEnabled()) {
						consumerStore.getTraceLogger().trace("JMS> Consumer durable auto ack task acked event. "
								+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent)
								+ ", sessionId=" + Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
					}
				}// ENd count check
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Drives batched acknowledgement for listener consumers. receivedEvent, called from go, and
	 * the scheduled execute both ack in three cases: when consumedCount reaches the connection's
	 * autoAckCount, on the first ack (lastAckTime -1), or when minWaitBeforeAck has passed since
	 * the last ack. reSchedule stops the task once the session is closed or nothing is pending.
	 * Example with autoAckCount 50: the first event acks at once; later events within the wait are
	 * held and the task is scheduled; the next event after the wait, or the scheduled run, acks
	 * them all.
	 */
	public class AutoAckTask extends fScheduledTask {
		protected long lastAckTime = -1L;
		private long minWaitBeforeAck = MAX_TIME_BEFORE_ACK;
		private boolean isAdded = false;
		@Override
		public long reSchedule() {
			if (Constants.trace) {
				Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".reSchedule()");
			}

			if(MessageConsumerImpl.this.mySession == null || MessageConsumerImpl.this.mySession.isClosed) {
				return -1;
			}

			if (MessageConsumerImpl.this.consumedCount == 0) { // means that there were no events published to this subscriber
				if (Constants.trace) {
					Constants.logger.info("Reschedule set to false as no events consumed " + lastEvent.getEventID());
				}
				isAdded = false;
				return -1; // no need to run another time. onMessage will reschedule this thread if an event ever occurs again.
			} // End count check.
			else {
				isAdded = false;
				if (Constants.trace) {
					Constants.logger.info("Reschedule set to true last eid " + lastEvent.getEventID());
				}
				return minWaitBeforeAck;
			}
		}

		/**
		 * Skips the commit when nqatr is closed, so events received on a closed reader are never
		 * committed. Otherwise it commits up to lastEvent's id, records lastCommitEid and the ack
		 * time and resets consumedCount. A failure is logged when the consumer store is known, and
		 * the count is left unchanged so a later run retries.
		 */
		public synchronized void doAutoAck() {
			if (Constants.trace) {
				Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".doAutoAck()");
			}
			nAbstractChannel consumerStore = findConsumerStore(lastEvent.getChannelName());
			try {
				// if the nqatr is closed any events received should not be committed
				if (nqatr.isClosed()) {
					return;
				}

				if (consumedCount > 0) {
					nqatr.commit(lastEvent.getEventID());
					MessageConsumerImpl.this.lastCommitEid = lastEvent.getEventID();
					consumedCount = 0;
					lastAckTime = fTimer.getTicks();

					if(consumerStore!=null && consumerStore.getTraceLogger().isTraceEnabled()) {
						consumerStore.getTraceLogger().trace("JMS> Consumer auto ack task acked event. "
								+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent) + ", sessionId="
								+ Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
					}
				}// End count check
			} catch (Throwable t) {
				if(consumerStore!= null && consumerStore.getTraceLogger().isInfoEnabled()) {
					consumerStore.getTraceLogger().info("JMS> Consumer auto ack task failed. "
							+ ClientEventTraceLoggerContext.addConsumeEventTraceInfo(lastEvent)
							+ ", reason=" + t.getMessage() + ", sessionId="+Long.toHexString(consumerStore.getSession().getSessionConnectionId()), CLASS_NAME);
				}
			}
		}

		/**
		 * Scheduled task hook.
		 */
		@Override
		public synchronized void execute() {
			if (Constants.trace) {
				Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".execute()");
			}
			if(MessageConsumerImpl.this.mySession == null) {
				return;
			} else {
				// Scheduled path; unlike executeNow it never schedules itself again, since the
				// scheduler uses reSchedule for that.
				if (MessageConsumerImpl.this.consumedCount >= MessageConsumerImpl.this.mySession.myCon.autoAckCount) {
					if (Constants.trace) {
						Constants.logger.info("Task Execute consumer ack on eid " + lastEvent.getEventID());
					}
					doAutoAck();
				} // End autoAck count >
				else if (MessageConsumerImpl.this.consumedCount > 0) {
					if (lastAckTime == -1) {
						if (Constants.trace) {
							Constants.logger.info("Task Execute (lastack == -1) consumer ack on eid " + lastEvent.getEventID());
						}
						doAutoAck();
					} // End first ack.
					else { // Check the time since last ack.
						if ((fTimer.getTicks() - lastAckTime) >= minWaitBeforeAck) {
							if (Constants.trace) {
								Constants.logger.info("Task Execute (time elapsed) consumer ack on eid " + lastEvent.getEventID());
							}
							doAutoAck();
						} // End ack time elapsed.
						else {
							if (Constants.trace) {
								Constants.logger.info("Task Execute not acking consumer on eid " + lastEvent.getEventID());
							}
						}
					}// End else ack time not elapsed.
				} // End else has events to ack.
			}// End else mySession != null
		}

		// Acks now if the count or time threshold is reached, otherwise makes sure the scheduled task is added.
		public synchronized void executeNow() throws Exception {
			if (Constants.trace) {
				Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".executeNow()");
			}
			// Same thresholds as execute; in the time branch it also adds the task to the
			// scheduler once, with the MAX_TIME_BEFORE_ACK delay, so events still held below the
			// thresholds are acked later even if no further event arrives.
			if (MessageConsumerImpl.this.consumedCount >= MessageConsumerImpl.this.mySession.myCon.autoAckCount) {
				if (Constants.trace) {
					Constants.logger.info("Task ExecuteNow consumer ack on eid " + lastEvent.getEventID());
				}
				doAutoAck();
			} // End autoAck count >
			else if (MessageConsumerImpl.this.consumedCount > 0) {
				if (lastAckTime == -1) {
					if (Constants.trace) {
						Constants.logger.info("Task ExecuteNow (lastack == -1) consumer ack on eid " + lastEvent.getEventID());
					}
					doAutoAck();
				} // End first ack.
				else { // Check the time since last ack.
					if ((fTimer.getTicks() - lastAckTime) >= minWaitBeforeAck) {
						if (Constants.trace) {
							Constants.logger.info("Task ExecuteNow (time elapsed) consumer ack on eid " + lastEvent.getEventID());
						}
						doAutoAck();
					} // End ack time elapsed.
					if (!isAdded) {
						if (Constants.trace) {
							Constants.logger.info("Task ExecuteNow re-adding scheduled ack task");
						}
						fThreadScheduler.getInstance().addTask(MessageConsumerImpl.this.autoAck, MAX_TIME_BEFORE_ACK);
						isAdded = true;
					}
				} // End else time elapsed.
			} // End else has events
		}

		// Called by the consumer when it has successfully received an event.
		public synchronized void receivedEvent() throws Exception {
			if (Constants.trace) {
				Constants.logger.info("[TRACE] Calling " + this.getClass().getSimpleName() + ".receivedEvent()");
			}
			executeNow();
		}
	}
	/**
	 * Topic consumers return the first non-null channel whose name matches; queue consumers return
	 * messageQ when its name matches; otherwise null. Callers use the result only for logging.
	 */
	private nAbstractChannel findConsumerStore(String name) {
		if(this.isTopicBased){
				for (nChannel channel : chan) {
					if (channel != null && channel.getName().equals(name)) {
						return channel;
					}
				}
		}else{
			if(this.messageQ != null && this.messageQ.getName().equals(name)){
				return this.messageQ;
			}
		}
		return null;
	}
}
