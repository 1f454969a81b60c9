package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.IOException;
import java.util.List;

/**
 * Operations a session performs on its realm connection. ClientConnectionManagerImpl implements
 * this by fanning calls out to one instance per configured connection and combining the results.
 */
public interface ClientConnectionManager {

    public nExceptionListenerManager getExceptionListenerManager();

    public nStoreManager getStoreManager();

    public nDataGroupManager getDataGroupManager();

    public nRealmManager getRealmManager();

    public nRedirectManager getRedirectManager();

    public nConnectionStatisticsManager getConnectionStatisticsManager();

    public nEventProcessor getEventProcessor();

    /**
     * Initiates shutdown and closure of this session manager.
     */
    void close();

    /**
     * Setup a default data stream for this session. If no data stream is defined then all stream calls will throw an
     * exception.
     * 
     * @param commsListener
     *            A data stream listener for incoming data from other nodes on the realm.
     * @throws nRealmUnreachableException
     *             Thrown if the realm could not be contacted.
     * @throws nSessionNotConnectedException
     *             Thrown if the session not connected.
     * @throws nSecurityException
     *             Thrown if there are any security violations detected on the realm.
     * @return the initialised data stream
     * @see nDataStream
     */
    public nDataStream initialise(nDataStreamListener commsListener, EventHandlerInitialiser eventHandlerInitialiser,
            boolean autoMultiplexStores, boolean allowStoreRegistration) throws nRealmUnreachableException, nSessionNotConnectedException, nSecurityException;

    /**
     * Return the initialisation status of the underlying connection
     * 
     * @return true if the connection has been initialised
     */
    boolean isInitialised();

    /**
     * Add a listener for reconnection events.
     * 
     * @param myReconnectionHandler the reconnect handler
     */
    void addReconnectHandler(nReconnectHandler myReconnectionHandler);

    /**
     * Remove a listener for reconnection events.
     * 
     * @param myReconnectionHandler the reconnect handler
     */
    void removeReconnectHandler(nReconnectHandler myReconnectionHandler);

    /**
     * Method for releasing session requests.
     */
    void releaseRequests();

    /**
     * Unblocks thread.
     * 
     * @param lockRequest lock request
     */
    void unblockThread(String lockRequest);

    /**
     * Get the currently allocated realm session ID. If not connected to the realm then a session ID of -1 will be
     * returned.
     * 
     * @return The session ID.
     */
    long getServerProvidedSessionID();

    /**
     * Get the name of the realm that this session is currently connected to.
     * 
     * @return The realm that the session is connected to.
     * @throws nSessionNotConnectedException if there isn't an active connection
     */
    String getServerProvidedRealmName() throws nSessionNotConnectedException;

    /**
     * Get the server provided max event size.
     * 
     * @return the max event size, if the session is not configured to check the event size, then return Integer.MAX_VALUE
     */
    int getServerProvidedMaxBufferSize();

    /**
     * Get whether this client checks event sizes
     * 
     * @return true if the client checks event sizes against the server max event size
     */
    boolean isMaxBufferSizeClientCheck();

    /**
     * The multi-connection implementation passes the same string to every connection.
     */
    public void setHTTPURLParameters(String string);

    /**
     * The multi-connection implementation throws UnsupportedOperationException here. It does the
     * same for configureMultiplexManager, getSessionAttributesList and registerExtensionCallback,
     * so callers must expect it.
     */
    public String getThirdPartyCookies() throws nSessionNotConnectedException;

    public void configureMultiplexManager(ClientConnectionManager clientConnectionManager);

    /**
     * The multi-connection implementation joins each connection's value as "(a)(b)".
     * getServerProvidedURLList and getLocalHostAndPort use the same format.
     */
    public String getRemoteUrl() throws nSessionNotConnectedException;

    public boolean isConnected();

    public String getLocalHostAndPort() throws nSessionNotConnectedException;

    public void setPrincipals(String[] principals);

    /**
     * The multi-connection implementation asks only its first connection.
     */
    public fSubject getSubjectFromConnection() throws nSessionNotConnectedException;

    public String getServerProvidedURLList();

    /**
     * The multi-connection implementation always returns false here and from isMemberOfCluster.
     */
    public boolean isVirtual() throws nSessionNotConnectedException;

    public void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException;

    public List<fConnectionDetails> getSessionAttributesList();

    public void registerExtensionCallback(nServerExtensionCallback cb);

    public boolean isMemberOfCluster();

    public nDurableHelper getDurableManagerHelper();

    public nChannelIteratorManager getChannelIteratorManager();

    public boolean isPaused();

    /**
     * The multi-connection implementation returns the largest value across its connections, or
     * Long.MIN_VALUE when it has none.
     */
    public long getServerProvidedTransactionTTL();

    /**
     * Allocate a transaction id for this store
     *
     * @param store store to allocate transaction id for
     * @return a transaction id from this store
     */
    long allocateTransactionID(nAbstractChannel store);

}
