/*
 * Implements a JMS connection on top of a single nSession client session, serving as a generic,
 * topic and queue connection at once. The constructor fixes the credentials and durable type.
 * init() then applies tuning values, creates and connects the nSession and derives the client ID
 * and message-ID prefix; until it runs, myNsession is null. Sessions made by the create methods go
 * into a shared copy-on-write list, which start, stop and close walk to resubscribe, unsubscribe
 * or tear down their consumers. The reconnect-handler and async-exception callbacks turn session
 * events into JMSExceptions for the registered ExceptionListener. setClientID works only until the
 * first session, start, stop, listener or some consumer-creation call clears canSetClientID.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nConstants;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nDurableAttributes.nDurableType;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateException;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.NamingException;

public class ConnectionImpl implements Connection, TopicConnection, QueueConnection, nReconnectHandler,  nAsyncExceptionListener{
	/**
	 * Listener that handleException, disconnected, reconnected and tryAgain report to; while it is
	 * null, those callbacks send nothing anywhere.
	 */
	private ExceptionListener mel = null;
	/**
	 * Client sessions to flush and close in close(); guarded by synchronizing on the list itself,
	 * and init adds myNsession here once it is connected.
	 */
	private final ArrayList<nSession> nsessions = new ArrayList<nSession>();
	/**
	 * Receiver count per queue name; a name is removed when its count drops to zero, so a missing
	 * entry means no receivers.
	 */
	private final Map<String,Integer> queueReceiverCache = new LinkedHashMap<String,Integer>();
	protected static final char dot = '.';
	protected static final char slash = '/';
	/**
	 * Set at the start of close() so any later close() returns at once; volatile so waits in
	 * stopSessions on other threads see it.
	 */
	protected volatile boolean isClosed = false;
	/**
	 * Becomes true only after every session and client session has been released in close().
	 */
	protected volatile boolean isClosing = false;
	/**
	 * Cleared by session creation, start, stop, setExceptionListener and most consumer creation;
	 * once false, setClientID throws IllegalStateException.
	 */
	protected boolean canSetClientID = true;
	protected nSession myNsession = null;
	protected String myClientID = null;
	/**
	 * Set by a successful setClientID so the ID can be set only once.
	 */
	protected boolean clientIDManuallySet = false;
	DestinationImpl myDestination = null;
	protected final String userName;
	protected final String userPassword;
	protected boolean isStarted = false;
	/**
	 * Copy-on-write, so start, stop and close can iterate while sessions are added or removed
	 * without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<SessionImpl> sessions = new CopyOnWriteArrayList<SessionImpl>(); 
	/**
	 * The create-session methods hold the read lock, so several can run at once; close holds the
	 * write lock, so no session is added while teardown runs.
	 */
	protected final ReadWriteLock sessionsLock = new ReentrantReadWriteLock();	
	/**
	 * Byte forms of the user, session ID and client ID, filled by init, reconnected and
	 * setClientID; subject stays null if the lookup fails.
	 */
	protected byte[] subject = null;
	protected byte[] sessionId = null;
	protected byte[] clientId = null;
	protected String myRealmName = null;
	/**
	 * Prefix of every allocated message ID, in the form "<sessionId>:<connectionId>:", rebuilt
	 * after each reconnect.
	 */
	private String uniquePrefix = null;
	/**
	 * Counter shared by getSentCount and allocateMessageID, so both methods consume numbers from
	 * the same sequence.
	 */
	private final Sequence messagesSent = new Sequence(0);
	protected XAResourceManagerImpl myResourceMgr = null;
	/**
	 * When true, disconnects and retries are only logged, and the listener is told only once
	 * maxReconAttempts is reached.
	 */
	protected boolean onlySendConxExceptionOnReconFail = Constants.getConxExceptionOnFailure();
	/**
	 * A value of zero or less removes the limit, so in limited mode the listener is then never
	 * told of disconnects or given up retries.
	 */
	protected int maxReconAttempts = Constants.getMaxReconAttempts();
	protected boolean retryCommit = Constants.getRetryCommit();
	protected boolean enableSingleQueueAck = Constants.getEnabledSingleQueueAck();
	protected boolean enableSingleSharedDurableAck = Constants.getEnabledSingleSharedDurableAck();
	protected int syncBatchSize = Constants.getSyncBatchSize();
	protected int syncTime = Constants.getSyncTime();
	protected int storeCapacity = Constants.getGlobalStoreCapacity();
	protected int autoAckCount = Constants.getAutoAckCount();
	/**
	 * Capped against the subscription high-water mark in init, and then applied to every queue
	 * reader in startSessions.
	 */
	protected int windowSize = Constants.getConfiguredWindowSize();
	protected boolean isInfiniteWindow = Constants.isInfiniteWindow();
	protected int redeliveredSize = Constants.getMaxRedeliveredSize();
	protected int unAckedSize = Constants.getMaxUnacknowledgedSize();
	protected int threadPoolSize = Constants.getMessageThreadPoolSize();
	protected int initialConnectionRetry = Constants.getInitialConnectionRetryCount();
	protected long connectionTimeout = Constants.getConnectionTimeout();
	protected int keepAlivesMissed = Constants.getPermittedKeepAlivesMissed();
	protected boolean autoReconnectAfterACL = Constants.attemptReconnectAfterAccessChange();
	protected boolean immediateReconnect = Constants.attemptReconnectImmediately();
	protected long reconnectInterval = Constants.getReconnectInterval();
	protected boolean syncWrites = Constants.getSyncWritesToDisc();
	protected boolean syncTopicAcks = Constants.getSyncTopicAcks();
	protected boolean syncQueueAcks = Constants.getSyncQueueAcks();
	protected boolean syncNamedTopicAcks = Constants.getSyncNamedTopicAcks();
	protected int adapterBuffer = Constants.getAdapterBuffer();
	protected int writeHandler = Constants.getWriteHandler();
	protected boolean autoCreateResource = Constants.getEnabledAutoCreateResource();
	protected boolean randomiseRNames = Constants.getRandomizeRNames();
	protected boolean useJMSEngine = Constants.useJMSEngine();
	protected boolean multiplex = Constants.enableMultiplexing();
	protected boolean enableAutoMaintenance = Constants.enableAutoMaintenance();	
    protected boolean followTheMaster = Constants.isFollowTheMaster();
    protected int syncPrefetchSize = Constants.getConfiguredSyncPrefetchSize();
    /**
     * Counts retries since the last reconnect in limited mode; reset by reconnected.
     */
    protected int reconnectionCount = 0;
    protected int disconnectionCount = 0;
	protected String keyStorePath =  null;
	protected String keyStorePass = null;
	protected String keyStoreCert = null;
	protected String trustStorePath = null;
	protected String trustStorePass = null;
	protected String cipherSuite[] = null;
	protected String protocol = null;
	/**
	 * Defaults to Named; the constructor may switch it to Serial or Shared through
	 * loadDurableType.
	 */
	protected nDurableType durableType = nDurableType.Named;

	/**
	 * Builds a connection with no destination, so there is no naming context to take a missing
	 * user name from.
	 */
	protected ConnectionImpl(String _username, String _password)
	{
		this(null,_username,_password);
	}

	/**
	 * Note the argument order differs from the private constructor it delegates to.
	 */
	protected ConnectionImpl(String _username, String _password, DestinationImpl _destination)
	{
		this(_destination,_username,_password);
	}

	/**
	 * Normalises the credentials and picks the durable type; nothing is connected until init runs.
	 */
	private ConnectionImpl(DestinationImpl _destination, String _username, String _password)
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing "+this.getClass().getSimpleName());
		myDestination = _destination;
		// Empty strings count as absent, so init uses the anonymous session-factory overload when
		// no real user name remains.
		if (_username!=null && _username.length() == 0) _username=null;
		if (_password!=null && _password.length() == 0) _password=null;
		Context ctx = _destination != null ? _destination.ctx : null;
		// Only the user name falls back to the context's SECURITY_PRINCIPAL; the password is never
		// read from it.
		if (_username == null && ctx != null)
		{
			try { // if no username is provided, take from context if it is set
				_username = (String) ctx.getEnvironment().get(Context.SECURITY_PRINCIPAL);
			}
			catch (NamingException e) {
				// A failed lookup is only logged and the user name stays null, so the connection
				// is made without credentials.
				Constants.logger.info("[TRACE] Failed to look up naming Context - "+e);
			}			
		}
		userName = _username;
		userPassword = _password;
		// Serial is applied before Shared, so if both are enabled in Constants the type ends up as
		// Shared.
		loadDurableType();
	}

	/**
	 * Connects the underlying session and sets up the identity fields; any failure closes what was
	 * opened and is rethrown as a JMSException naming the realm addresses.
	 */
	protected void init()
	throws JMSException
	{
		try 
		{
			// Commas in the realm-name list are turned into semicolons when randomising is
			// enabled.
			if (randomiseRNames) myDestination.myRNAME = myDestination.myRNAME.replaceAll(",", ";"); 
			// Keeps the window below the high-water mark; for example, a mark of 1000 and a window
			// of 1200 give a window of 990 and an auto-ack count of 495.
			if (windowSize >= nConstants.getSubHighWater()) { windowSize = nConstants.getSubHighWater() - 10; autoAckCount = windowSize / 2; }
			// The auto-ack count must be smaller than the window; a window of 100 with a count of
			// 150 gives a count of 50.
			if (windowSize <= autoAckCount) { autoAckCount = windowSize / 2; }
			// These static settings are written through nConstants before the session is created,
			// and only when they differ from the current values.
			if (adapterBuffer != nConstants.getSocketReceiveBufferSize()) {nConstants.setSocketReceiveBufferSize(adapterBuffer);}
			if (adapterBuffer != nConstants.getSocketSendBufferSize()) {nConstants.setSocketSendBufferSize(adapterBuffer);}
			if (writeHandler != nConstants.getWriteHandlerType()) {nConstants.setWriteHandlerType(writeHandler);}
			nConstants.setInitialConnectionTimeout((int) connectionTimeout);
			Constants.setPermittedKeepAlivesMissed(keepAlivesMissed);
			// The credentialed overload is used whenever a user name exists, even if the password
			// is null.
			if (userName != null) { myNsession = nSessionFactory.create(createSessionAttributes(),this,userName,userPassword); }
			else { myNsession = nSessionFactory.create(createSessionAttributes(),this); }
			
			// The listener is registered before init so errors raised while connecting reach
			// handleException.
			myNsession.addAsyncExceptionListener(this);
			// If the factory returns an already connected session, threading, init and the
			// subject, session ID and realm lookups are all skipped, leaving those fields as they
			// were.
			if (!myNsession.isConnected()) 
			{ 
				myNsession.enableThreading(threadPoolSize);				
				try
				{
					myNsession.init();
				}
				catch (Exception e) 
				{ 
					Constants.logger.debug("Connection initialization failed: " + e.getMessage());
					// The half-initialised session is closed before the failure reaches the outer
					// catch.
					nSessionFactory.close(myNsession);
					throw e;
				}
				try 
				{
					subject = myNsession.getSubjectObject().getUser().getBytes();					
				}
				catch (Throwable t) {};
				try
				{
					sessionId = myNsession.getId().getBytes();
					myRealmName = myNsession.getServerRealmName();
				}
				catch (Exception e)
				{
					nSessionFactory.close(myNsession);
					throw e;
				}
			}
			// Added before the prefix lookup so that close() can find it; if the lookup fails, the
			// session is taken out again and closed.
			synchronized (nsessions) 
			{
				nsessions.add(myNsession);
			}
			try
			{
				uniquePrefix = getUniquePrefix(myNsession);
			}
			catch (Exception e)
			{
				synchronized (nsessions)
				{
					nsessions.remove(myNsession);
				}
				nSessionFactory.close(myNsession);
				throw e;
			}
			// A client ID set with setClientID before init is kept; otherwise the server's ID is
			// used, and it stays null if the session is not connected.
			if (myClientID == null)
			{ 
				try 
				{ 
					myClientID = myNsession.getClientID(); 
					clientId = myClientID.getBytes();					
				} 
				catch (nSessionNotConnectedException nsnce) { } 
			}
		} 
		catch (Exception e) 
		{ 
			// Every failure, checked or not, leaves as a JMSException that carries the realm
			// addresses and the original cause.
			JMSException jmse = new JMSException(e.toString() + " : " + myDestination.getRNAMEs()); 
			jmse.initCause(e);
			throw jmse;
		}
		return;
	}
	
	/**
	 * Builds the connection attributes from the realm addresses and retry count, then adds TLS
	 * settings, master following, reconnect timing and a default name.
	 */
	nSessionAttributes createSessionAttributes() throws nIllegalArgumentException {
		nSessionAttributes sessAttributes = new nSessionAttributes(myDestination.getRNAMEs(), initialConnectionRetry);
		
		// If any one of the seven TLS fields is set, all four TLS setters are called, passing null
		// for the fields that were not set.
		if (keyStorePath != null || keyStorePass != null || keyStoreCert != null || trustStorePath != null || trustStorePass != null || cipherSuite != null || protocol != null) {
			sessAttributes.setKeystore(keyStorePath, keyStorePass, keyStoreCert);
			sessAttributes.setTruststore(trustStorePath, trustStorePass);
			sessAttributes.setEnabledCiphers(cipherSuite);
			sessAttributes.setSSLProtocol(protocol);
		}

		sessAttributes.setFollowTheMaster(followTheMaster);
		sessAttributes.setReconnectImmediately(immediateReconnect);
		sessAttributes.setReconnectInterval(reconnectInterval);
		sessAttributes.setName("UM JMS Connection or Session"); // Default name
		
		return sessAttributes;
	}

	/**
	 * With a session ID of S1 and a connection ID of 7, this gives "S1:7:"; the lookup throws if
	 * the session is not connected.
	 */
	private String getUniquePrefix(nSession _session)
	throws nSessionNotConnectedException
	{
		return _session.getId()+":"+_session.getSessionConnectionId()+":";
	}
		
	/**
	 * Reads the per-name count kept by addReceiver and removeReceiver; an unknown queue gives
	 * false.
	 */
	public boolean hasReceiver(nQueue q) 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".hasReceiver()");
		Integer ref = queueReceiverCache.get(q.getName());
		return ref != null && ref > 0;
	}

	/**
	 * Only the queue name is counted, so two receivers on one queue give a count of 2.
	 */
	public void addReceiver(MessageConsumer m,nQueue _q) {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".addReceiver()");
		Integer ref = queueReceiverCache.get(_q.getName());
		if (ref == null) ref = 0;
		ref++;
		queueReceiverCache.put(_q.getName(),ref);
	}

	/**
	 * A name with no entry is ignored, and a count of 1 removes the entry altogether.
	 */
	public void removeReceiver(nQueue _q) {
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".removeReceiver()");
		Integer ref = queueReceiverCache.get(_q.getName());
		if (ref != null) 
		{
			ref--;
			if (ref == 0) queueReceiverCache.remove(_q.getName());
			else queueReceiverCache.put(_q.getName(), ref);
		}
	}
	
	/**
	 * Close all associated resources and the Connection
	 */
	public synchronized void close()
	throws JMSException
	{
		// Waits for consumers to finish, closes each session, stops delivery, flushes and closes
		// the client sessions, then frees the client ID; errors are collected and thrown after
		// cleanup.
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".close()");
		// isClosing stays set even if teardown throws below, so every later call returns without
		// doing anything.
		if (isClosing) return;
		isClosing = true;
		if (isClosed) return;
		// Only the last failure is kept, since each one overwrites the one before.
		Exception ee = null;
		// The write lock waits for create-session calls already in progress and blocks new ones
		// until teardown ends.
		sessionsLock.writeLock().lock();
		try 
		{
			for (SessionImpl s : sessions) 
			{
				try 
				{
					if (s.isClosed) continue;
					for (MessageConsumerImpl mc : s.getConsumers()) 
					{
						// Waits at most 60 one-second intervals, about a minute, for a running
						// onMessage to finish.
						int cnt = 0;
						synchronized(mc.onMessageLock)
						{
							while (mc.onMsg && cnt < 60) {mc.onMessageLock.wait(1000); ++cnt;}
						}												
						synchronized(mc.inAckLock)
						{
							// Unlike the onMessage wait, this wait has no timeout and lasts until
							// the acknowledgement lock is notified.
							if (mc.inAck) mc.inAckLock.wait();
						}
					}
					// In client-acknowledge mode, unacknowledged events are dropped before the
					// session closes.
					if (s.myackmode == Session.CLIENT_ACKNOWLEDGE && s.unAckedEvents != null) { s.unAckedEvents.clear();}
					s.close();					
				}
				catch (Exception e) { ee = e; }
			}
			// stop runs here while isClosed is still false, so its closed check does not throw.
			if (isStarted) 
			{
				try {stop();}
				catch (Exception e) { ee = e; }
			}
			synchronized (nsessions)
			{
				for (nSession ns : nsessions)
				{					
					try 
					{						
						// A failed flush is logged and the client session is still closed.
						if (ns.isConnected()) ns.getServerTime(); //flush the connection
					}
					catch (Exception e) 
					{
						Constants.logger.error("Unexpected exception generated when flushing connection on close");
						Constants.logger.error(e);
					} 
					// Errors from closing a client session are dropped so the others still get
					// closed.
					try {nSessionFactory.close(ns);}
					catch 	(nIllegalArgumentException nia) {};
				}
			}
			nsessions.clear();
			sessions.clear();
			// This is reached only when no unexpected exception escaped the block above.
			isClosed = true;
		}
		catch (Exception e) { ee = e; }
		finally
		{
			sessionsLock.writeLock().unlock();
			// Runs even after a failure, so the client ID can be registered again by another
			// connection.
			ConnectionFactoryImpl.clientIDs.remove(myClientID);
		}
		// The JMSException wraps the last recorded failure as its cause.
		if (ee != null) { JMSException jmse = new JMSException("Error while closing connection "+ee.toString()); jmse.initCause(ee); throw jmse; }
	}

	/**
	 * Create a session for the connection
	 */
	public Session createSession(boolean transacted, int acknowledgeMode)
	throws JMSException
	{
		// Creates a plain session registered with this connection; it needs init to have run and
		// the client session to be connected.
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createSession()");
		sessionsLock.readLock().lock();
		try 
		{
			if (isClosed) throw new IllegalStateException("Connection closed");
			if (!myNsession.isConnected()) throw new IllegalStateException("Not connected - cannot create a new session");
			SessionImpl s = new SessionImpl();
			// The session is transacted if the flag is set or if the mode is SESSION_TRANSACTED;
			// (false, SESSION_TRANSACTED) gives a transacted session.
			s.isTransacted = (transacted)?transacted:(acknowledgeMode==Session.SESSION_TRANSACTED);
			s.myCon = this;
			// A transacted session always gets SESSION_TRANSACTED, so (true, AUTO_ACKNOWLEDGE)
			// stores SESSION_TRANSACTED.
			s.myackmode = (transacted)?Session.SESSION_TRANSACTED:acknowledgeMode;
			canSetClientID = false;
			sessions.add(s);
			return s;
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
		finally
		{
			sessionsLock.readLock().unlock();
		}
	}

	/**
	 * Returns the clientID assigned to the connection
	 */
	public String getClientID() throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".getClientID()");
		if (isClosed) throw new IllegalStateException("Connection closed");
		// Null if the server gave no ID and none was set.
		return myClientID;
	}

	/**
	 * Get MetaData associated with connection
	 */
	public ConnectionMetaData getMetaData() throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".getMetaData()");
		if (isClosed) throw new IllegalStateException("Connection closed");
		// Builds a new metadata object on each call.
		return new ConnectionMetaDataImpl();
	}

	/**
	 * Set the Client ID for the connection
	 */
	public void setClientID(String _clientID) 
	throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setClientID()");
		if (isClosed) throw new IllegalStateException("Connection closed");
		// Allowed only once, and only before any call that clears canSetClientID.
		if (!canSetClientID || clientIDManuallySet) throw new IllegalStateException("Connection: clientID cannot be set");
		// The factory's registry holds IDs in use across connections, so a duplicate is rejected;
		// close() removes this connection's ID again.
		if (ConnectionFactoryImpl.clientIDs.contains(_clientID)) throw new InvalidClientIDException("Connection: clientID already exists");
		if (_clientID == null || _clientID.length() == 0) throw new InvalidClientIDException("Connection: Invalid client ID.");
		myClientID = _clientID;
		clientId = myClientID.getBytes();
		canSetClientID = false;
		clientIDManuallySet = true;
		ConnectionFactoryImpl.clientIDs.add(_clientID);
	}

	/**
	 * Set the ExceptionListener for the connection
	 */
	public void setExceptionListener(ExceptionListener _mel) 
	throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setExceptionListener()");
		if (isClosed) throw new IllegalStateException("Connection closed");
		try
		{
			// Setting a listener, even a null one, also locks the client ID.
			canSetClientID = false;
			mel=_mel;
		}
		catch (Exception e) { JMSException jmse = new JMSException("setExceptionListener Exception "+e.toString());jmse.initCause(e); throw jmse; }
	}

	/**
	 * Get the associated ExceptionListener for the connection
	 */
	public ExceptionListener getExceptionListener()
	throws JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".getExceptionListener()");
		if (isClosed) throw new IllegalStateException("Connection closed");
		// With no listener set this returns null.
		return mel;
	}

	/**
	 * Create a ConnectionConsumer on this connection
	 */
	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) 
	throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createConnectionConsumer()");
		if (isClosed) throw new IllegalStateException("Connection closed");
		// Delegates to the consumer implementation with the destination, selector and pool; the
		// client ID lock is not touched here.
		return new ConnectionConsumerImpl(this,destination,messageSelector,sessionPool);
	}

	/**
	 * Create a ConnectionConsumer on this connection
	 */
	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) 
	throws JMSException
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createConnectionConsumer()");
		try
		{
			// Failures are rewrapped without their cause, and the client ID is locked only after
			// the consumer was built.
			ConnectionConsumerImpl retval = new ConnectionConsumerImpl(this,topic,messageSelector,sessionPool);
			canSetClientID = false;
			return retval;
		}
		catch (Exception e) { throw new JMSException("Error creating ConnectionConsumer "+e.toString()); }
	}

	/**
	 * Create a durable ConnectionConsumer on this connection
	 */
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) 
	throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createDurableConnectionConsumer()");
		try
		{
			// Same as the topic variant, plus the subscription name for the durable subscription.
			ConnectionConsumerImpl retval = new ConnectionConsumerImpl(this,topic,messageSelector,sessionPool,subscriptionName);
			canSetClientID = false;
			return retval;
		}
		catch (Exception e) { throw new JMSException("Error creating ConnectionConsumer "+e.toString()); }
	}

	/**
	 * Create a TopicSession for this connection
	 */
	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
	throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createTopicSession()");
		// Same steps as createSession, but builds a TopicSessionImpl.
		sessionsLock.readLock().lock();
		try 
		{
			if (isClosed) throw new IllegalStateException("Connection closed");
			if (!myNsession.isConnected()) throw new IllegalStateException("Not connected - cannot create a new session");
			TopicSessionImpl ts = new TopicSessionImpl();
			ts.isTransacted = (transacted)?transacted:(acknowledgeMode==Session.SESSION_TRANSACTED);
			ts.myCon = this;
			ts.myackmode = (transacted)?Session.SESSION_TRANSACTED:acknowledgeMode;
			canSetClientID = false;
			sessions.add(ts);
			return ts;
		}
		catch (JMSException e) 
		{ 
			throw e; 
		}
		catch (Exception e) 
		{ 
			// Unexpected errors are wrapped in this package's own JMSException class, with no
			// cause attached.
			throw new com.zalvavio.nirvana.nJMS.JMSException(e.toString());
		}
		finally
		{
			sessionsLock.readLock().unlock();
		}
	}

	/**
	 * Create a QueueSession for this connection
	 */
	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) 
	throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createQueueSession()");
		// Same steps as createSession, but builds a QueueSessionImpl.
		sessionsLock.readLock().lock();
		try 
		{
			if (isClosed) throw new IllegalStateException("Connection closed");
			if (!myNsession.isConnected()) throw new IllegalStateException("Not connected - cannot create a new session");
			QueueSessionImpl qs = new QueueSessionImpl();
			qs.isTransacted = (transacted)?transacted:(acknowledgeMode==Session.SESSION_TRANSACTED);
			qs.myCon = this;
			qs.myackmode = (transacted)?Session.SESSION_TRANSACTED:acknowledgeMode;
			canSetClientID = false;
			sessions.add(qs);;
			return qs;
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
		finally
		{
			sessionsLock.readLock().unlock();
		}
	}

	/**
	 * Create a ConnectionConsumer on this connection
	 */
	public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) 
	throws JMSException 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".createConnectionConsumer()");
		try 
		{
			// Same wrapping and client-ID lock as the topic variant, applied to a queue.
			ConnectionConsumerImpl cc = new ConnectionConsumerImpl(this,queue,messageSelector,sessionPool);
			canSetClientID = false;
			return cc;
		}
		catch (Exception e) { throw new JMSException("Error creating ConnectionConsumer "+e.toString()); }
	}

	/**
	 * Start processing received messages
	 */
	public synchronized void start() 
	throws JMSException 
	{
		// Resumes the client session, then stops and restarts every consumer so each is subscribed
		// again from scratch.
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".start()");
		if (isClosed) throw new IllegalStateException("Connection closed");			
		canSetClientID = false;
		myNsession.resume();
		isStarted = true;
		// stopSessions clears isSubscribed; without it, consumers still marked subscribed would be
		// skipped by startSessions.
		stopSessions();
		startSessions();
	}

	/**
	 * Unsubscribes every consumer of the open sessions while keeping their state, so startSessions
	 * can subscribe them again.
	 */
	protected void stopSessions()
	throws JMSException
	{
		try 
		{
			for (SessionImpl s : sessions) 
			{						
				// Closed sessions and sessions whose client session is disconnected are skipped.
				if (s.isClosed || !s.myCon.myNsession.isConnected()) continue;					
				for (MessageConsumerImpl mci : s.getConsumers()) 
				{
					// Topic subscribers wait, without a timeout, for onMessage to end, acknowledge
					// outstanding events and then leave every subscribed channel; removal errors
					// are only logged.
					if (mci instanceof TopicSubscriber) 
					{
						synchronized(mci.onMessageLock)
						{
							if (mci.onMsg) mci.onMessageLock.wait();
						}
						mci.ackOutstandingEvents();						
						for (int i=0;i<mci.chan.length;++i) 
						{
							if (mci.chan[i].isSubscribed()) 
							{
								try {mci.chan[i].removeSubscriber(mci,true);}
								catch (Exception e) {Constants.logger.error(e);};
							}
						}													
						mci.isSubscribed = false;
						mci.lastEvent = null;
					}
					else 
					{						
						// Other consumers wait at most about 60 seconds, and stop waiting early
						// once the connection starts closing.
						synchronized(mci.onMessageLock)
						{
							int cnt = 0;
							while (mci.onMsg && !s.myCon.isClosing && cnt < 60) {mci.onMessageLock.wait(1000); ++cnt;}
						}
						synchronized(mci) 
						{
							// A transactional reader is rolled back; otherwise an asynchronous
							// reader is destroyed and cleared.
							if (mci.nqstr != null) mci.nqstr.rollback();
							else if (mci.nqatr != null) {nQueue.destroyReader(mci.nqatr);mci.nqatr=null;}
							mci.isSubscribed = false;
						}
						mci.lastEvent = null;
					}
				}
			}
		}
		catch (Exception e) { JMSException jmse = new JMSException(e.toString()); jmse.initCause(e); throw jmse; }
	}

	/**
	 * Subscribes again every channel-based consumer not marked subscribed, and reattaches
	 * listeners to queue readers; the first error that cannot be retried aborts the rest.
	 */
	protected void startSessions()
	throws JMSException
	{
		for (SessionImpl s : sessions) 
		{
			if (s.isClosed) continue;					
			for (MessageConsumerImpl mci : s.getConsumers()) 
			{
				if (mci.chan != null)
				{
					// Consumers already subscribed skip the loop; the rest get at most three
					// attempts, counted 0 to 2.
					boolean oneMore = mci.isSubscribed;
					int numAttempts = 0;
					while (!oneMore && numAttempts <=2)
					{
						try 
						{
							// Subscribing is serialised on the client session object, which other
							// code may also lock.
							synchronized(getNSession())
							{
								// A consumer with no listener wrapper is not subscribed again, and
								// break leaves its isSubscribed flag unchanged.
								if (mci.listenerWrapper == null) break;
								if (mci.isDurable)
								{
									// A durable consumer first closes any open iterator, then
									// subscribes only its first channel under its durable name.
									if (mci.nci != null) {mci.nci.close();}
									mci.chan[0].addSubscriber(mci,mci.durableName,mci.myMessageSelector,false);
								}
								else
								{
									for (int i=0;i<mci.chan.length;++i)
									{
										// Non-durable consumers resume right after their last
										// committed event; for example, 41 restarts from event 42.
										mci.chan[i].addSubscriber(mci,mci.myMessageSelector,mci.lastCommitEid+1);
									}							
									if (mci.nci != null) {mci.nci.close();}
								}
							}
							oneMore = true;
							// The consumer is registered with its session again once it is
							// subscribed.
							s.addConsumer(mci);
						}
						catch (nChannelAlreadySubscribedException cas) 
						{
							numAttempts++;
							try
							{
								// Already subscribed: with multiplexing enabled, the consumer is
								// set up as multiplexed; otherwise the rethrown error is wrapped
								// by the catch below.
								if (com.zalvavio.nirvana.nJMS.Constants.enableMultiplexing()) 
								{
									mci.doMultiplexedTopicConsumer();
									oneMore = true;
								}
								else throw cas;
							}
							catch (Exception e) { throw new JMSException("Unexpected exception from multiplexed session on channel "+
									mci.chan[0].getName()+" Exception "+e.getMessage()
									); }							
						} 
						catch (nUnexpectedResponseException nur) 
						{
							numAttempts++;
							// An unexpected response is retried, and the third failure is thrown.
							if (numAttempts > 2) { JMSException jmse = new JMSException(nur.toString()); jmse.initCause(nur); throw jmse; }
						} 
						catch (Exception e) 
						{
							// Any other error ends the restart, so later consumers and sessions
							// are left unsubscribed.
							JMSException jmse = new JMSException(e.toString());
							jmse.initCause(e);
							throw jmse; 
						}
					}
				}
				else if (mci.messageQ != null && mci.listenerWrapper != null)
				{
					// Queue listeners take the connection's capped window; any selector is set
					// before the listener, and then the reader starts listening.
					mci.nqrc.setWindow(windowSize);
					mci.nqrc.setInfiniteWindow(isInfiniteWindow);
					if (mci.myMessageSelector == null) mci.nqrc.setListener(mci);
					else 
					{
						mci.nqrc.setSelector(mci.myMessageSelector);
						mci.nqrc.setListener(mci);
					}							
					mci.listenToQueue();
				}
			}
		}
	}

	/**
	 * Neither add nor remove takes sessionsLock; the copy-on-write list keeps each call atomic on
	 * its own.
	 */
	protected void addSession(SessionImpl s) 
	{
		sessions.add(s);	
	}
	
	protected void removeSession(SessionImpl s)
	{
		sessions.remove(s);
	}

	protected CopyOnWriteArrayList<SessionImpl> getSessions()
	{
		// Returns the live list, not a copy.
		return sessions;
	}	

	/**
	 * Passes asynchronous client errors to the listener with their error codes; with no listener
	 * they are dropped.
	 */
	public void handleException(nBaseClientException e) 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".handleException()");
		String message = e.getMessage();
		if (mel != null) 
		{
			// Security errors become JMSSecurityException; in limited mode, messages about a
			// cluster not being formed are only logged.
			if (e instanceof nSecurityException) 
			{
				JMSSecurityException jmsseconx = new JMSSecurityException(message,e.getErrorCode());
				if (onlySendConxExceptionOnReconFail) 
				{
					if (jmsseconx.getMessage()!=null && (jmsseconx.getMessage().contains("no cluster has been formed") || jmsseconx.getMessage().contains("Cluster has not been formed")))
					{
						Constants.logger.error(jmsseconx.getMessage());
					}
					else 
					{
						mel.onException(jmsseconx);
					}
				}
				else
				{
					mel.onException(jmsseconx);
				}
			}
			else 
			{
				JMSException jmsexconx = new JMSException(message,e.getErrorCode());	
				mel.onException(jmsexconx);
			}
		}
	}	

	/**
	 * Reports a lost connection, or in limited mode counts it and reports only when the limit is
	 * reached; a lookup failure is itself sent to the listener.
	 */
	public void disconnected(nSession session) 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".disconnected()");
		
		try {
			if (mel != null) 
			{
				if (!onlySendConxExceptionOnReconFail) 
				{
					// The realm name is refreshed only while connected; otherwise the last known
					// name is used.
					if (myNsession.isConnected()) myRealmName = myNsession.getServerRealmName();
					String ste = "Disconnected from : "+myRealmName;
					JMSException jmseconx = new JMSException(ste,nBaseClientException.disconnected);					
					mel.onException(jmseconx);
				}
				else
				{
					if (myNsession.isConnected()) myRealmName = myNsession.getServerRealmName();
					String ste = "Disconnected from : "+myRealmName;
					Constants.logger.error(ste);
					disconnectionCount++;
					// With a limit of 3, the third disconnect notifies the listener and resets the
					// count to 0.
					if (maxReconAttempts > 0 && disconnectionCount >= maxReconAttempts)
					{
						JMSException jmseconx = new JMSException(ste,nBaseClientException.disconnected);					
						mel.onException(jmseconx);
						disconnectionCount = 0;						
					}
				}
			}
		} catch (nBaseClientException npde) {
			if (mel != null) { JMSException jmse = new JMSException(npde.getLocalizedMessage(), npde.getErrorCode());mel.onException(jmse); }
		} catch (Exception e) {
			if (mel != null) { JMSException jmse = new JMSException(e.getLocalizedMessage(), nBaseClientException.unknown);mel.onException(jmse); }
		}
	}


	/**
	 * Rebuilds the session-dependent identity from the new session, so message IDs allocated from
	 * now on use the new prefix while the counter keeps going.
	 */
	public void reconnected(nSession session)
	{	
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".reconnected()");
		
		try 
		{
			try
			{
				subject = session.getSubjectObject().getUser().getBytes();
			}
			catch (Throwable t) {};
			sessionId = session.getId().getBytes();
			uniquePrefix = getUniquePrefix(session);
			// Reset even when there is no listener, so the disconnect limit counts from zero after
			// each reconnect.
			disconnectionCount = 0;
			if (mel != null) 
			{
				if (!onlySendConxExceptionOnReconFail) 
				{
					if (session.isConnected()) myRealmName = session.getServerRealmName();
					String ste = "Reconnected to : "+myRealmName+"@"+new String(sessionId);					
					JMSException jmseconx = new JMSException(ste,nBaseClientException.reconnected);
					mel.onException(jmseconx);
				}
				else
				{
					// Only limited mode with a listener resets the retry count, and there the
					// reconnect is logged instead of reported.
					reconnectionCount = 0;
					if (myNsession.isConnected()) myRealmName = myNsession.getServerRealmName();
					String ste = "Reconnected to : "+myRealmName+"@"+new String(sessionId);
					Constants.logger.error(ste);
				}
			}
		} catch (nBaseClientException npde) {
			if (mel != null) { JMSException jmse = new JMSException(npde.getLocalizedMessage(), npde.getErrorCode());mel.onException(jmse); }
		} catch (Exception e) {
			if (mel != null) { JMSException jmse = new JMSException(e.getLocalizedMessage(), nBaseClientException.unknown);mel.onException(jmse); }
		}
	}

	/**
	 * Tells the client session whether to keep reconnecting: true keeps going and false gives up.
	 */
	public boolean tryAgain(nSession session) 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".tryAgain()");
		
		try {
			// With no listener, retries never stop.
			if (mel == null) return true;
			if (!onlySendConxExceptionOnReconFail) 
			{				
				String ste = "Trying to reconnect to : "+myRealmName;
				JMSException jmseconx = new JMSException(ste,nBaseClientException.tryAgain);
				mel.onException(jmseconx);		
				return true;
			}
			else
			{	
				reconnectionCount++;
				// With a limit of 5, attempts 1 to 4 are logged and return true, and attempt 5
				// notifies the listener and returns false.
				if (maxReconAttempts > 0 && reconnectionCount >= maxReconAttempts)
				{
					if (myNsession.isConnected()) myRealmName = myNsession.getServerRealmName();
					String ste = "Disconnected from : "+myRealmName+" reached maximum attempts at reconnection ("+reconnectionCount+")";
					JMSException jmseconx = new JMSException(ste,nBaseClientException.disconnected);
					mel.onException(jmseconx);
					return false;
				}
				else
				{					
					String ste = "Trying to reconnect to : "+myRealmName + " attempt " + reconnectionCount;
					Constants.logger.error(ste);
					return true;
				}
			}
		} catch (nBaseClientException npde) {
			if (mel != null) { JMSException jmse = new JMSException(npde.getLocalizedMessage(), npde.getErrorCode());mel.onException(jmse); }
			// Errors while deciding still let retries continue.
			return true;
		} catch (Exception e) {
			if (mel != null) { JMSException jmse = new JMSException(e.getLocalizedMessage(), nBaseClientException.unknown);mel.onException(jmse); }
			return true;
		}
	}	

	/**
	 * Stop processing received messages
	 */
	public synchronized void stop() 
	throws JMSException 
	{
		// Stops every consumer, then pauses and resumes the client session and marks the
		// connection stopped.
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".stop()");
		if (isClosed) throw new IllegalStateException("Connection closed");
		// Stopping a connection that is not started only locks the client ID.
		if (!isStarted) { canSetClientID = false; return; }
		// Consumers are unsubscribed before the client session is paused.
		stopSessions();
		myNsession.pause(true);
		myNsession.resume();
		isStarted = false;
		canSetClientID = false;
	}

	protected nSession getNSession()
	{
		return myNsession;
	}	

	protected long getSentCount() 
	{
		// Takes a number from the message-ID sequence, so the IDs allocated afterwards skip that
		// number.
		return messagesSent.incrementAndGet();
	}

	protected String allocateMessageID()
	{
		// With a prefix of "S1:7:" and the counter at 4, this returns "S1:7:5".
		return (uniquePrefix+messagesSent.incrementAndGet());
	}	

	public String getUsername() {
		return userName;
	}
	
	boolean getEnableSharedDurable() 
	{
		// True only while the durable type is Shared.
		return getDurableTypeValue(nDurableType.Shared);
	}
	
	/**
	 * Sets if the connection is a shared durable connection or not
	 * @param enableSharedDurable
	 */
	void setEnableSharedDurable(boolean enableSharedDurable) 
	{
		// True selects Shared; false falls back to Named only if the type is currently Shared, and
		// otherwise leaves it alone.
		setDurableTypeValue(enableSharedDurable, nDurableType.Shared);
	}	
	
	boolean getEnableSerialDurable() 
	{
		return getDurableTypeValue(nDurableType.Serial);
	}
	
	/**
	 * Sets if the connection is a serial durable connection or not
	 * @param enableSerialDurable
	 */
	void setEnableSerialDurable(boolean enableSerialDurable) 
	{
		setDurableTypeValue(enableSerialDurable, nDurableType.Serial);
	}

	public nDurableAttributes.nDurableType getDurableType()
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".getDurableType()");
		
		return durableType;
	}

	public void setDurableType(nDurableAttributes.nDurableType durableType) 
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Calling "+this.getClass().getSimpleName()+".setDurableType()");
		
		// Replaces the type directly, overriding whatever loadDurableType chose.
		this.durableType = durableType;
	}	
	
	private void loadDurableType() 
	{
		// Serial is applied first, so Shared wins when both are enabled.
		setEnableSerialDurable(com.zalvavio.nirvana.nJMS.Constants.getEnableSerialDurable());
		setEnableSharedDurable(com.zalvavio.nirvana.nJMS.Constants.getEnableSharedDurable());
	}

	private void setDurableTypeValue(Boolean toSet, nDurableType _durType) 
	{
		// For example, with the type at Serial, setDurableTypeValue(false, Shared) changes
		// nothing, while setDurableTypeValue(false, Serial) gives Named.
		if (toSet)
		{
			durableType = _durType;
		}
		else if (getDurableTypeValue(_durType))
		{
			durableType = nDurableType.Named;
		}	
	}
	
	private boolean getDurableTypeValue(nDurableType _durType)
	{
		// Enum constants are compared by identity, which is exact for enums.
		return (durableType == _durType) ? true : false;
	}
}
