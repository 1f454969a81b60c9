/*
 * Manages one connection to one realm by wrapping a ConnectionSession built from the session
 * attributes, username and password, and answers the ClientConnectionManager calls from that
 * session. The constructor builds the session and a store manager over it, and initialise then
 * installs the event handlers on the shared dispatcher before calling the session's init. A single
 * inner Managers object serves as the data group, realm, redirect, statistics and event processor
 * manager at once. Its writes go through write, which refuses events while either this connection
 * or the root session is paused. Reconnect handlers are wrapped in proxies that report the root
 * session, and these proxies are kept in a map so they can be removed later.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.SessionAttributes;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAlreadyInitialisedException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One connection to one realm, carried by a session of its own (ConnectionSession). The
 * connection's reconnect notices are passed to the handlers in the name of the root session, the
 * session the client holds.
 */
public class ClientConnectionManagerImpl implements ClientConnectionManager
{
    private final nSession myRootSession;
    private final SessionAttributes mySessionAttributes;
    private final nDurableHelper myDurableHelper;
    /**
     * The same dispatcher is handed to the connection session at construction and to the event
     * handler initialiser in initialise, so both work on one instance.
     */
    private final ClientEventDispatcher myDispatcher = new ClientEventDispatcher();
    private final ConnectionSession mySession;
    private final nStoreManagerImpl myStoreManager;
    /**
     * Maps each handler the caller registered to the proxy that was given to the session.
     * removeReconnectHandler needs this map to find the proxy, because the session only knows the
     * proxy. All access synchronizes on the map itself.
     */
    private final Map<nReconnectHandler, nReconnectHandler> myReconnectProxies = new HashMap<nReconnectHandler, nReconnectHandler>();
    private final ExceptionListenerManager myExceptionListenerManager = new ExceptionListenerManager();
    private final Managers myManagers = new Managers();
    private final nChannelIteratorManager myChannelIteratorManager;

    /**
     * Volatile so that a thread reading isInitialised sees the latest value set by initialise or
     * close.
     */
    private volatile boolean isInitialised = false;

    public ClientConnectionManagerImpl(nSession rootSession, SessionAttributes sessionAttributes, nDataGroupManagerHelper dataGroupManagerHelper,
            nRedirectManagerHelper redirectManagerHelper, nDurableHelper durableHelper, String username, String password)
    {
        myRootSession = rootSession;
        mySessionAttributes = sessionAttributes;
        myDurableHelper = durableHelper;
        // The interface declares no methods, so an empty anonymous instance is enough to hand out.
        myChannelIteratorManager = new nChannelIteratorManager()
        {
        };
        // The constructor declares no checked exceptions, so a bad set of session attributes is
        // rethrown below as an unchecked IllegalArgumentException that keeps the message and
        // cause; createConnectionManager in the builder therefore throws it unchecked.
        try
        {
            mySession = new ConnectionSession(sessionAttributes.toSessionAttributes(), username, password, myDispatcher);
        }
        catch (nIllegalArgumentException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // The data group and redirect helpers go to the connection session rather than being kept
        // on this manager.
        mySession.setHelpers(dataGroupManagerHelper, redirectManagerHelper);
        myStoreManager = new nStoreManagerImpl(mySession);
    }

    /**
     * The cluster master the realm reported at login, or null.
     */
    public String getCurrentMaster()
    {
        return mySession.masterRealmName();
    }

    @Override
    public nExceptionListenerManager getExceptionListenerManager()
    {
        return myExceptionListenerManager;
    }

    @Override
    public nStoreManagerImpl getStoreManager()
    {
        return myStoreManager;
    }

    @Override
    public nDataGroupManager getDataGroupManager()
    {
        return myManagers;
    }

    @Override
    public nRealmManager getRealmManager()
    {
        return myManagers;
    }

    @Override
    public nRedirectManager getRedirectManager()
    {
        return myManagers;
    }

    @Override
    public nConnectionStatisticsManager getConnectionStatisticsManager()
    {
        return myManagers;
    }

    @Override
    public nEventProcessor getEventProcessor()
    {
        return myManagers;
    }

    @Override
    public void close()
    {
        // The flag is cleared first, so isInitialised already reports false while the store
        // manager and the session are shutting down.
        isInitialised = false;
        myStoreManager.close();
        mySession.shutdown();
    }

    /**
     * Installs the event handlers, then connects and logs in.
     */
    @Override
    public nDataStream initialise(nDataStreamListener commsListener, EventHandlerInitialiser eventHandlerInitialiser, boolean autoMultiplexStores,
            boolean allowStoreRegistration) throws nRealmUnreachableException, nSessionNotConnectedException, nSecurityException
    {
        if (eventHandlerInitialiser != null)
        {
            // Handlers are installed before mySession.init runs, so they are in place before the
            // connection exists; with a null initialiser no handlers are installed.
            eventHandlerInitialiser.initialiseEventHandlers(myDispatcher, this);
        }
        myStoreManager.setMultiplexStoreFlag(autoMultiplexStores);
        try
        {
            nDataStream stream = mySession.init(commsListener);
            isInitialised = true;
            return stream;
        }
        catch (nSessionAlreadyInitialisedException e)
        {
            // A session that was already initialised still counts as initialised here, but the
            // caller gets null instead of a data stream and must allow for that.
            isInitialised = true;
            return null;
        }
    }

    @Override
    public boolean isInitialised()
    {
        return isInitialised;
    }

    /**
     * The handler hears of this connection's disconnects and reconnects as the root session's.
     */
    @Override
    public void addReconnectHandler(final nReconnectHandler handler)
    {
        // A null handler is ignored and nothing is registered for it.
        if (handler == null)
        {
            return;
        }
        // Every callback swaps the connection's own session for the root session, so the handler
        // only ever sees the session the client holds; the tryAgain answer is passed back
        // unchanged.
        nReconnectHandler proxy = new nReconnectHandler()
        {
            @Override
            public void disconnected(nSession session)
            {
                handler.disconnected(myRootSession);
            }

            @Override
            public void reconnected(nSession session)
            {
                handler.reconnected(myRootSession);
            }

            @Override
            public boolean tryAgain(nSession session)
            {
                return handler.tryAgain(myRootSession);
            }
        };
        synchronized (myReconnectProxies)
        {
            myReconnectProxies.put(handler, proxy);
        }
        // The proxy is registered with the session outside the map lock.
        mySession.addReconnectHandler(proxy);
    }

    @Override
    public void removeReconnectHandler(nReconnectHandler handler)
    {
        nReconnectHandler proxy;
        synchronized (myReconnectProxies)
        {
            // Removing a handler that is unknown or was already removed finds no proxy, and
            // nothing else happens.
            proxy = myReconnectProxies.remove(handler);
        }
        if (proxy != null)
        {
            mySession.removeReconnectHandler(proxy);
        }
    }

    @Override
    public void releaseRequests()
    {
        mySession.release();
    }

    /**
     * The connection does not keep waiting requests by thread, so every waiting request is
     * released.
     */
    @Override
    public void unblockThread(String lockRequest)
    {
        mySession.release();
    }

    @Override
    public long getServerProvidedSessionID()
    {
        // A disconnected session reports -1 rather than a stale id.
        return mySession.isConnected() ? mySession.getSessionConnectionId() : -1L;
    }

    @Override
    public String getServerProvidedRealmName() throws nSessionNotConnectedException
    {
        if (!mySession.isConnected())
        {
            throw new nSessionNotConnectedException("Session is not connected");
        }
        return mySession.getServerRealmName();
    }

    @Override
    public int getServerProvidedMaxBufferSize()
    {
        long size = mySession.getServerMaxBufferSize();
        // Converts the realm's long value to an int, where Integer.MAX_VALUE means no limit. For
        // example, 0 or -1 gives MAX_VALUE, 5,000,000,000 is clamped to MAX_VALUE, and 1,048,576
        // is returned unchanged.
        return (size <= 0 || size > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) size;
    }

    /**
     * The client checks event sizes once the realm reported a limit.
     */
    @Override
    public boolean isMaxBufferSizeClientCheck()
    {
        // False in every case where the size above came back as Integer.MAX_VALUE, including a
        // realm that reports exactly that value.
        return getServerProvidedMaxBufferSize() != Integer.MAX_VALUE;
    }

    /**
     * The connection is opened through the socket drivers, which take no URL parameters.
     */
    @Override
    public void setHTTPURLParameters(String parameters)
    {
    }

    /**
     * No cookies are kept for a socket connection.
     */
    @Override
    public String getThirdPartyCookies() throws nSessionNotConnectedException
    {
        if (!mySession.isConnected())
        {
            throw new nSessionNotConnectedException("Session is not connected");
        }
        return null;
    }

    /**
     * Every connection of this manager is its own; nothing is shared with another manager.
     */
    @Override
    public void configureMultiplexManager(ClientConnectionManager clientConnectionManager)
    {
    }

    @Override
    public String getRemoteUrl() throws nSessionNotConnectedException
    {
        if (!mySession.isConnected())
        {
            throw new nSessionNotConnectedException("Session is not connected");
        }
        return mySession.getRemoteId();
    }

    @Override
    public boolean isConnected()
    {
        return mySession.isConnected();
    }

    @Override
    public String getLocalHostAndPort() throws nSessionNotConnectedException
    {
        if (!mySession.isConnected())
        {
            throw new nSessionNotConnectedException("Session is not connected");
        }
        // Falls back to "localhost" when the local host name lookup fails, because
        // UnknownHostException is an IOException; the result then looks like "localhost:" followed
        // by the session's local port.
        String host = "localhost";
        try
        {
            host = java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
        }
        return host + ":" + mySession.localPort();
    }

    /**
     * The principals are offered at the next login of this connection.
     */
    @Override
    public void setPrincipals(String[] principals)
    {
        mySession.usePrincipals(principals);
    }

    @Override
    public fSubject getSubjectFromConnection() throws nSessionNotConnectedException
    {
        // A null subject is taken to mean there is no connection.
        fSubject subject = mySession.connectionSubject();
        if (subject == null)
        {
            throw new nSessionNotConnectedException("Session is not connected");
        }
        return subject;
    }

    @Override
    public String getServerProvidedURLList()
    {
        return mySession.getServerProvidedURLList();
    }

    @Override
    public boolean isVirtual() throws nSessionNotConnectedException
    {
        // Always false, since this manager holds one real connection.
        return false;
    }

    @Override
    public void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException
    {
        mySession.updateConnectionListWithServerList();
    }

    @Override
    public List<fConnectionDetails> getSessionAttributesList()
    {
        List<fConnectionDetails> rc = new ArrayList<fConnectionDetails>();
        // Each connection detail string is parsed on its own, so a bad entry only drops itself;
        // the list can come back shorter than the details, or empty.
        for (String detail : mySessionAttributes.getConnectionDetails())
        {
            try
            {
                rc.add(new fConnectionDetails(detail));
            }
            catch (IOException e)
            {
                // a detail the driver layer cannot parse is left out
            }
        }
        return rc;
    }

    /**
     * Server extension events are not delivered over this connection; the callback is not kept.
     */
    @Override
    public void registerExtensionCallback(nServerExtensionCallback cb)
    {
    }

    @Override
    public boolean isMemberOfCluster()
    {
        return mySession.isMemberOfCluster();
    }

    @Override
    public nDurableHelper getDurableManagerHelper()
    {
        return myDurableHelper;
    }

    @Override
    public nChannelIteratorManager getChannelIteratorManager()
    {
        return myChannelIteratorManager;
    }

    /**
     * Paused when the root session is.
     */
    @Override
    public boolean isPaused()
    {
        // Paused if either the root session or this connection's session is paused; a null root
        // session counts as not paused.
        return (myRootSession != null && myRootSession.isPaused()) || mySession.isPaused();
    }

    @Override
    public long getServerProvidedTransactionTTL()
    {
        return mySession.getServerTransactionTTL();
    }

    @Override
    public long allocateTransactionID(nAbstractChannel store)
    {
        // The store is not consulted; every id comes from the connection session's own sequence.
        return mySession.nextTransactionId();
    }

    /**
     * Sends an event on this connection. An event carrying a callback (the wrappers of a
     * multi-connection manager) returns at once and its reply goes to the callback.
     */
    nEvent write(nEvent event, long timeout) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
    {
        // CLIENT_CANCEL_REQUESTS is the only event id let through while paused; any other event
        // throws nSessionPausedException before it reaches the session.
        if (isPaused() && event.getId() != nEventFactory.CLIENT_CANCEL_REQUESTS)
        {
            throw new nSessionPausedException("Session is paused");
        }
        return mySession.writeEvent(event, timeout);
    }

    private final class ExceptionListenerManager implements nExceptionListenerManager
    {
        @Override
        public void processException(nBaseClientException exception)
        {
            // Asynchronous exceptions are passed to the connection session's reporting rather than
            // handled here.
            mySession.reportAsyncException(exception);
        }
    }

    /**
     * The small managers of this connection, all answered from the connection's session.
     */
    private final class Managers implements nDataGroupManager, nRealmManager, nRedirectManager, nConnectionStatisticsManager, nEventProcessor
    {
        @Override
        public void close()
        {
            // Closing the event processor closes the whole connection manager, including its store
            // manager and session.
            ClientConnectionManagerImpl.this.close();
        }

        @Override
        public nEvent writeEvent(nEvent event) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
        {
            // The one-argument form waits the default time taken from nConstants.getEVENTWAIT()
            // and then follows the same pause check as the timed form.
            return write(event, com.zalvavio.nirvana.base.nConstants.getEVENTWAIT());
        }

        @Override
        public nEvent writeEvent(nEvent event, long timeout) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException
        {
            return write(event, timeout);
        }
    }
}
