// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet;

/**
 * Something that handles a request by filling in a response.
 */
public abstract class Restlet
{
    private Context myContext;

    public Restlet()
    {
        this(null);
    }

    public Restlet(Context aContext)
    {
        myContext = aContext;
    }

    public Context getContext()
    {
        return myContext;
    }

    public abstract void handle(Request aRequest, Response aResponse);
}
