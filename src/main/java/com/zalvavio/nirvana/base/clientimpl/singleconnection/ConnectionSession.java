/*
 * Wraps nSession for one connection and turns its protected operations (release, close, local
 * port, subject, master name, transaction ids, building channels and queues) into package-level
 * calls for the other classes here. The dispatcher is fixed at construction. The data group and
 * redirect helpers arrive later through setHelpers, and until then their branches in
 * handleAsynchronousEvents are skipped.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.clientimpl.nDataGroupManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;

/**
 * The session that carries one connection of a connection manager. Events the realm sends without
 * being asked go first to the manager's dispatcher (the handlers an EventHandlerInitialiser
 * installed), then to the data group and redirect helpers, then to the session's own handling.
 */
class ConnectionSession extends nSession
{
    /**
     * Consulted first for every asynchronous event; a true result from it ends all further
     * handling of that event.
     */
    private final ClientEventDispatcher myDispatcher;
    /**
     * Volatile so that the thread delivering events sees the value written by setHelpers; null
     * until setHelpers runs.
     */
    private volatile nDataGroupManagerHelper myDataGroupHelper;
    private volatile nRedirectManagerHelper myRedirectHelper;

    ConnectionSession(nSessionAttributes attributes, String username, String password, ClientEventDispatcher dispatcher) throws nIllegalArgumentException
    {
        super(attributes, null, username, password);
        myDispatcher = dispatcher;
        // the manager reports the cluster master (getCurrentMaster), so the login asks for it
        getMasterRealm = true;
    }

    void setHelpers(nDataGroupManagerHelper dataGroupHelper, nRedirectManagerHelper redirectHelper)
    {
        myDataGroupHelper = dataGroupHelper;
        myRedirectHelper = redirectHelper;
    }

    @Override
    protected boolean handleAsynchronousEvents(nEvent evt)
    {
        if (myDispatcher.dispatch(evt))
        {
            return true;
        }
        // A status update is consumed here and never reaches super. With no helper set yet, it
        // falls through to super instead.
        if (evt instanceof nStreamStatusUpdate && myDataGroupHelper != null)
        {
            myDataGroupHelper.dataGroupUpdate((nStreamStatusUpdate) evt);
            return true;
        }
        // A redirect is reported to the helper but, unlike a status update, still goes on to super
        // because there is no return.
        if (evt instanceof nServerRedirect && myRedirectHelper != null)
        {
            myRedirectHelper.redirected(((nServerRedirect) evt).getRNAME());
        }
        return super.handleAsynchronousEvents(evt);
    }

    void reportAsyncException(nBaseClientException exception)
    {
        notifyAsyncException(exception);
    }

    void usePrincipals(String[] principals)
    {
        // Overwrites the inherited principals with the given array reference as it stands.
        myPrincipals = principals;
    }

    void release()
    {
        releaseRequests();
    }

    void shutdown()
    {
        mainClose();
    }

    int localPort()
    {
        return getLocalPort();
    }

    fSubject connectionSubject()
    {
        return getConnectionSubject();
    }

    String masterRealmName()
    {
        return getServerMasterRealmName();
    }

    long nextTransactionId()
    {
        return getNextTXId();
    }

    nChannel makeChannel(com.zalvavio.nirvana.base.nChannelAttributes attributes) throws nIllegalArgumentException
    {
        return constructChannel(attributes);
    }

    nQueue makeQueue(com.zalvavio.nirvana.base.nChannelAttributes attributes) throws nIllegalArgumentException
    {
        return constructQueue(attributes);
    }

    /**
     * The implementation behind the store with the given unique id, or null.
     */
    nChannelImpl channelImpl(long uniqueId)
    {
        nClientChannelList cl = findChannel(uniqueId);
        // A missing id yields null; otherwise the base store is cast, which throws
        // ClassCastException if it is not an nChannelImpl.
        return (cl == null) ? null : (nChannelImpl) cl.getBaseStore();
    }
}
