// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

/**
 * A connector protocol.
 */
public final class Protocol
{
    public static final Protocol HTTP = new Protocol("HTTP");

    private final String myName;

    private Protocol(String aName)
    {
        myName = aName;
    }

    @Override
    public String toString()
    {
        return myName;
    }
}
