// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet;

import org.restlet.data.ServerInfo;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * A response: status (200 until set), entity and server information.
 */
public class Response
{
    private Status myStatus = Status.SUCCESS_OK;
    private Representation myEntity;
    private final ServerInfo myServerInfo = new ServerInfo();

    public Response(Request aRequest)
    {
    }

    public Status getStatus()
    {
        return myStatus;
    }

    public void setStatus(Status aStatus)
    {
        myStatus = aStatus;
    }

    public Representation getEntity()
    {
        return myEntity;
    }

    public void setEntity(Representation anEntity)
    {
        myEntity = anEntity;
    }

    public ServerInfo getServerInfo()
    {
        return myServerInfo;
    }
}
