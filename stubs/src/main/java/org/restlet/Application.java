// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet;

import org.restlet.data.Status;

/**
 * An application: its inbound root (usually a router) is created on first use and every request
 * is handed to it. While a request is handled, the application is the current one of the thread.
 */
public class Application extends Restlet
{
    private static final ThreadLocal<Application> sCurrent = new ThreadLocal<Application>();
    private volatile Restlet myInboundRoot;

    public Application()
    {
        this(null);
    }

    public Application(Context aContext)
    {
        super(aContext == null ? new Context() : aContext);
    }

    /**
     * The application handling a request on this thread, or null
     */
    public static Application getCurrent()
    {
        return sCurrent.get();
    }

    public Restlet createInboundRoot()
    {
        return null;
    }

    public synchronized Restlet getInboundRoot()
    {
        if (myInboundRoot == null)
            myInboundRoot = createInboundRoot();
        return myInboundRoot;
    }

    @Override
    public void handle(Request aRequest, Response aResponse)
    {
        Application previous = sCurrent.get();
        sCurrent.set(this);
        try
        {
            Restlet root = getInboundRoot();
            if (root == null)
                aResponse.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            else
                root.handle(aRequest, aResponse);
        }
        finally
        {
            sCurrent.set(previous);
        }
    }
}
