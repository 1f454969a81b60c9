// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

/**
 * What the server tells of itself: its agent name, sent as the Server header.
 */
public class ServerInfo
{
    private String myAgent;

    public String getAgent()
    {
        return myAgent;
    }

    public void setAgent(String anAgent)
    {
        myAgent = anAgent;
    }
}
