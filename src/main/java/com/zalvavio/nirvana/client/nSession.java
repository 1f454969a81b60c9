package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fDefaultConnectionFactory;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nDataStreamPublish;
import com.zalvavio.nirvana.base.events.nDelRealm;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.events.nGetRealm;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.base.nRequestCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.zalvavio.foundation.collections.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A client session with one realm. It connects through the foundation drivers to the first
 * reachable URL of its nSessionAttributes, logs in with the handshake event, then sends requests
 * and waits for the reply that carries the same request id. Events that are no reply (published
 * events, connection updates, purges, time-out updates, redirects, ...) are handed, in the order
 * read, to handleAsynchronousEvents on a thread of their own. A read thread (EventProcessingThread)
 * reads the connection and, once the session was initialised, reconnects when the connection is
 * lost.
 */
public class nSession
{
	/** Event factory used to read and write the session's events. */
	protected static fBaseEventFactory sMyFactory = nEventFactory.getDefault();

	private static final AtomicLong sSessionCounter = new AtomicLong();

	/** Event id of nCancelRequests: allowed while the session is paused. */
	private static final int sCancelRequestsId = 36;

	// ---------------------------------------------------------------- state read by the read thread
	protected volatile fConnection myConnection;
	protected nSessionAttributes myAttributes;
	protected String myUsername;
	protected String myPassword;
	/** Extra principals offered at login with the user, or null. */
	protected String[] myPrincipals;
	protected volatile boolean canRun = true;
	protected volatile boolean isInitialised = false;
	protected volatile boolean isPaused = false;
	protected volatile boolean gotSecurityExc = false;
	protected volatile boolean handshakeSent = false;
	protected volatile boolean handshakeRecd = false;
	protected boolean isRunLoopDaemon;
	protected boolean isAdmin = false;

	// ---------------------------------------------------------------- values the server gave at login
	protected volatile long myServerSessionId = 0;
	private volatile long myServerTransactionTTL = 0;
	private volatile long myServerMaxBufferSize = Integer.MAX_VALUE;
	private volatile String myServerRealmName;
	protected volatile String currentMaster;
	/** When set the handshake asks the realm for its cluster master's name. */
	protected boolean getMasterRealm = false;
	protected nDataGroupListener myGroupListener;
	private volatile String myServerRNames;
	private volatile String myClientHostName;
	private volatile String myClientUser;
	private volatile String myDataStreamId;
	private volatile boolean isMemberOfCluster = false;

	// ---------------------------------------------------------------- shared with other client classes
	protected fThreadPool myThreadPool;
	protected boolean cloneDictionary = false;
	protected nDataStreamListener myStreamListener;
	protected final Map<Long, nMulticastStreamTransitionManager> myTransistionManager = new HashMap<Long, nMulticastStreamTransitionManager>();
	protected final Map<Short, nMulticastReceiver> myMulticastRecievers = new HashMap<Short, nMulticastReceiver>();
	protected final Map<Long, String> myGroupMapping = new HashMap<Long, String>();
	protected final Map<Long, nDataGroup> myKnownDataGroups = new HashMap<Long, nDataGroup>();

	protected final Map<Long, nClientChannelList> channelList = new HashMap<Long, nClientChannelList>();
	private final Map<Integer, nRequest> myOutstandingRequests = new HashMap<Integer, nRequest>();
	private final List<nReconnectHandler> myReconnectHandlers = new ArrayList<nReconnectHandler>();
	private final List<nAsyncExceptionListener> myAsyncExceptionListeners = new ArrayList<nAsyncExceptionListener>();
	private final List<nConnectionQueueListener> myQueueListeners = new ArrayList<nConnectionQueueListener>();
	private final List<nDataGroupListener> myDataGroupListeners = new ArrayList<nDataGroupListener>();
	private final AtomicLong myTXCounter = new AtomicLong(0);
	private final String myUniqueClientAllocatedID;
	private final Object myConnectLock = new Object();

	private EventProcessingThread myReadThread;
	/**
	 * One thread that hands the events that are no reply to their listeners: the read thread never
	 * waits on a listener's lock, which a caller waiting for a reply may hold.
	 */
	private fThreadPool myEventPool;
	private boolean isClosed = false;
	private int myReconnectAttempts = 0;

	/**
	 * Builds a session for the given realm URLs and user. Nothing is connected until init.
	 */
	protected nSession(nSessionAttributes attributes, nReconnectHandler handler, String userName, String password) throws nIllegalArgumentException
	{
		if (attributes == null)
		{
			throw new nIllegalArgumentException("Null nSessionAttributes supplied");
		}
		myAttributes = attributes;
		myUsername = (userName == null) ? fEnvironment.getUsername() : userName;
		myPassword = password;
		myUniqueClientAllocatedID = createUniqueId();
		isRunLoopDaemon = attributes.isSessionThreadsAsDaemon()
				|| "true".equalsIgnoreCase(fEnvironment.getProperty("nirvana.setReadThreadDaemon", "false"));
		if (handler != null)
		{
			myReconnectHandlers.add(handler);
		}
	}

	protected nSession(nSessionAttributes attributes) throws nIllegalArgumentException
	{
		this(attributes, null, fEnvironment.getUsername(), null);
	}

	protected nSession(nSessionAttributes attributes, nReconnectHandler handler) throws nIllegalArgumentException
	{
		this(attributes, handler, fEnvironment.getUsername(), null);
	}

	protected nSession(nSessionAttributes attributes, nReconnectHandler handler, String userName) throws nIllegalArgumentException
	{
		this(attributes, handler, userName, null);
	}

	/**
	 * A session sharing the realm of another session (nSessionFactory.createMultiplexed). It makes
	 * its own connection to the same URLs; a null user name keeps the parent's user.
	 */
	protected nSession(nSession parent, String userName, String password) throws nIllegalArgumentException
	{
		this(parent.getAttributes(), null, (userName == null) ? parent.myUsername : userName,
				(userName == null) ? parent.myPassword : password);
	}

	private static String createUniqueId()
	{
		return localHostName() + "-" + Long.toHexString(System.currentTimeMillis()) + "-" + sSessionCounter.incrementAndGet();
	}

	// =====================================================================================
	// Lifecycle
	// =====================================================================================

	/**
	 * Connects to the realm and logs in.
	 */
	public void init() throws nRealmUnreachableException, nSessionNotConnectedException, nSessionAlreadyInitialisedException, nSecurityException
	{
		init(null);
	}

	/**
	 * Connects to the realm and logs in, asking the realm for a data stream when a listener is
	 * given. The data stream is returned (null without a listener).
	 */
	public nDataStream init(nDataStreamListener listener) throws nRealmUnreachableException, nSessionNotConnectedException, nSessionAlreadyInitialisedException, nSecurityException
	{
		synchronized (myConnectLock)
		{
			if (isClosed)
			{
				throw new nSessionNotConnectedException("Session has been closed");
			}
			if (isInitialised)
			{
				throw new nSessionAlreadyInitialisedException("Session already initialised");
			}
			myStreamListener = listener;
			canRun = true;
			// The first attempt plus the attributes' initial retry count.
			long retries = Math.max(0, myAttributes.getInitialConnectionRetryCount());
			for (long attempt = 0; ; attempt++)
			{
				try
				{
					connect();
					break;
				}
				catch (nSecurityException e)
				{
					gotSecurityExc = true;
					throw e;
				}
				catch (nRealmUnreachableException e)
				{
					if (attempt >= retries)
					{
						throw e;
					}
					try
					{
						Thread.sleep(Math.max(nConstants.getReconnectInterval(), 10));
					}
					catch (InterruptedException ie)
					{
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			}
			isInitialised = true;
			if (myReadThread == null)
			{
				isRunLoopDaemon |= myAttributes.isSessionThreadsAsDaemon();
				myEventPool = new fThreadPool("NirvanaEventThread " + myUniqueClientAllocatedID, 1);
				myReadThread = new EventProcessingThread(this);
			}
		}
		if (listener != null && myDataStreamId != null)
		{
			return new nDataStream(myDataStreamId, myClientUser + "@" + myClientHostName);
		}
		return null;
	}

	/**
	 * Opens the connection and performs the handshake. The reply to the handshake is read here,
	 * before the read thread takes over the connection.
	 */
	private void connect() throws nRealmUnreachableException, nSecurityException, nSessionNotConnectedException
	{
		fConnection con = openConnection();
		try
		{
			nServerHandshake hs = new nServerHandshake(myServerSessionId, 0, null, localHostName(), myUsername);
			hs.setEnableDataStream(myStreamListener != null);
			if (myDataStreamId != null)
			{
				hs.setDataStreamId(myDataStreamId);
			}
			hs.setDisconnectIfClusterFails(myAttributes.isDisconnectOnClusterFailure());
			hs.setFollowTheMaster(myAttributes.isFollowTheMaster());
			hs.setRequestPriorityConnection(myAttributes.isRequestPriorityConnection());
			hs.setSendMasterRealm(getMasterRealm);
			hs.setAdmin(isAdmin);
			handshakeSent = true;
			con.write(hs);
			nEvent reply = readReply(con, hs.getRequestId());
			handshakeRecd = true;
			if (reply instanceof nServerHandshake)
			{
				nServerHandshake r = (nServerHandshake) reply;
				myServerSessionId = r.getSessionId();
				myServerTransactionTTL = r.getTransactionTTL();
				myServerMaxBufferSize = r.getMaxBufferSize();
				myServerRealmName = r.getRealmName();
				currentMaster = r.getMasterRealm();
				myServerRNames = r.getServerRNames();
				myClientHostName = r.getClientHostName();
				myClientUser = r.getClientUser();
				isMemberOfCluster = r.isMemberOfCluster();
				if (r.getDataStreamId() != null && r.getDataStreamId().length() > 0)
				{
					myDataStreamId = r.getDataStreamId();
				}
				myConnection = con;
				gotSecurityExc = false;
				// queue listeners follow the session onto every new connection
				synchronized (myQueueListeners)
				{
					for (nConnectionQueueListener l : myQueueListeners)
					{
						con.addConnectionQueueListener(l);
					}
				}
				return;
			}
			nBaseClientException bce = toException(reply);
			if (bce instanceof nSecurityException)
			{
				throw (nSecurityException) bce;
			}
			if (bce != null)
			{
				throw new nRealmUnreachableException(bce.getMessage());
			}
			throw new nRealmUnreachableException("Unexpected handshake reply " + reply);
		}
		catch (nSecurityException | nRealmUnreachableException e)
		{
			con.close();
			throw e;
		}
		catch (Exception e)
		{
			con.close();
			throw new nRealmUnreachableException("Handshake with realm failed: " + e.getMessage());
		}
	}

	/**
	 * Reads events until the reply with the given request id arrives. Anything else that arrives
	 * first (time-out updates, ...) is handled as asynchronous.
	 */
	private nEvent readReply(fConnection con, int requestId) throws Exception
	{
		while (true)
		{
			nEvent evt = (nEvent) con.read();
			if (evt == null)
			{
				throw new nRealmUnreachableException("Connection closed during handshake");
			}
			if (evt instanceof nSynchronous && ((nSynchronous) evt).getRequestId() == requestId)
			{
				return evt;
			}
			if (evt instanceof nServerRedirect)
			{
				throw new nRealmUnreachableException("Redirected to " + ((nServerRedirect) evt).getRNAME());
			}
			handleAsynchronousEvents(evt);
		}
	}

	/**
	 * Connects to the URLs of the attributes through a driver factory that authenticates the
	 * user.
	 */
	protected fConnection openConnection() throws nRealmUnreachableException
	{
		fDriverFactory factory = new fDriverFactory(myUsername, myPassword, myPrincipals);
		if (myAttributes.getKeyStorePath() != null)
		{
			factory.setKeyStore(myAttributes.getKeyStorePath(), myAttributes.getKeyStorePass(), myAttributes.getKeyStoreCert());
		}
		if (myAttributes.getTrustStorePath() != null)
		{
			factory.setTrustStore(myAttributes.getTrustStorePath(), myAttributes.getTrustStorePass());
		}
		if (myAttributes.getSSLProtocol() != null)
		{
			factory.setSSLProtocol(myAttributes.getSSLProtocol());
		}
		if (myAttributes.getEnabledCiphers() != null)
		{
			factory.setEnabledCiphers(myAttributes.getEnabledCiphers());
		}
		try
		{
			for (int i = 0; i < myAttributes.getNumberOfConnections(); i++)
			{
				factory.addConnection(myAttributes.getConnectionDetail(i));
			}
			// The third value reaches fEventInputStream as its largest accepted event: the realm
			// decides the event size limit, so the client accepts any size. The last value is the
			// first byte on the wire, which the realm reads as the event protocol version
			// (cUserRequestManager accepts 2 to 9).
			int maxEventSize = Integer.MAX_VALUE;
			int version = sMyFactory.getVersion();
			if (fConnection.myConnectionFactory != null)
			{
				return fConnection.createConnection(factory, sMyFactory, maxEventSize, true, version);
			}
			return new fDefaultConnectionFactory().establishConnection(factory, sMyFactory, maxEventSize, true, version);
		}
		catch (Exception e)
		{
			throw new nRealmUnreachableException("Unable to connect to " + myAttributes + " : " + e.getMessage());
		}
	}

	private static String localHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}

	/**
	 * Called by the read thread when the connection is gone: tells the reconnect handlers, then
	 * tries to connect again as long as they allow it.
	 */
	protected void doReconnect()
	{
		if (!isInitialised || isClosed || !canRun)
		{
			return;
		}
		if (myReconnectAttempts == 0)
		{
			// The connection is gone: requests still waiting fail now, not at their time-out.
			clearConnection();
			releaseRequests();
			fireDisconnected();
		}
		if (!shouldTryAgain())
		{
			fLogger.println(fLogger.sWarning, "Reconnect handler declined reconnection for " + myUniqueClientAllocatedID);
			canRun = false;
			close();
			return;
		}
		if (myReconnectAttempts > 0 || !nConstants.attemptReconnectImmediately())
		{
			try
			{
				Thread.sleep(Math.max(nConstants.getReconnectInterval(), 10));
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		myReconnectAttempts++;
		synchronized (myConnectLock)
		{
			if (isClosed || !canRun)
			{
				return;
			}
			try
			{
				connect();
			}
			catch (nSecurityException e)
			{
				gotSecurityExc = true;
				return;
			}
			catch (Exception e)
			{
				fLogger.println(fLogger.sWarning, "Reconnect attempt " + myReconnectAttempts + " failed: " + e.getMessage());
				return;
			}
		}
		myReconnectAttempts = 0;
		// Resubscribing waits for replies, which this read thread must be free to read: the
		// subscriptions and the handlers are served on a thread of their own.
		Thread resubscriber = new Thread("NirvanaReconnect " + myUniqueClientAllocatedID)
		{
			public void run()
			{
				reconnectToServer();
				fireReconnected();
			}
		};
		resubscriber.setDaemon(true);
		resubscriber.start();
	}

	/**
	 * Decides whether a lost connection is tried again: every reconnect handler must agree. With no
	 * handler the session keeps trying.
	 */
	boolean shouldTryAgain()
	{
		for (nReconnectHandler h : reconnectHandlers())
		{
			try
			{
				if (!h.tryAgain(this))
				{
					return false;
				}
			}
			catch (Throwable t)
			{
				fLogger.println(fLogger.sFailure, t);
			}
		}
		return true;
	}

	/**
	 * The reconnect handlers registered now, taken under their lock so they are called outside it.
	 */
	private nReconnectHandler[] reconnectHandlers()
	{
		synchronized (myReconnectHandlers)
		{
			return myReconnectHandlers.toArray(new nReconnectHandler[0]);
		}
	}

	/**
	 * Calls every reconnect handler; a handler that fails is logged and the others are still called.
	 */
	private void tellHandlers(java.util.function.Consumer<nReconnectHandler> aCall)
	{
		for (nReconnectHandler h : reconnectHandlers())
		{
			try
			{
				aCall.accept(h);
			}
			catch (Throwable t)
			{
				fLogger.println(fLogger.sFailure, t);
			}
		}
	}

	private void fireDisconnected()
	{
		synchronized (channelList)
		{
			for (nClientChannelList cl : channelList.values())
			{
				try
				{
					cl.disconnected();
				}
				catch (Exception e)
				{
				}
			}
		}
		tellHandlers(h -> h.disconnected(this));
	}

	private void fireReconnected()
	{
		tellHandlers(h -> h.reconnected(this));
	}

	/**
	 * After a reconnect the channel lists subscribe again (nClientChannelList.reconnect resends the
	 * subscriptions).
	 */
	protected void reconnectToServer()
	{
		nClientChannelList[] lists;
		synchronized (channelList)
		{
			lists = channelList.values().toArray(new nClientChannelList[0]);
		}
		for (nClientChannelList cl : lists)
		{
			try
			{
				cl.reconnect();
			}
			catch (Exception e)
			{
				fLogger.println(fLogger.sWarning, "Failed to resubscribe " + cl.getName() + " : " + e);
			}
		}
	}

	/**
	 * Drops the current connection; the read thread will reconnect.
	 */
	protected void clearConnection()
	{
		fBaseConnection con = myConnection;
		myConnection = null;
		if (con != null)
		{
			try
			{
				con.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Wakes every thread waiting for a reply: while paused they get nSessionPausedException,
	 * otherwise nSessionNotConnectedException.
	 */
	protected void releaseRequests()
	{
		synchronized (myOutstandingRequests)
		{
			for (nRequest r : myOutstandingRequests.values())
			{
				r.release(isPaused);
			}
			myOutstandingRequests.clear();
		}
	}

	/**
	 * Wakes the requests the named thread waits for; they fail as released requests do.
	 */
	public void unblockThread(String threadName)
	{
		synchronized (myOutstandingRequests)
		{
			Iterator<nRequest> it = myOutstandingRequests.values().iterator();
			while (it.hasNext())
			{
				nRequest r = it.next();
				if (r.myThreadName.equals(threadName))
				{
					r.release(isPaused);
					it.remove();
				}
			}
		}
	}

	/**
	 * Closes the session (nSessionFactory.close is the usual way).
	 */
	public void close()
	{
		try
		{
			nSessionFactory.close(this);
		}
		catch (nIllegalArgumentException e)
		{
			// not (or no longer) registered: mainClose has run anyway
		}
	}

	/**
	 * Closes the connection, stops the read thread and wakes all waiting requests.
	 */
	protected void mainClose()
	{
		synchronized (myConnectLock)
		{
			if (isClosed)
			{
				return;
			}
			isClosed = true;
		}
		canRun = false;
		fBaseConnection con = myConnection;
		if (con != null && con.isAlive())
		{
			try
			{
				nServerDisconnect disc = new nServerDisconnect();
				con.write(disc);
			}
			catch (Throwable e)
			{
			}
		}
		clearConnection();
		releaseRequests();
		if (myReadThread != null)
		{
			myReadThread.setExit();
		}
		synchronized (channelList)
		{
			channelList.clear();
		}
		if (myThreadPool != null)
		{
			myThreadPool.close();
		}
		if (myEventPool != null)
		{
			myEventPool.close();
		}
		isInitialised = false;
	}

	public boolean isConnected()
	{
		fBaseConnection con = myConnection;
		return !isClosed && con != null && con.isAlive();
	}

	public boolean isPaused()
	{
		return isPaused;
	}

	/**
	 * Pauses the session: requests fail with nSessionPausedException until resume. With
	 * releaseRequests true the requests already waiting are woken at once.
	 */
	public void pause(boolean releaseRequests)
	{
		isPaused = true;
		if (releaseRequests)
		{
			releaseRequests();
		}
	}

	public void resume()
	{
		isPaused = false;
	}

	// =====================================================================================
	// Requests
	// =====================================================================================

	public nEvent writeEvent(nEvent evt) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		return writeEvent(evt, com.zalvavio.nirvana.base.nConstants.getEVENTWAIT());
	}

	/**
	 * Sends an event. A synchronous request waits up to timeout ms (a negative timeout waits
	 * forever) for the reply with its request id and returns it; any other event returns null at
	 * once.
	 */
	public nEvent writeEvent(nEvent evt, long timeout) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		if (isClosed)
		{
			throw new nSessionNotConnectedException("Session has been closed");
		}
		if (isPaused && evt.getId() != sCancelRequestsId)
		{
			throw new nSessionPausedException("Session is paused");
		}
		fBaseConnection con = myConnection;
		if (con == null || !con.isAlive())
		{
			throw new nSessionNotConnectedException("Session is not connected");
		}
		int requestId = requestIdOf(evt);
		boolean waitForReply = requestId != -1 && evt.isSynchronous();
		if (!waitForReply)
		{
			write(con, evt);
			return null;
		}
		nRequest request = new nRequest(evt);
		synchronized (myOutstandingRequests)
		{
			myOutstandingRequests.put(requestId, request);
		}
		if (evt.getCallback() != null)
		{
			// The reply goes to the event's callback; nobody waits here.
			try
			{
				write(con, evt);
			}
			catch (nSessionNotConnectedException e)
			{
				synchronized (myOutstandingRequests)
				{
					myOutstandingRequests.remove(requestId);
				}
				throw e;
			}
			return null;
		}
		try
		{
			write(con, evt);
			request.await(timeout);
		}
		finally
		{
			synchronized (myOutstandingRequests)
			{
				if (myOutstandingRequests.get(requestId) == request)
				{
					myOutstandingRequests.remove(requestId);
				}
			}
		}
		if (request.myReply != null)
		{
			return request.myReply;
		}
		if (isClosed)
		{
			throw new nSessionNotConnectedException("Session has been closed via another thread");
		}
		if (request.wasPaused || (isPaused && evt.getId() != sCancelRequestsId))
		{
			throw new nSessionPausedException("Session is paused");
		}
		if (request.isReleased)
		{
			throw new nSessionNotConnectedException("Session with the Realm has been disconnected");
		}
		throw new nRequestTimedOutException("" + timeout + " last ID = " + requestId + " " + evt.getClass().getName());
	}

	/**
	 * The request id a reply will carry, or -1 for an event that gets no reply.
	 */
	private static int requestIdOf(nEvent evt)
	{
		if (evt instanceof nSynchronous)
		{
			return ((nSynchronous) evt).getRequestId();
		}
		if (evt instanceof nSynchronousCallbackWrapper)
		{
			return ((nSynchronousCallbackWrapper) evt).getRequestId();
		}
		return -1;
	}

	private void write(fBaseConnection con, nEvent evt) throws nSessionNotConnectedException
	{
		try
		{
			if (!con.write(evt))
			{
				throw new nSessionConnectionWriteException("Failed to write event to realm");
			}
		}
		catch (nSessionNotConnectedException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new nSessionConnectionWriteException("Failed to write event to realm : " + e.getMessage());
		}
	}

	/**
	 * Takes one event read from the realm: a reply wakes the request waiting for it, anything else
	 * goes to handleAsynchronousEvents on the event thread, in the order read. The reply to a
	 * connection subscribe goes that way too, so the connections the realm listed before it reach
	 * the channel first.
	 */
	protected void processEvent(final nEvent evt)
	{
		if (evt == null)
		{
			return;
		}
		nRequest request = null;
		if (evt instanceof nSynchronous)
		{
			synchronized (myOutstandingRequests)
			{
				request = myOutstandingRequests.remove(((nSynchronous) evt).getRequestId());
			}
		}
		if (request != null && !(request.myRequest instanceof nConnectionSubscribe))
		{
			answer(request, evt);
			return;
		}
		final nRequest reply = request;
		fTask task = new fTask()
		{
			public void execute()
			{
				if (reply != null)
				{
					answer(reply, evt);
					return;
				}
				try
				{
					handleAsynchronousEvents(evt);
				}
				catch (Exception e)
				{
					fLogger.println(fLogger.sFailure, "Failed to handle asynchronous event " + evt + " : " + e);
				}
			}

			public boolean reQueue()
			{
				return false;
			}
		};
		fThreadPool pool = myEventPool;
		if (pool == null)
		{
			task.execute();
		}
		else
		{
			pool.addTask(task);
		}
	}

	/**
	 * Hands a reply to the callback of its request, or wakes the caller waiting for it.
	 */
	private static void answer(nRequest request, nEvent reply)
	{
		nRequestCallback cb = request.myRequest.getCallback();
		if (cb != null)
		{
			cb.response(request.myRequest, reply);
		}
		else
		{
			request.complete(reply);
		}
	}

	/**
	 * Handles an event that is no reply to a request. Returns true when it was handled.
	 */
	protected boolean handleAsynchronousEvents(nEvent evt)
	{
		if (evt instanceof nPublished)
		{
			nPublished pub = (nPublished) evt;
			nClientChannelList cl = findChannel(pub.getChannelAttributesId());
			if (cl == null)
			{
				// Events of the data streams (id 1), of the default data group (id 0, which the
				// realm maps to no name) and of the data groups the realm mapped for this session
				// go to the stream listener, named as nMulticastPumpImpl names them
				String groupName;
				synchronized (myKnownDataGroups)
				{
					groupName = myGroupMapping.get(pub.getChannelAttributesId());
				}
				nDataStreamListener l = myStreamListener;
				long id = pub.getChannelAttributesId();
				if (l == null || (id != 1 && id != 0 && groupName == null))
				{
					return false;
				}
				nConsumeEvent ce = nPublishedTonConsumeEvent(pub);
				// the header carries the attributes the listener reads (delta, timestamp)
				ce.setHeader(pub.getHeader());
				if (pub.getChannelAttributesId() != 1)
				{
					ce.setDataGroupName(groupName);
				}
				l.onMessage(ce);
				return true;
			}
			cl.push(nPublishedTonConsumeEvent(pub), pub.getSignature());
			return true;
		}
		if (evt instanceof nConnectionUpdate)
		{
			nClientChannelList cl = findChannel(((nConnectionUpdate) evt).getChannelAttributesId());
			if (cl != null)
			{
				cl.push((nConnectionUpdate) evt);
				return true;
			}
			return false;
		}
		if (evt instanceof nPurge)
		{
			nClientChannelList cl = findChannel(((nPurge) evt).getChannelAttributesId());
			if (cl != null)
			{
				cl.push((nPurge) evt);
				return true;
			}
			return false;
		}
		if (evt instanceof nTimeOutUpdate)
		{
			nTimeOutUpdate tu = (nTimeOutUpdate) evt;
			if (tu.getEventWait() > 0)
			{
				com.zalvavio.nirvana.base.nConstants.setEVENTWAIT(tu.getEventWait());
			}
			if (tu.getTxPubWait() > 0)
			{
				com.zalvavio.nirvana.base.nConstants.setTXPUBWAIT(tu.getTxPubWait());
			}
			return true;
		}
		if (evt instanceof nStreamStatusUpdate)
		{
			dataGroupUpdate((nStreamStatusUpdate) evt);
			return true;
		}
		if (evt instanceof nDataStreamPublish)
		{
			nDataStreamListener l = myStreamListener;
			if (l != null)
			{
				nPublished[] events = ((nDataStreamPublish) evt).getEvents();
				if (events != null)
				{
					for (nPublished p : events)
					{
						l.onMessage(nPublishedTonConsumeEvent(p));
					}
				}
			}
			return true;
		}
		if (evt instanceof nServerRedirect || evt instanceof nServerDisconnect)
		{
			// The realm asks the client to go: the read thread reconnects.
			clearConnection();
			releaseRequests();
			return true;
		}
		if (evt instanceof nExceptionEvent || evt instanceof nSecurity)
		{
			if (evt instanceof nSecurity)
			{
				gotSecurityExc = true;
			}
			notifyAsyncException(toException(evt));
			return true;
		}
		if (evt instanceof nMakeChannel)
		{
			return handleNewChannel((nMakeChannel) evt);
		}
		return false;
	}

	/**
	 * Notification that the realm made a channel. The base session ignores it.
	 */
	protected boolean handleNewChannel(nMakeChannel evt)
	{
		return false;
	}

	protected void notifyAsyncException(nBaseClientException ex)
	{
		nAsyncExceptionListener[] listeners;
		synchronized (myAsyncExceptionListeners)
		{
			listeners = myAsyncExceptionListeners.toArray(new nAsyncExceptionListener[0]);
		}
		for (nAsyncExceptionListener l : listeners)
		{
			try
			{
				l.handleException(ex);
			}
			catch (Throwable t)
			{
				fLogger.println(fLogger.sFailure, t);
			}
		}
	}

	/**
	 * Turns a published event from the realm into the event handed to listeners.
	 */
	protected nConsumeEvent nPublishedTonConsumeEvent(nPublished in)
	{
		return nConsumeEventConverter.nPublishedTonConsumeEvent(in);
	}

	// =====================================================================================
	// Channels and queues
	// =====================================================================================

	/**
	 * The subscription list of a channel this session knows, by the channel's unique id.
	 */
	protected nClientChannelList findChannel(long uniqueId)
	{
		synchronized (channelList)
		{
			return channelList.get(uniqueId);
		}
	}

	/**
	 * Registers a subscription list under its channel's unique id.
	 */
	protected void addToChannelList(nClientChannelList list)
	{
		addToChannelList(list.getAttributes().getUniqueId(), list);
	}

	protected void addToChannelList(long id, nClientChannelList list)
	{
		synchronized (channelList)
		{
			channelList.put(id, list);
		}
	}

	public nChannel findChannel(nChannelAttributes attributes) throws nChannelNotFoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nUnknownRemoteRealmException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nIllegalChannelMode
	{
		com.zalvavio.nirvana.base.nChannelAttributes found = find(attributes);
		if (found.getChannelMode() == nChannelAttributes.QUEUE_MODE)
		{
			throw new nIllegalChannelMode("Store is a queue, not a channel : " + attributes.getName());
		}
		return constructChannel(found);
	}

	public nQueue findQueue(nChannelAttributes attributes) throws nChannelNotFoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nUnknownRemoteRealmException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nIllegalChannelMode
	{
		com.zalvavio.nirvana.base.nChannelAttributes found = find(attributes);
		if (found.getChannelMode() != nChannelAttributes.QUEUE_MODE)
		{
			throw new nIllegalChannelMode("Store is a channel, not a queue : " + attributes.getName());
		}
		return constructQueue(found);
	}

	private com.zalvavio.nirvana.base.nChannelAttributes find(nChannelAttributes attributes) throws nChannelNotFoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nUnknownRemoteRealmException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		checkAttributes(attributes);
		nEvent resp = writeEvent(new nUserFind(attributes.myAttributes));
		if (resp instanceof nUserFind)
		{
			return ((nUserFind) resp).getChannelAttributes();
		}
		if (resp instanceof nRedirection)
		{
			throw new nUnknownRemoteRealmException("Store " + attributes.getName() + " lives on realm " + ((nRedirection) resp).getRealm());
		}
		checkError(resp, "findChannel");
		throw new nUnexpectedResponseException("findChannel : " + resp);
	}

	/**
	 * Throws the exception a security or exception reply stands for.
	 */
	private void checkError(nEvent resp, String operation) throws nSecurityException, nChannelNotFoundException, nUnexpectedResponseException, nIllegalArgumentException, nUnknownRemoteRealmException
	{
		nBaseClientException bce = toException(resp);
		if (bce instanceof nChannelNotFoundException)
		{
			throw (nChannelNotFoundException) bce;
		}
		throwCommon(bce);
		if (bce != null)
		{
			throw new nUnexpectedResponseException(operation + " : " + bce.getClass().getName() + " : " + bce.getMessage());
		}
	}

	/**
	 * The exception a reply of the wrong kind stands for: a security reply is thrown, anything
	 * else is returned as an unexpected response for the caller to throw.
	 */
	private nUnexpectedResponseException unexpected(nEvent resp, String operation) throws nSecurityException
	{
		nExceptionEventProcessor.checkSecurityException(resp);
		return new nUnexpectedResponseException(operation + " : " + resp);
	}

	private static void checkAttributes(Object attributes) throws nIllegalArgumentException
	{
		if (attributes == null)
		{
			throw new nIllegalArgumentException("Null channel attributes supplied");
		}
	}

	/**
	 * The reason the store at index i of a batch request has no result.
	 */
	private static nBaseClientException failure(nBaseClientException[] errors, int i, nChannelAttributes attributes)
	{
		nBaseClientException ex = (i < errors.length) ? errors[i] : null;
		return (ex != null) ? ex : new nUnexpectedResponseException("No result for " + attributes.getName());
	}

	/**
	 * Throws the exception of a reply when it is one every store request may give.
	 */
	private static void throwCommon(nBaseClientException bce) throws nSecurityException, nIllegalArgumentException, nUnknownRemoteRealmException
	{
		if (bce instanceof nSecurityException)
		{
			throw (nSecurityException) bce;
		}
		if (bce instanceof nIllegalArgumentException)
		{
			throw (nIllegalArgumentException) bce;
		}
		if (bce instanceof nUnknownRemoteRealmException)
		{
			throw (nUnknownRemoteRealmException) bce;
		}
	}

	private nBaseClientException toException(nEvent resp)
	{
		if (resp instanceof nSecurity)
		{
			return new nSecurityException(((nSecurity) resp).getMessage());
		}
		if (resp instanceof nExceptionEvent)
		{
			return nExceptionFactory.getException(((nExceptionEvent) resp).getExceptionId(), ((nExceptionEvent) resp).getMessage());
		}
		return null;
	}

	/**
	 * Builds the client object of a channel and registers the channel's subscription list.
	 */
	protected nChannel constructChannel(com.zalvavio.nirvana.base.nChannelAttributes attributes) throws nIllegalArgumentException
	{
		nChannelImpl impl = createChannelImpl(attributes, this);
		register(impl, attributes);
		return new nChannel(impl, true);
	}

	protected nQueue constructQueue(com.zalvavio.nirvana.base.nChannelAttributes attributes) throws nIllegalArgumentException
	{
		nChannelImpl impl = createChannelImpl(attributes, this);
		register(impl, attributes);
		return new nQueue(impl);
	}

	/**
	 * The implementation object of a channel or queue, not yet registered with the session.
	 */
	protected static nChannelImpl createChannelImpl(com.zalvavio.nirvana.base.nChannelAttributes attributes, nSession session) throws nIllegalArgumentException
	{
		return new nChannelImpl(attributes, session);
	}

	/**
	 * The implementation of a store this session already knows, by unique id or else by name;
	 * null when unknown.
	 */
	protected nChannelImpl getChannelFromCache(com.zalvavio.nirvana.base.nChannelAttributes attributes)
	{
		synchronized (channelList)
		{
			nClientChannelList cl = channelList.get(attributes.getUniqueId());
			if (cl == null && attributes.getName() != null)
			{
				for (nClientChannelList l : channelList.values())
				{
					if (attributes.getName().equals(l.getName()))
					{
						cl = l;
						break;
					}
				}
			}
			return (cl == null) ? null : (nChannelImpl) cl.getBaseStore();
		}
	}

	/**
	 * Forgets a store: its subscription list is dropped from the session.
	 */
	protected void removeChannelFromCache(nChannelAttributes attributes)
	{
		synchronized (channelList)
		{
			nChannelImpl impl = getChannelFromCache(attributes.myAttributes);
			if (impl != null)
			{
				channelList.values().removeIf(l -> l.getBaseStore() == impl);
			}
			channelList.remove(attributes.getUniqueId());
		}
	}

	private void register(nChannelImpl impl, com.zalvavio.nirvana.base.nChannelAttributes attr)
	{
		synchronized (channelList)
		{
			nClientChannelList cl = channelList.get(attr.getUniqueId());
			if (cl == null)
			{
				cl = new nClientChannelList(impl, myThreadPool);
				cl.setAttributes(attr);
				channelList.put(attr.getUniqueId(), cl);
			}
		}
	}

	public nChannel createChannel(nChannelAttributes attributes) throws nChannelAlreadyExistsException, nIllegalArgumentException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException
	{
		return createChannel(attributes, 0);
	}

	public nChannel createChannel(nChannelAttributes attributes, long initialEID) throws nChannelAlreadyExistsException, nIllegalArgumentException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException
	{
		return constructChannel(make(attributes, initialEID));
	}

	public nQueue createQueue(nChannelAttributes attributes) throws nChannelAlreadyExistsException, nIllegalArgumentException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException
	{
		return createQueue(attributes, 0);
	}

	public nQueue createQueue(nChannelAttributes attributes, long initialEID) throws nChannelAlreadyExistsException, nIllegalArgumentException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException
	{
		if (attributes != null && attributes.getChannelMode() != nChannelAttributes.QUEUE_MODE)
		{
			attributes.setChannelMode(nChannelAttributes.QUEUE_MODE);
		}
		return constructQueue(make(attributes, initialEID));
	}

	private com.zalvavio.nirvana.base.nChannelAttributes make(nChannelAttributes attributes, long initialEID) throws nChannelAlreadyExistsException, nIllegalArgumentException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException
	{
		checkAttributes(attributes);
		nEvent resp = writeEvent(new nMakeChannel(attributes.myAttributes, initialEID));
		if (resp instanceof nMakeChannel)
		{
			com.zalvavio.nirvana.base.nChannelAttributes made = ((nMakeChannel) resp).getChannelAttributes();
			return (made != null) ? made : attributes.myAttributes;
		}
		nBaseClientException bce = toException(resp);
		if (bce instanceof nChannelAlreadyExistsException)
		{
			throw (nChannelAlreadyExistsException) bce;
		}
		throwCommon(bce);
		throw new nUnexpectedResponseException("createChannel : " + ((bce != null) ? bce.getClass().getName() + " : " + bce.getMessage() : String.valueOf(resp)));
	}

	public void deleteChannel(nChannelAttributes attributes) throws nChannelNotFoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nUnknownRemoteRealmException
	{
		checkAttributes(attributes);
		nEvent resp = writeEvent(new nDeleteChannel(attributes.myAttributes));
		if (resp instanceof nDeleteChannel)
		{
			com.zalvavio.nirvana.base.nChannelAttributes deleted = ((nDeleteChannel) resp).getChannelAttributes();
			long id = (deleted != null) ? deleted.getUniqueId() : attributes.getUniqueId();
			synchronized (channelList)
			{
				channelList.remove(id);
			}
			return;
		}
		checkError(resp, "deleteChannel");
		throw new nUnexpectedResponseException("deleteChannel : " + resp);
	}

	public void deleteQueue(nChannelAttributes attributes) throws nChannelNotFoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nUnknownRemoteRealmException
	{
		deleteChannel(attributes);
	}

	/**
	 * All channels and queues of the realm.
	 */
	public nChannelAttributes[] getChannels() throws nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nSecurityException
	{
		return getChannels(null);
	}

	/**
	 * The channels and queues under a folder (all of them for null).
	 */
	public nChannelAttributes[] getChannels(String folder) throws nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nSecurityException
	{
		nEvent resp = writeEvent(folder == null ? new nGetChannelList() : new nGetChannelList(folder));
		if (resp instanceof nGetChannelList)
		{
			Vector<com.zalvavio.nirvana.base.nChannelAttributes> list = ((nGetChannelList) resp).getChannelList();
			if (list == null)
			{
				return new nChannelAttributes[0];
			}
			nChannelAttributes[] rc = new nChannelAttributes[list.size()];
			for (int i = 0; i < rc.length; i++)
			{
				rc[i] = new nChannelAttributes(list.elementAt(i));
			}
			return rc;
		}
		throw unexpected(resp, "getChannels");
	}

	/**
	 * Creates several channels and queues with one request. Each result says whether its store
	 * was made, in the order of the attributes.
	 */
	public nCreateResult[] create(nChannelAttributes[] attributes) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException, nSecurityException
	{
		checkAttributes(attributes);
		nMakeChannel[] requests = new nMakeChannel[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			requests[i] = new nMakeChannel(attributes[i].myAttributes);
		}
		nEvent resp = writeEvent(new nMakeChannels(requests));
		if (!(resp instanceof nMakeChannels))
		{
			throw unexpected(resp, "create");
		}
		com.zalvavio.nirvana.base.nChannelAttributes[] made = ((nMakeChannels) resp).getAttributes();
		nBaseClientException[] errors = ((nMakeChannels) resp).getExceptions();
		nCreateResult[] rc = new nCreateResult[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			if (i < made.length && made[i] != null)
			{
				nChannelAttributes attr = new nChannelAttributes(made[i]);
				if (attr.getChannelMode() == nChannelAttributes.QUEUE_MODE)
				{
					rc[i] = new nCreateResult(attr, constructQueue(made[i]));
				}
				else
				{
					rc[i] = new nCreateResult(attr, constructChannel(made[i]));
				}
			}
			else
			{
				rc[i] = new nCreateResult(attributes[i], failure(errors, i, attributes[i]));
			}
		}
		return rc;
	}

	/**
	 * Finds several channels and queues. Each result holds the store found, or the reason it was
	 * not found, in the order of the attributes.
	 */
	public nFindResult[] find(nChannelAttributes[] attributes) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		checkAttributes(attributes);
		nFindResult[] rc = new nFindResult[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			try
			{
				com.zalvavio.nirvana.base.nChannelAttributes found = find(attributes[i]);
				nChannelAttributes attr = new nChannelAttributes(found);
				rc[i] = (found.getChannelMode() == nChannelAttributes.QUEUE_MODE) ? new nFindResult(attr, constructQueue(found)) : new nFindResult(attr, constructChannel(found));
			}
			catch (nChannelNotFoundException | nSecurityException | nUnexpectedResponseException | nUnknownRemoteRealmException e)
			{
				rc[i] = new nFindResult(attributes[i], e);
			}
		}
		return rc;
	}

	/**
	 * Writes each event to the channel or queue it maps to. With aStopOnError the first failure
	 * is thrown at once; without, every event is tried and the first failure is thrown after.
	 */
	public void write(Map<nConsumeEvent, nAbstractChannel> events, boolean aStopOnError) throws nBaseClientException
	{
		nBaseClientException first = null;
		for (Map.Entry<nConsumeEvent, nAbstractChannel> entry : events.entrySet())
		{
			try
			{
				writeTo(entry.getKey(), entry.getValue());
			}
			catch (nBaseClientException e)
			{
				if (aStopOnError)
				{
					throw e;
				}
				first = (first == null) ? e : first;
			}
		}
		if (first != null)
		{
			throw first;
		}
	}

	/**
	 * Writes every event to every one of the channels and queues.
	 */
	public void write(nConsumeEvent[] events, nAbstractChannel[] stores) throws nBaseClientException
	{
		for (nAbstractChannel store : stores)
		{
			for (nConsumeEvent event : events)
			{
				writeTo(event, store);
			}
		}
	}

	private void writeTo(nConsumeEvent event, nAbstractChannel store) throws nBaseClientException
	{
		if (store instanceof nQueue)
		{
			((nQueue) store).push(event);
		}
		else
		{
			((nChannel) store).publish(event);
		}
	}

	/**
	 * Deletes several channels and queues with one request. Each result says whether its store
	 * was deleted, in the order of the attributes.
	 */
	public nDeleteResult[] delete(nChannelAttributes[] attributes) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException, nSecurityException
	{
		checkAttributes(attributes);
		nDeleteChannel[] requests = new nDeleteChannel[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			requests[i] = new nDeleteChannel(attributes[i].myAttributes);
		}
		nEvent resp = writeEvent(new nDeleteChannels(requests));
		if (!(resp instanceof nDeleteChannels))
		{
			throw unexpected(resp, "delete");
		}
		com.zalvavio.nirvana.base.nChannelAttributes[] deleted = ((nDeleteChannels) resp).getAttributes();
		nBaseClientException[] errors = ((nDeleteChannels) resp).getExceptions();
		nDeleteResult[] rc = new nDeleteResult[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			if (i < deleted.length && deleted[i] != null)
			{
				nChannelAttributes attr = new nChannelAttributes(deleted[i]);
				synchronized (channelList)
				{
					channelList.remove(deleted[i].getUniqueId());
				}
				rc[i] = new nDeleteResult(attr, attr.getChannelMode() != nChannelAttributes.QUEUE_MODE);
			}
			else
			{
				rc[i] = new nDeleteResult(attributes[i], failure(errors, i, attributes[i]));
			}
		}
		return rc;
	}

	// =====================================================================================
	// Realms
	// =====================================================================================

	public void addRealm(nRealm realm) throws nRealmAlreadyBoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nNameSpaceConflictException, nRealmUnreachableException, nRealmNotFoundException
	{
		addRealm(realm, null, false, null, null);
	}

	/**
	 * Adds a realm to the realm of this session. The other session, when given, is connected to
	 * the realm being added.
	 */
	public void addRealm(nRealm realm, nSession other) throws nRealmAlreadyBoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nNameSpaceConflictException, nRealmUnreachableException, nRealmNotFoundException
	{
		addRealm(realm, other, false, null, null);
	}

	public void addRealm(nRealm realm, nSession other, String username, String password) throws nRealmAlreadyBoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nNameSpaceConflictException, nRealmUnreachableException, nRealmNotFoundException
	{
		addRealm(realm, other, false, username, password);
	}

	/**
	 * Adds a realm to the realm of this session. A remote cluster node is recorded under the
	 * name its own session reports (the other session), else under the realm's name. The user
	 * and password are those the caller connected the other session with; the realm is added
	 * over this session's connection.
	 */
	protected void addRealm(nRealm realm, nSession other, boolean isRemoteCluster, String username, String password) throws nRealmAlreadyBoundException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nNameSpaceConflictException, nRealmUnreachableException, nRealmNotFoundException
	{
		if (realm == null)
		{
			throw new nIllegalArgumentException("Null realm supplied");
		}
		if (other == null && realm.getRealm().getPublicKey() == null)
		{
			// A realm given by its URLs alone (the admin GUI's Add A Realm names it "unknown", the
			// realm XML import) is added as it describes itself to a session on those URLs: its
			// name, its connections with their client flags and its certificate, at the mount
			// point given.
			nSession own = nSessionFactory.create(new nSessionAttributes(realm));
			try
			{
				own.init();
				nRealm self = own.getRealm(own.getServerRealmName(), true);
				self.setMountPoint(realm.getMountPoint());
				realm = self;
			}
			catch (nSessionAlreadyInitialisedException e)
			{
				// a new session
			}
			finally
			{
				nSessionFactory.close(own);
			}
		}
		nAddRealm req = new nAddRealm(realm.getRealm());
		if (other != null)
		{
			// the added realm's own certificate, which this realm stores to authenticate it
			nRealm own = other.getRealm(realm.getName());
			if (own != null)
			{
				realm.getRealm().setPublicKey(own.getRealm().getPublicKey());
			}
		}
		if (isRemoteCluster)
		{
			req.setSourceRealm((other != null) ? other.getServerRealmName() : realm.getName());
		}
		nEvent resp = writeEvent(req);
		if (resp instanceof nAddRealm)
		{
			return;
		}
		if (resp instanceof nRedirection)
		{
			throw new nNameSpaceConflictException("Realm " + realm.getName() + " belongs under " + ((nRedirection) resp).getNormalizedName());
		}
		nBaseClientException bce = toException(resp);
		if (bce instanceof nRealmAlreadyBoundException)
		{
			throw (nRealmAlreadyBoundException) bce;
		}
		if (bce instanceof nNameSpaceConflictException)
		{
			throw (nNameSpaceConflictException) bce;
		}
		if (bce instanceof nSecurityException)
		{
			throw (nSecurityException) bce;
		}
		if (bce instanceof nIllegalArgumentException)
		{
			throw (nIllegalArgumentException) bce;
		}
		throw new nUnexpectedResponseException("addRealm : " + resp);
	}

	public void deleteRealm(nRealm realm) throws nRealmNotFoundException, nRealmInUseException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		if (realm == null)
		{
			throw new nIllegalArgumentException("Null realm supplied");
		}
		nEvent resp = writeEvent(new nDelRealm(realm.getName()));
		if (resp instanceof nDelRealm)
		{
			return;
		}
		nBaseClientException bce = toException(resp);
		if (bce instanceof nRealmNotFoundException)
		{
			throw (nRealmNotFoundException) bce;
		}
		if (bce instanceof nRealmInUseException)
		{
			throw (nRealmInUseException) bce;
		}
		if (bce instanceof nSecurityException)
		{
			throw (nSecurityException) bce;
		}
		throw new nUnexpectedResponseException("deleteRealm : " + resp);
	}

	public nRealm[] getRealms() throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException
	{
		return getRealms(false);
	}

	/**
	 * The realms known to this realm; with zoneRealms the realms of its zones too.
	 */
	public nRealm[] getRealms(boolean zoneRealms) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException
	{
		nEvent resp = writeEvent(new nGetRealm(true, zoneRealms));
		if (resp instanceof nGetRealm)
		{
			com.zalvavio.nirvana.base.nRealm[] realms = ((nGetRealm) resp).getRealms();
			if (realms == null)
			{
				return new nRealm[0];
			}
			nRealm[] rc = new nRealm[realms.length];
			for (int i = 0; i < realms.length; i++)
			{
				rc[i] = new nRealm(realms[i]);
			}
			return rc;
		}
		throw unexpected(resp, "getRealms");
	}

	/**
	 * One realm by name, or null when the realm does not know it.
	 */
	public nRealm getRealm(String name) throws nRealmNotFoundException, nSessionPausedException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		return getRealm(name, false);
	}

	/**
	 * One realm by name, asked as an administrator when isAdmin is set; null when the realm does
	 * not know it.
	 */
	public nRealm getRealm(String name, boolean isAdmin) throws nRealmNotFoundException, nSessionPausedException, nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nRequestTimedOutException, nIllegalArgumentException
	{
		if (name == null)
		{
			throw new nIllegalArgumentException("Null realm name supplied");
		}
		nGetRealm req = new nGetRealm(name);
		req.setIsAdmin(isAdmin);
		nEvent resp = writeEvent(req);
		if (resp instanceof nGetRealm)
		{
			com.zalvavio.nirvana.base.nRealm r = ((nGetRealm) resp).getRealm();
			return (r == null) ? null : new nRealm(r);
		}
		if (resp instanceof nExceptionEvent)
		{
			return null;
		}
		throw unexpected(resp, "getRealm");
	}

	// =====================================================================================
	// Data groups
	// =====================================================================================

	public nDataGroup createDataGroup(String name) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		return createDataGroup(name, null, null, false, 0);
	}

	public nDataGroup createDataGroup(String name, nDataGroupListener listener) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		return createDataGroup(name, listener, null, false, 0);
	}

	public nDataGroup createDataGroup(String name, nDataGroupListener listener, nConflationAttributes conflation, boolean multicast, int priority) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		if (name == null)
		{
			throw new nIllegalArgumentException("Null data group name supplied");
		}
		nDataGroupAdmin req = new nDataGroupAdmin(nDataGroupAdmin.sAddGroup, name);
		req.setEnableMulticast(multicast);
		req.setPriority(priority);
		req.setRegisterListener(listener != null);
		nEvent resp = writeEvent(req);
		if (listener != null)
		{
			addDataGroupListener(listener);
		}
		return toDataGroup(resp, conflation, multicast, priority, "createDataGroup");
	}

	private nDataGroup toDataGroup(nEvent resp, nConflationAttributes conflation, boolean multicast, int priority, String operation) throws nSecurityException, nUnexpectedResponseException
	{
		if (resp instanceof nDataGroupAdmin && ((nDataGroupAdmin) resp).getGroup() != null)
		{
			return known(((nDataGroupAdmin) resp).getGroup(), conflation, multicast, priority);
		}
		throw unexpected(resp, operation);
	}

	private nDataGroup known(com.zalvavio.nirvana.base.nDataGroup group, nConflationAttributes conflation, boolean multicast, int priority)
	{
		synchronized (myKnownDataGroups)
		{
			nDataGroup dg = myKnownDataGroups.get(group.getID());
			if (dg == null)
			{
				dg = new nDataGroup(group, this, conflation, multicast, priority);
				myKnownDataGroups.put(group.getID(), dg);
			}
			myGroupMapping.put(group.getID(), group.getName());
			return dg;
		}
	}

	public nDataGroup getDefaultDataGroup() throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException
	{
		return getDefaultDataGroup(null);
	}

	public nDataGroup getDefaultDataGroup(nDataGroupListener listener) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException
	{
		nDataGroupAdmin req = new nDataGroupAdmin(nDataGroupAdmin.sGetDefault, listener != null);
		nEvent resp = writeEvent(req);
		if (listener != null)
		{
			addDataGroupListener(listener);
		}
		return toDataGroup(resp, null, false, 0, "getDefaultDataGroup");
	}

	public nDataGroup[] getDataGroups() throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException
	{
		return getDataGroups(null);
	}

	public nDataGroup[] getDataGroups(nDataGroupListener listener) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException
	{
		nEvent resp = writeEvent(new nDataGroupAdmin(nDataGroupAdmin.sGetAll, listener != null));
		if (listener != null)
		{
			addDataGroupListener(listener);
		}
		if (resp instanceof nDataGroupAdmin)
		{
			Collection<com.zalvavio.nirvana.base.nDataGroup> groups = ((nDataGroupAdmin) resp).getGroups();
			List<nDataGroup> rc = new ArrayList<nDataGroup>();
			if (groups != null)
			{
				for (com.zalvavio.nirvana.base.nDataGroup g : groups)
				{
					rc.add(known(g, null, g.isEnableMulticast(), 0));
				}
			}
			return rc.toArray(new nDataGroup[0]);
		}
		throw unexpected(resp, "getDataGroups");
	}

	public void deleteDataGroup(nDataGroup group) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		if (group == null)
		{
			throw new nIllegalArgumentException("Null data group supplied");
		}
		deleteDataGroup(group.getName());
	}

	public void deleteDataGroup(String name) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		nEvent resp = writeEvent(new nDataGroupAdmin(nDataGroupAdmin.sDelGroup, name));
		if (resp instanceof nDataGroupAdmin)
		{
			forgetDataGroup(name);
			return;
		}
		throw unexpected(resp, "deleteDataGroup");
	}

	public void deleteDataGroup(nDataGroup[] groups) throws nSecurityException, nSessionNotConnectedException, nUnexpectedResponseException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException
	{
		if (groups == null)
		{
			throw new nIllegalArgumentException("Null data groups supplied");
		}
		String[] names = new String[groups.length];
		for (int i = 0; i < groups.length; i++)
		{
			names[i] = groups[i].getName();
		}
		nEvent resp = writeEvent(new nDataGroupAdmin(nDataGroupAdmin.sDelGroups, names));
		if (resp instanceof nDataGroupAdmin)
		{
			for (String n : names)
			{
				forgetDataGroup(n);
			}
			return;
		}
		throw unexpected(resp, "deleteDataGroup");
	}

	private void forgetDataGroup(String name)
	{
		synchronized (myKnownDataGroups)
		{
			Iterator<nDataGroup> it = myKnownDataGroups.values().iterator();
			while (it.hasNext())
			{
				nDataGroup dg = it.next();
				if (dg.getName().equals(name))
				{
					myGroupMapping.remove(dg.getID());
					it.remove();
				}
			}
		}
	}

	/**
	 * The known data groups that hold the given group.
	 */
	protected nDataGroup[] getGroupsContaining(nDataGroup group)
	{
		List<nDataGroup> rc = new ArrayList<nDataGroup>();
		synchronized (myKnownDataGroups)
		{
			for (nDataGroup dg : myKnownDataGroups.values())
			{
				try
				{
					if (dg != group && dg.contains(group))
					{
						rc.add(dg);
					}
				}
				catch (nDataGroupDeletedException e)
				{
					// a deleted group holds nothing
				}
			}
		}
		return rc.toArray(new nDataGroup[0]);
	}

	public int getKnownGroupCount()
	{
		synchronized (myKnownDataGroups)
		{
			return myKnownDataGroups.size();
		}
	}

	private void addDataGroupListener(nDataGroupListener listener)
	{
		synchronized (myDataGroupListeners)
		{
			if (!myDataGroupListeners.contains(listener))
			{
				myDataGroupListeners.add(listener);
			}
		}
	}

	/**
	 * Asks the realm to send changes of a data group to this session (nDataGroup.addListener).
	 */
	protected void sendServerAddDataGroupListener(nDataGroup group, nDataGroupListener listener) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
	{
		nDataGroupAdmin req = new nDataGroupAdmin(nDataGroupAdmin.sAddListener, group.getName());
		req.setRegisterListener(listener != null);
		nEvent resp = writeEvent(req);
		if (!(resp instanceof nDataGroupAdmin))
		{
			throw new IllegalStateException("addListener : " + resp);
		}
	}

	/**
	 * A change of a data group reported by the realm: the known group is updated and the data
	 * group listeners (the session's and the group's own) get the callback of the action. A
	 * stream or group update names its group by id, or, for a group deleted, by name.
	 */
	protected void dataGroupUpdate(nStreamStatusUpdate update)
	{
		// A mapping update names the data groups whose events this session's stream gets
		if (update.getIDs() != null && update.getNames() != null)
		{
			synchronized (myKnownDataGroups)
			{
				for (int i = 0; i < update.getIDs().length && i < update.getNames().length; i++)
				{
					myGroupMapping.put(update.getIDs()[i], update.getNames()[i]);
				}
			}
		}
		int action = update.getAction();
		com.zalvavio.nirvana.base.nDataGroup group = update.getGroup();
		nDataGroup dg;
		if (action == nStreamStatusUpdate.sGroupDeleted)
		{
			dg = knownDataGroup(group == null ? null : group.getName());
			if (dg != null)
			{
				forgetDataGroup(dg.getName());
			}
		}
		else if (group != null)
		{
			synchronized (myKnownDataGroups)
			{
				dg = myKnownDataGroups.get(group.getID());
				if (dg != null)
				{
					dg.initStreams(group, this, dg.getPriority());
				}
			}
			if (dg == null)
			{
				dg = known(group, null, group.isEnableMulticast(), 0);
			}
		}
		else
		{
			synchronized (myKnownDataGroups)
			{
				dg = myKnownDataGroups.get(update.getGroupID());
			}
		}
		if (action == nStreamStatusUpdate.sStreamDeleted && update.getGroupID() == 0)
		{
			// A stream deleted from the default group has left the realm, and so every group: the
			// realm tells the listeners of those groups with this same update
			List<nDataGroup> held;
			synchronized (myKnownDataGroups)
			{
				held = new ArrayList<nDataGroup>(myKnownDataGroups.values());
			}
			for (nDataGroup h : held)
			{
				try
				{
					if (h.getID() != 0 && h.getStream(update.getStreamId()) != null)
					{
						dataGroupUpdate(new nStreamStatusUpdate(action, h.getID(), update.getStreamId(), update.getSubject(), update.wasServerInduced()));
					}
				}
				catch (nDataGroupDeletedException e)
				{
					// a deleted group holds nothing
				}
			}
		}
		if (dg == null)
		{
			return;
		}
		boolean snoop = action == nStreamStatusUpdate.sSnoopStreamAdded || action == nStreamStatusUpdate.sSnoopStreamDeleted;
		nDataStream stream = new nDataStream(update.getStreamId(), update.getSubject());
		nDataGroup child = null;
		if (action == nStreamStatusUpdate.sGroupRemoved || action == nStreamStatusUpdate.sGroupInserted)
		{
			// the stream id names the group removed from or added to dg
			try
			{
				child = dg.getGroup(update.getStreamId());
			}
			catch (Exception e)
			{
				return;
			}
			child = (child != null) ? child : knownDataGroup(update.getStreamId());
			if (child == null)
			{
				return;
			}
		}
		// removeFromList tells the group's own listener, so only the others are told here
		nDataGroupListener own = dg.getListener();
		boolean ownTold = false;
		try
		{
			switch (action)
			{
				case nStreamStatusUpdate.sStreamAdded:
					dg.addToStream(stream);
					break;
				case nStreamStatusUpdate.sSnoopStreamAdded:
					dg.addToSnoopStream(stream);
					break;
				case nStreamStatusUpdate.sStreamDeleted:
					dg.removeFromList(stream, false);
					ownTold = true;
					break;
				case nStreamStatusUpdate.sSnoopStreamDeleted:
					dg.removeFromSnoopList(stream);
					break;
				case nStreamStatusUpdate.sGroupRemoved:
					dg.removeFromList(child);
					ownTold = true;
					break;
				case nStreamStatusUpdate.sGroupInserted:
					dg.addToGroup(child);
					break;
				case nStreamStatusUpdate.sGroupDeleted:
					dg.close();
					break;
				case nStreamStatusUpdate.sGroupAdded:
					break;
				default:
					return;
			}
			int count = (action == nStreamStatusUpdate.sGroupDeleted) ? 0 : dg.size();
			for (nDataGroupListener l : dataGroupListeners(ownTold ? null : own))
			{
				if (ownTold && l == own)
				{
					continue;
				}
				try
				{
					switch (action)
					{
						case nStreamStatusUpdate.sStreamAdded:
						case nStreamStatusUpdate.sSnoopStreamAdded:
							l.addedStream(dg, stream, count);
							break;
						case nStreamStatusUpdate.sStreamDeleted:
						case nStreamStatusUpdate.sSnoopStreamDeleted:
							l.deletedStream(dg, stream, count, snoop);
							break;
						case nStreamStatusUpdate.sGroupRemoved:
							l.removedGroup(dg, child, count);
							break;
						case nStreamStatusUpdate.sGroupInserted:
							l.addedGroup(dg, child, count);
							break;
						case nStreamStatusUpdate.sGroupDeleted:
							l.deletedGroup(dg);
							break;
						default:
							l.createdGroup(dg);
							break;
					}
				}
				catch (Throwable t)
				{
					fLogger.println(fLogger.sFailure, t);
				}
			}
		}
		catch (nDataGroupDeletedException e)
		{
			// a group deleted meanwhile has nothing left to tell
		}
	}

	/**
	 * The session's data group listeners, plus the group's own listener when given, each once.
	 */
	private nDataGroupListener[] dataGroupListeners(nDataGroupListener own)
	{
		List<nDataGroupListener> rc;
		synchronized (myDataGroupListeners)
		{
			rc = new ArrayList<nDataGroupListener>(myDataGroupListeners);
		}
		for (nDataGroupListener l : new nDataGroupListener[] { myGroupListener, own })
		{
			if (l != null && !rc.contains(l))
			{
				rc.add(l);
			}
		}
		return rc.toArray(new nDataGroupListener[0]);
	}

	/**
	 * The data group of that name the session knows, or null.
	 */
	private nDataGroup knownDataGroup(String name)
	{
		synchronized (myKnownDataGroups)
		{
			for (nDataGroup dg : myKnownDataGroups.values())
			{
				if (dg.getName().equals(name))
				{
					return dg;
				}
			}
		}
		return null;
	}

	public void writeDataGroup(nConsumeEvent event, nDataGroup group) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nSecurityException
	{
		writeDataGroup(event, group, false, false);
	}

	/**
	 * Publishes one event to the members of a data group. With reliable the realm acknowledges
	 * the publish; isRegistered marks an event of a registered event.
	 */
	public void writeDataGroup(nConsumeEvent event, nDataGroup group, boolean reliable, boolean isRegistered) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException, nSecurityException
	{
		if (event == null || group == null)
		{
			throw new nIllegalArgumentException("Null event or data group supplied");
		}
		nPublished pub = nConsumeEventConverter.nConsumeEventToPublishRequest(event, null, 0, cloneDictionary);
		nDataStreamPublish req = new nDataStreamPublish(pub, new long[] { group.getID() }, false, isRegistered, reliable);
		req.setSynchronous(reliable);
		nExceptionEventProcessor.checkSecurityException(writeEvent(req));
	}

	// =====================================================================================
	// Threading, listeners, transactions
	// =====================================================================================

	/**
	 * Delivers events to listeners on a pool of threads instead of the read thread. Two threads, so
	 * a listener that waits for events of another channel of this session (a peer-to-peer naming
	 * client connecting to a service this session serves) does not stall them; each channel's
	 * events still run on one thread at a time, in order.
	 */
	public void enableThreading()
	{
		enableThreading(2);
	}

	/**
	 * @param aUsePool true to deliver events on a thread pool, false to keep delivering them on
	 *        the read thread (no pool)
	 */
	public void enableThreading(boolean aUsePool)
	{
		if (aUsePool)
		{
			enableThreading();
		}
	}

	public void enableThreading(int threadCount)
	{
		if (myThreadPool == null)
		{
			myThreadPool = new fThreadPool("nSessionPool:" + myUniqueClientAllocatedID, Math.max(threadCount, 1));
		}
	}

	/**
	 * Turns the realm's description of a durable into the client's durable object for a store.
	 */
	public com.zalvavio.nirvana.base.clientimpl.nDurableHelper getDurableManagerHelper()
	{
		return (aStore, aDurable) -> nDurable.create(aStore instanceof nChannel ? (nChannel) aStore : new nChannel(aStore.myChannel, false), aDurable);
	}

	public void addReconnectHandler(nReconnectHandler handler)
	{
		if (handler != null)
		{
			synchronized (myReconnectHandlers)
			{
				myReconnectHandlers.add(handler);
			}
		}
	}

	public void removeReconnectHandler(nReconnectHandler handler)
	{
		synchronized (myReconnectHandlers)
		{
			myReconnectHandlers.remove(handler);
		}
	}

	public void addAsyncExceptionListener(nAsyncExceptionListener listener)
	{
		if (listener != null)
		{
			synchronized (myAsyncExceptionListeners)
			{
				myAsyncExceptionListeners.add(listener);
			}
		}
	}

	/**
	 * Reports the connection's write queue levels to the listener.
	 */
	public void addConnectionQueueListener(nConnectionQueueListener listener) throws nSessionNotConnectedException
	{
		fBaseConnection con = myConnection;
		if (con == null)
		{
			throw new nSessionNotConnectedException("Session is not connected");
		}
		synchronized (myQueueListeners)
		{
			myQueueListeners.add(listener);
		}
		con.addConnectionQueueListener(listener);
	}

	/**
	 * The id of the next transaction of this session: the realm's id of this connection plus a
	 * counter of the session (the form the multi-connection manager builds too).
	 */
	protected long getNextTXId()
	{
		return myServerSessionId + (myTXCounter.incrementAndGet() & 0xFFFFFFFFL);
	}

	// =====================================================================================
	// Information
	// =====================================================================================

	public nSessionAttributes getAttributes()
	{
		return myAttributes;
	}

	protected String getUniqueClientAllocatedID()
	{
		return myUniqueClientAllocatedID;
	}

	/**
	 * The session's id, the same for the session's whole life.
	 */
	public String getId()
	{
		return myUniqueClientAllocatedID;
	}

	public String getServerRealmName() throws nSessionNotConnectedException
	{
		return myServerRealmName;
	}

	/**
	 * The cluster master the realm reported at login, or null outside a cluster.
	 */
	protected String getServerMasterRealmName()
	{
		return currentMaster;
	}

	public long getServerTransactionTTL()
	{
		return myServerTransactionTTL;
	}

	public long getServerMaxBufferSize()
	{
		return myServerMaxBufferSize;
	}

	/**
	 * The interfaces the realm publishes, as the handshake reported them.
	 */
	public String getServerProvidedURLList()
	{
		return myServerRNames;
	}

	/**
	 * The id the realm gave this connection.
	 */
	public long getSessionConnectionId()
	{
		return myServerSessionId;
	}

	public boolean isMemberOfCluster()
	{
		return isMemberOfCluster;
	}

	public String getUsername()
	{
		return myUsername;
	}

	/**
	 * The user as the realm sees it, user@host.
	 */
	public nSubject getSubjectObject()
	{
		String user = (myClientUser != null) ? myClientUser : myUsername;
		String host = (myClientHostName != null) ? myClientHostName : localHostName();
		return new nSubject(user + "@" + host);
	}

	public nSubject[] getSubject()
	{
		return new nSubject[] { getSubjectObject() };
	}

	/**
	 * The JMS client id of this session: user@host.
	 */
	public String getClientID() throws nSessionNotConnectedException
	{
		if (!isConnected())
		{
			throw new nSessionNotConnectedException("Session is not connected");
		}
		return getSubjectObject().toString();
	}

	/**
	 * The local port of the connection, -1 when not connected.
	 */
	protected int getLocalPort()
	{
		fBaseConnection con = myConnection;
		if (con instanceof fConnection && ((fConnection) con).getDriver() != null)
		{
			return ((fConnection) con).getDriver().getLocalPort();
		}
		return -1;
	}

	public String getRemoteId()
	{
		fBaseConnection con = myConnection;
		return (con == null) ? null : con.getID();
	}

	public long getInputByteCount()
	{
		fBaseConnection con = myConnection;
		return (con == null) ? 0 : con.getInputByteCount();
	}

	public long getOutputByteCount()
	{
		fBaseConnection con = myConnection;
		return (con == null) ? 0 : con.getOutputByteCount();
	}

	public long getQueueSize()
	{
		fBaseConnection con = myConnection;
		return (con == null) ? 0 : con.getQueueSize();
	}

	public long getReceivedEventCount()
	{
		fBaseConnection con = myConnection;
		return (con == null) ? 0 : con.getEventRxCount();
	}

	public long getSentEventCount()
	{
		fBaseConnection con = myConnection;
		return (con == null) ? 0 : con.getEventTxCount();
	}

	/**
	 * The realm's subject of the connection, as the driver authenticated it.
	 */
	protected fSubject getConnectionSubject()
	{
		fBaseConnection con = myConnection;
		return (con == null) ? null : con.getSubject();
	}

	/**
	 * The realm's clock, asked with a heartbeat; this also shows the connection still carries
	 * requests.
	 */
	public long getServerTime() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nEvent resp = writeEvent(new nClientHeartBeat());
		if (resp instanceof nClientHeartBeat)
		{
			return ((nClientHeartBeat) resp).getServerTime();
		}
		throw new nUnexpectedResponseException("getServerTime : " + resp);
	}

	/**
	 * Replaces the URLs of the session's attributes with the interfaces the realm reported, so a
	 * reconnect can use any of them; the attributes' other settings stay.
	 */
	public void updateConnectionListWithServerList() throws nIllegalArgumentException
	{
		String list = myServerRNames;
		if (list == null || list.trim().length() == 0)
		{
			return;
		}
		myAttributes.setConnectionDetails((Vector<fConnectionDetails>) new nSessionAttributes(list.split("[,;\\s]+")).getConnections());
	}

	public String toString()
	{
		return "nSession[" + myUniqueClientAllocatedID + " user=" + myUsername + " realm=" + myServerRealmName + " " + myAttributes + "]";
	}

	/**
	 * One request waiting for its reply.
	 */
	static final class nRequest
	{
		private final String myThreadName = Thread.currentThread().getName();
		private final nEvent myRequest;
		private nEvent myReply;
		private boolean isReleased;
		private boolean wasPaused;

		nRequest(nEvent request)
		{
			myRequest = request;
		}

		synchronized void complete(nEvent reply)
		{
			myReply = reply;
			notifyAll();
		}

		synchronized void release(boolean paused)
		{
			isReleased = true;
			wasPaused = paused;
			notifyAll();
		}

		/**
		 * Waits up to timeout ms (forever when negative) for a reply or a release.
		 */
		synchronized void await(long timeout)
		{
			long end = (timeout < 0) ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
			while (myReply == null && !isReleased)
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					return;
				}
				try
				{
					wait(Math.min(left, 1000));
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
