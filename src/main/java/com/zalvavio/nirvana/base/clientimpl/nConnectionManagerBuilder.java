package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nSession;

/**
 * Collects what a single-connection manager needs and builds it. The thread manager, the queue
 * reader, channel iterator and store helpers, the client id and the admin flag are accepted for
 * every manager; a single connection carries its own session and needs none of them.
 */
public class nConnectionManagerBuilder
{
    private nSession mySession;
    private SessionAttributes mySessionAttributes;
    private nDataGroupManagerHelper myDataGroupManagerHelper;
    private nRedirectManagerHelper myRedirectManagerHelper;
    private nDurableHelper myDurableManagerHelper;
    private String myUsername;
    private String myPassword;

    public nConnectionManagerBuilder setUniqueClientAllocatedID(String uniqueClientAllocatedID)
    {
        return this;
    }

    public nConnectionManagerBuilder setSession(nSession session)
    {
        mySession = session;
        return this;
    }

    public nConnectionManagerBuilder setSessionAttributes(SessionAttributes sessionAttributes)
    {
        mySessionAttributes = sessionAttributes;
        return this;
    }

    public nConnectionManagerBuilder setThreadManager(nThreadManager threadManager)
    {
        return this;
    }

    public nConnectionManagerBuilder setQueueReaderManagerHelper(nQueueReaderManagerHelper helper)
    {
        return this;
    }

    public nConnectionManagerBuilder setDataGroupManagerHelper(nDataGroupManagerHelper helper)
    {
        myDataGroupManagerHelper = helper;
        return this;
    }

    public nConnectionManagerBuilder setChannelIteratorHelper(nChannelIteratorHelper helper)
    {
        return this;
    }

    public nConnectionManagerBuilder setRedirectManagerHelper(nRedirectManagerHelper helper)
    {
        myRedirectManagerHelper = helper;
        return this;
    }

    public nConnectionManagerBuilder setStoreManagerHelper(nStoreManagerHelper helper)
    {
        return this;
    }

    public nConnectionManagerBuilder setDurableManagerHelper(nDurableHelper helper)
    {
        myDurableManagerHelper = helper;
        return this;
    }

    public nConnectionManagerBuilder setUsername(String username)
    {
        myUsername = username;
        return this;
    }

    public nConnectionManagerBuilder setPassword(String password)
    {
        myPassword = password;
        return this;
    }

    public nConnectionManagerBuilder setAdminApiSession(boolean adminApiSession)
    {
        return this;
    }

    /**
     * Builds a manager for one connection to the URLs of the session attributes.
     */
    public ClientConnectionManager createConnectionManager()
    {
        return new ClientConnectionManagerImpl(mySession, mySessionAttributes, myDataGroupManagerHelper, myRedirectManagerHelper,
                myDurableManagerHelper, myUsername, myPassword);
    }
}
