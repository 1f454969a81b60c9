package com.zalvavio.nirvana.server.store.durable.indexed;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * <p>nBaseContext class</p>
 *
 *
 */
public abstract class nBaseContext
{
    private final fBaseConnection myConnection;

    private final long myTimeout;

    private final String myRealmName;
    protected final boolean isAsync;
    private boolean isAutoAck;


    /**
     * Connection, timeout and realm name are fixed for the life of the context. getConsumerId and
     * the default unacknowledged depth both go through the connection.
     */
    public nBaseContext(fBaseConnection aConnection, long aTimeout, String aRealmName, boolean isAutoAck, boolean isAsync)
    {
        super();
        myConnection = aConnection;
        myTimeout = aTimeout;
        this.isAutoAck = isAutoAck;
        myRealmName = aRealmName;
        this.isAsync = isAsync;
    }

    /**
     * Returns how many events were written. The delivery loop counts any value above zero as a
     * delivery and takes the context off the pending list.
     */
    abstract int writeEvents(cChannelList channel, nIndexedDurableImpl durable, fEventIndexManager indexManager, nPublished event);

    public long getTimeout()
    {
        return myTimeout;
    }

    public fBaseConnection getConnection()
    {
        return myConnection;
    }

    public String getRealmName()
    {
        return myRealmName;
    }

    /**
     * Consumer id defaults to the connection id. Pending-list lookups and removals match on this
     * value.
     */
    public String getConsumerId(){
        return myConnection.getID();
    }

    public abstract nEvent getRequestEvent();

    /**
     * Method isClientConnection.
     * @return boolean
     */
    public abstract boolean isClientConnection();

    /**
     * <p>isAsync</p>
     *
     * Returns the async flag given at construction. Async contexts stay in the
     * pending list after a delivery and are moved to its end so they are round robined.
     * @return a boolean.
     */
    public boolean isAsync()
    {
        return isAsync;
    }

    public void close()
    {
    }

    /**
     * Looked up under getConsumerId(), so a subclass that overrides the id changes which count is
     * returned.
     */
    public long getUnacknowledgedDepth(fEventIndexManager indexManager){
       return indexManager.getUnAcknowledgeDepth(getConsumerId());

    }

    public boolean isAutoAck()
    {
        return isAutoAck;
    }
}
