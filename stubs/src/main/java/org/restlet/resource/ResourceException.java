// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * A failure carrying the response status it stands for.
 */
public class ResourceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    private final Status myStatus;

    public ResourceException(Status aStatus)
    {
        super(aStatus.toString());
        myStatus = aStatus;
    }

    public ResourceException(int aCode)
    {
        this(Status.valueOf(aCode));
    }

    public ResourceException(Throwable aCause)
    {
        super(aCause);
        myStatus = Status.SERVER_ERROR_INTERNAL;
    }

    public Status getStatus()
    {
        return myStatus;
    }
}
