/*
 * package com.zalvavio.nirvana.base.clientimpl.multiconnection; presents several child connection
 * managers, one per entry in the session attributes' connection list, as a single
 * ClientConnectionManager. The constructor builds each child through nConnectionManagerBuilder and
 * then hands the same unmodifiable child list to a state manager, an exception listener manager, a
 * store manager and an event processor. Queries are answered by merging the children: names and
 * URLs are concatenated in parentheses, the buffer limit takes the minimum and the transaction TTL
 * takes the maximum. initialise sizes the thread pool, starts the event processor and the state
 * manager, and hooks the composite store manager's listener into every child's store manager. Some
 * single-connection operations throw UnsupportedOperationException or return fixed values.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.clientimpl.nConnectionManagerBuilder;
import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nDurableHelper;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nServerExtensionCallback;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ClientConnectionManagerImpl implements ClientConnectionManager {

    /**
     * Child managers, fixed at construction; a position in this list is the node index that
     * allocateTransactionID places in the upper bits of a transaction ID.
     */
    private final List<ClientConnectionManager> myClientConnections;
    /**
     * Holds connection state across all children; isConnected, close and the reconnect handlers
     * are delegated to it.
     */
    private final ClientConnectionStateManager myClientConnectionsStateManager;
    private final nExceptionListenerManager myExceptionListenerManager;
    private final nRedirectManager myRedirectionManager;
    private final nStoreManagerImpl myStoreManager;
    private final nDataGroupManagerImpl myDataGroupManager;
    private final nConnectionStatisticsManagerImpl myConnectionStatisticsManager;
    private final nRealmMangerImpl myRealmManager;
    private final nSession mySession;
    private final com.zalvavio.nirvana.base.clientimpl.SessionAttributes sessionAttributes;
    private final nDurableHelper myDurableManagerHelper;
    private final nChannelIteratorManagerImpl myChannelIteratorManager;
    private final nThreadManager myThreadManager;
    /**
     * One counter for the whole composite, not one per node, so the low part of every transaction
     * ID is unique across all nodes; it starts at 0.
     */
    private final AtomicLong myTransactionalCounter = new AtomicLong(0);

    /**
     * Set by the first close call; getAndSet there lets only one caller close the state manager,
     * even when several call close at once.
     */
    private final AtomicBoolean isClosing;

    private final nEventProcessorImpl myEventProcessor;

    /**
     * Becomes true only at the end of initialise, so an exception from any earlier step leaves it
     * false.
     */
    private boolean isInitialised;

    /**
     * Each child receives the same session, thread manager, helpers and credentials, an ID made of
     * uniqueClientAllocatedID, a dash and its index, and a per-index copy of the attributes; every
     * child is built as a non-admin session.
     */
    public ClientConnectionManagerImpl(String uniqueClientAllocatedID, nSession mySession,
                                       com.zalvavio.nirvana.base.clientimpl.SessionAttributes sessionAttributes, nThreadManager myThreadManager,
                                       nQueueReaderManagerHelper queueReaderManagerHelper,
                                       nDataGroupManagerHelper dataGroupManagerHelper, nChannelIteratorHelper channelIteratorHelper,
                                       nRedirectManagerHelper redirectManagerHelper, nStoreManagerHelper storeManagerHelper, nDurableHelper myDurableManagerHelper, String username, String password) {
        this.mySession = mySession;
        this.isClosing = new AtomicBoolean(false);
        this.isInitialised = false;
        this.sessionAttributes = sessionAttributes;
        final ArrayList<ClientConnectionManager> list = new ArrayList<>();

        // One underlying connection manager per configured connection
        for (int i = 0; i < sessionAttributes.getConnectionDetails().size(); i++) {
            // For example, the ID "abc" with three connection details yields children "abc-0",
            // "abc-1" and "abc-2"; the unqualified SessionAttributes here is the class from this
            // package, not the clientimpl one held in the field.
            list.add(new nConnectionManagerBuilder()
                    .setUniqueClientAllocatedID(uniqueClientAllocatedID + "-" + i)
                    .setSession(mySession)
                    .setSessionAttributes(new SessionAttributes(sessionAttributes, i))
                    .setThreadManager(myThreadManager)
                    .setQueueReaderManagerHelper(queueReaderManagerHelper)
                    .setDataGroupManagerHelper(dataGroupManagerHelper)
                    .setChannelIteratorHelper(channelIteratorHelper)
                    .setRedirectManagerHelper(redirectManagerHelper)
                    .setStoreManagerHelper(storeManagerHelper)
                    .setDurableManagerHelper(myDurableManagerHelper)
                    .setUsername(username)
                    .setPassword(password)
                    .setAdminApiSession(false)
                    .createConnectionManager());
        }

        // Assigned before any manager below is built, so each of them receives the finished list,
        // and the unmodifiable view keeps the child positions fixed.
        this.myClientConnections = Collections.unmodifiableList(list);

        this.myDurableManagerHelper = myDurableManagerHelper;

        this.myThreadManager = myThreadManager;

        this.myClientConnectionsStateManager = new ClientConnectionStateManager(mySession, myClientConnections);

        this.myExceptionListenerManager = new nExceptionListenerManagerImpl(myClientConnections, this.myThreadManager);
        this.myRedirectionManager = new nRedirectManagerImpl();
        this.myDataGroupManager = new nDataGroupManagerImpl();
        this.myRealmManager = new nRealmMangerImpl();
        this.myConnectionStatisticsManager = new nConnectionStatisticsManagerImpl();

        this.myChannelIteratorManager = new nChannelIteratorManagerImpl(channelIteratorHelper);

        // The store manager receives this composite as its connection manager, the child list, and
        // its own queue reader manager built from the helper.
        this.myStoreManager = new nStoreManagerImpl(this.mySession, this.myThreadManager, this, new nQueueReaderManagerImpl(queueReaderManagerHelper), storeManagerHelper, myExceptionListenerManager, myClientConnections);
        this.myEventProcessor = new nEventProcessorImpl(this, myClientConnections);
    }

    @Override
    public nExceptionListenerManager getExceptionListenerManager() {
        return this.myExceptionListenerManager;
    }

    /**
     * Covariant return: callers holding this class get nStoreManagerImpl rather than the interface
     * type.
     */
    @Override
    public nStoreManagerImpl getStoreManager() {
        return this.myStoreManager;
    }

    @Override
    public nDataGroupManager getDataGroupManager() {
        return this.myDataGroupManager;
    }

    @Override
    public nRealmManager getRealmManager() {
        return this.myRealmManager;
    }

    @Override
    public nRedirectManager getRedirectManager() {
        return this.myRedirectionManager;
    }

    @Override
    public nConnectionStatisticsManager getConnectionStatisticsManager() {
        return this.myConnectionStatisticsManager;
    }

    @Override
    public nEventProcessor getEventProcessor() {
        return this.myEventProcessor;
    }

    @Override
    public boolean isMemberOfCluster() {
        return false;
    }

    @Override
    public nDurableHelper getDurableManagerHelper() {
        return myDurableManagerHelper;
    }

    @Override
    public nChannelIteratorManager getChannelIteratorManager() {
        return this.myChannelIteratorManager;
    }

    @Override
    public void close() {
        // Only the first call closes the state manager, but the store manager's close below runs
        // on every call, repeated calls included.
        if (!this.isClosing.getAndSet(true)) {
            this.myClientConnectionsStateManager.close();
        }
        this.myStoreManager.close();
    }

    /**
     * Accepts only a null data stream listener and always returns null, so no data stream is
     * produced for several connections.
     */
    @Override
    public nDataStream initialise(nDataStreamListener myDataStreamListener, EventHandlerInitialiser eventHandlerInitialiser, boolean autoMultiplexStores, boolean allowStoreRegistration) throws nRealmUnreachableException, nSessionNotConnectedException, nSecurityException {
        if (myDataStreamListener != null) {
            // The checked nIllegalArgumentException is wrapped in an unchecked
            // IllegalArgumentException, since the throws clause does not list it.
            throw new IllegalArgumentException(new nIllegalArgumentException("Cannot use data stream with horizontal scalability"));
        }
        // Two pool threads per child; for example, three connections set a minimum pool size of
        // six.
        this.myThreadManager.setMinimumPoolSize(this.myClientConnections.size() * 2);

        this.myEventProcessor.initialise();

        this.myClientConnectionsStateManager.initialise(eventHandlerInitialiser, autoMultiplexStores, allowStoreRegistration);

        // Runs after the children are initialised; each child's store manager then reports its
        // state callbacks to the composite store manager's listener.
        for (ClientConnectionManager clientConnectionManager : this.myClientConnections) {
            nStoreManager storeManager = clientConnectionManager.getStoreManager();
            storeManager.registerStateListener(this.myStoreManager.getStoreManagerStateListener());
        }
        this.isInitialised = true;
        return null;
    }

    @Override
    public boolean isInitialised() {
        return this.isInitialised;
    }

    @Override
    public void addReconnectHandler(nReconnectHandler myReconnectionHandler) {
        this.myClientConnectionsStateManager.addReconnectHandler(myReconnectionHandler);
    }

    @Override
    public void removeReconnectHandler(nReconnectHandler myReconnectionHandler) {
        this.myClientConnectionsStateManager.removeReconnectHandler(myReconnectionHandler);
    }

    @Override
    public void releaseRequests() {
        myEventProcessor.releaseRequests();
    }

    @Override
    public void unblockThread(String lockRequest) {
        myEventProcessor.unblockThread(lockRequest);
    }

    @Override
    public long getServerProvidedSessionID() {
        // Always -1, the value the interface defines for a session that is not connected, whatever
        // state the children are in.
        return -1L;
    }

    @Override
    public String getServerProvidedRealmName() throws nSessionNotConnectedException {
        // Children that throw nSessionNotConnectedException are skipped, so this method never
        // throws it; realms A and B with B disconnected give "(A)", and with none connected the
        // result is an empty string.
        StringBuilder sb = new StringBuilder();
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            try {
                String serverProvidedRealmName = clientConnection.getServerProvidedRealmName();
                sb.append('(').append(serverProvidedRealmName).append(')');
            } catch (nSessionNotConnectedException e) {
                // swallow
            }
        }
        return sb.toString();
    }

    @Override
    public int getServerProvidedMaxBufferSize() {
        // Takes the minimum only over children that check sizes; checking children reporting 1000
        // and 500 give 500, and with none checking Integer.MAX_VALUE is returned, as the interface
        // specifies.
        int maxBufferSize = Integer.MAX_VALUE;
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            if (clientConnection.isMaxBufferSizeClientCheck()) {
                maxBufferSize = Math.min(clientConnection.getServerProvidedMaxBufferSize(), maxBufferSize);
            }
        }
        return maxBufferSize;
    }

    @Override
    public boolean isMaxBufferSizeClientCheck() {
        // True as soon as any one child checks event sizes.
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            if (clientConnection.isMaxBufferSizeClientCheck()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setHTTPURLParameters(String string) {
        // The same parameters are passed to every child.
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            clientConnection.setHTTPURLParameters(string);
        }
    }

    @Override
    public String getThirdPartyCookies() throws nSessionNotConnectedException {
        // The composite throws UnsupportedOperationException here, not
        // nSessionNotConnectedException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void configureMultiplexManager(ClientConnectionManager clientConnectionManager) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getRemoteUrl() throws nSessionNotConnectedException {
        // Unlike the realm name, an exception from any child propagates and no partial string is
        // returned.
        StringBuilder sb = new StringBuilder();
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            sb.append("(").append(clientConnection.getRemoteUrl()).append(")");
        }
        return sb.toString();
    }

    @Override
    public boolean isConnected() {
        return this.myClientConnectionsStateManager.isConnected();
    }

    @Override
    public String getLocalHostAndPort() throws nSessionNotConnectedException {
        // Only connected children contribute, so the result can list fewer entries than there are
        // connections.
        StringBuilder sb = new StringBuilder();
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            if (clientConnection.isConnected()) {
                sb.append("(").append(clientConnection.getLocalHostAndPort()).append(")");
            }
        }
        return sb.toString();
    }

    @Override
    public void setPrincipals(String[] principals) {
        // The same principals are set on every child.
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            clientConnection.setPrincipals(principals);
        }
    }

    @Override
    public fSubject getSubjectFromConnection() throws nSessionNotConnectedException {
        // Answered by the first child alone.
        return this.myClientConnections.get(0).getSubjectFromConnection();
    }

    @Override
    public String getServerProvidedURLList() {
        StringBuilder sb = new StringBuilder();
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            sb.append("(").append(clientConnection.getServerProvidedURLList()).append(")");
        }
        return sb.toString();
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public void updateConnectionListWithServerList() throws IOException, nIllegalArgumentException {
        // Stops at the first child that throws, and children after it are not updated.
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            clientConnection.updateConnectionListWithServerList();
        }
    }

    @Override
    public List<fConnectionDetails> getSessionAttributesList() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerExtensionCallback(nServerExtensionCallback cb) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPaused() {
        // Answered by the session, not by the children.
        return this.mySession.isPaused();
    }

    @Override
    public long getServerProvidedTransactionTTL() {
        // Keeps the largest child value; children reporting 30000 and 60000 give 60000, and with
        // no children Long.MIN_VALUE is returned.
        long serverProvidedTransactionTTL = Long.MIN_VALUE;
        for (ClientConnectionManager clientConnection : this.myClientConnections) {
            serverProvidedTransactionTTL = Math.max(clientConnection.getServerProvidedTransactionTTL(), serverProvidedTransactionTTL);
        }
        return serverProvidedTransactionTTL;
    }

    /**
     * Draws a node index from the store's list once per attempt, stopping at the first index whose
     * child is connected; if none is connected, the last index drawn is used. For example, with
     * two children, index 0 disconnected and draws of 0 then 1, node 1 is chosen.
     */
    @Override
    public long allocateTransactionID(nAbstractChannel store) {
        int nodeID = 0;

        // Try each connection at most once, stopping at the first connected one
        int count = 0;
        // The post-increment limits the loop to one pass per child; with no children it never runs
        // and nodeID stays 0.
        while (count++ < this.myClientConnections.size()) {
            // The store's list is found by the unique ID in the store's attributes, and the index
            // it returns is used directly as a position in the child list.
            nodeID = this.myStoreManager.getStoreList(this.myStoreManager.getStoreManagerHelper().getAttributes(store).getUniqueId()).allocateNextPublishRequestLocation();
            ClientConnectionManager clientConnectionManager = this.myClientConnections.get(nodeID);
            if (clientConnectionManager.isConnected()) {
                break;
            }
        }
        // Node index in the upper 32 bits, counter in the lower bits
        long tid = ((long) nodeID << 32L) + this.myTransactionalCounter.getAndIncrement();
        // Node 2 with counter 5 gives (2 << 32) + 5 = 8589934597; the counter fills the low 32
        // bits, and once it passes 2^32 - 1 it carries into the node part.
        return tid;
    }

    /**
     * True from the first close call onward; nothing resets it.
     */
    public boolean isClosing() {
        return this.isClosing.get();
    }

    // Alive when not closing and the connection state manager reports a connection.
    public boolean isAlive() {
        return !this.isClosing.get() &&  myClientConnectionsStateManager.isConnected();
    }

    /**
     * Returns the shared attributes given to the constructor, not the per-child copies.
     */
    public com.zalvavio.nirvana.base.clientimpl.SessionAttributes getSessionAttributes() {
        return sessionAttributes;
    }

}
