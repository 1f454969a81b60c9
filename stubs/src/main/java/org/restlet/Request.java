// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

/**
 * A request: method, target reference (with the base reference of the part already routed),
 * entity, caller credentials and address.
 */
public class Request
{
    private final Method myMethod;
    private final Reference myResourceRef;
    private final Representation myEntity;
    private ChallengeResponse myChallengeResponse;
    private final ClientInfo myClientInfo = new ClientInfo();

    public Request(Method aMethod, Reference aResourceRef, Representation anEntity)
    {
        myMethod = aMethod;
        myResourceRef = aResourceRef;
        myEntity = anEntity;
    }

    public Method getMethod()
    {
        return myMethod;
    }

    public Reference getResourceRef()
    {
        return myResourceRef;
    }

    public Representation getEntity()
    {
        return myEntity;
    }

    public ChallengeResponse getChallengeResponse()
    {
        return myChallengeResponse;
    }

    public void setChallengeResponse(ChallengeResponse aChallengeResponse)
    {
        myChallengeResponse = aChallengeResponse;
    }

    public ClientInfo getClientInfo()
    {
        return myClientInfo;
    }
}
