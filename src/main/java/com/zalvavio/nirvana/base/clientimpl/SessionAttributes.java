package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings a connection manager needs from the session: the realm URLs it may connect to and
 * the options of the client's nSessionAttributes.
 */
public class SessionAttributes
{
    private final nSessionAttributes myAttributes;
    private final List<String> myConnectionDetails;
    private boolean adviseAsynchronousEventListenersOfStoreDelete;

    public SessionAttributes(nSessionAttributes attributes) throws nIllegalArgumentException
    {
        myAttributes = attributes;
        List<String> details = new ArrayList<String>();
        for (int i = 0; i < attributes.getNumberOfConnections(); i++)
        {
            try
            {
                details.add(attributes.getConnectionDetail(i));
            }
            catch (Exception e)
            {
                throw new nIllegalArgumentException("Invalid connection detail " + i + " : " + e.getMessage());
            }
        }
        myConnectionDetails = Collections.unmodifiableList(details);
    }

    /**
     * A copy of other that keeps only the given connection details.
     */
    protected SessionAttributes(SessionAttributes other, List<String> connectionDetails)
    {
        myAttributes = other.myAttributes;
        myConnectionDetails = Collections.unmodifiableList(new ArrayList<String>(connectionDetails));
        adviseAsynchronousEventListenersOfStoreDelete = other.adviseAsynchronousEventListenersOfStoreDelete;
    }

    /**
     * The realm URLs, in the order they are tried.
     */
    public List<String> getConnectionDetails()
    {
        return myConnectionDetails;
    }

    /**
     * When true, a store deleted on the realm is also reported to the store's asynchronous
     * listeners, as an event with id -2.
     */
    public boolean isAdviseAsynchronousEventListenersOfStoreDelete()
    {
        return adviseAsynchronousEventListenersOfStoreDelete;
    }

    public void setAdviseAsynchronousEventListenersOfStoreDelete(boolean advise)
    {
        adviseAsynchronousEventListenersOfStoreDelete = advise;
    }

    /**
     * The client's attributes limited to this object's URLs, with the same security settings.
     */
    public nSessionAttributes toSessionAttributes() throws nIllegalArgumentException
    {
        nSessionAttributes rc = new nSessionAttributes(myConnectionDetails.toArray(new String[0]));
        if (myAttributes != null)
        {
            if (myAttributes.getKeyStorePath() != null)
            {
                rc.setKeystore(myAttributes.getKeyStorePath(), myAttributes.getKeyStorePass(), myAttributes.getKeyStoreCert());
            }
            if (myAttributes.getTrustStorePath() != null)
            {
                rc.setTruststore(myAttributes.getTrustStorePath(), myAttributes.getTrustStorePass());
            }
            if (myAttributes.getSSLProtocol() != null)
            {
                rc.setSSLProtocol(myAttributes.getSSLProtocol());
            }
            if (myAttributes.getEnabledCiphers() != null)
            {
                rc.setEnabledCiphers(myAttributes.getEnabledCiphers());
            }
            rc.setFollowTheMaster(myAttributes.isFollowTheMaster());
            rc.setDisconnectOnClusterFailure(myAttributes.isDisconnectOnClusterFailure());
            rc.setRequestPriorityConnection(myAttributes.isRequestPriorityConnection());
        }
        return rc;
    }
}
