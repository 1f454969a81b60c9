// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

/**
 * What is known of the caller: its address.
 */
public class ClientInfo
{
    private String myAddress;

    public String getAddress()
    {
        return myAddress;
    }

    public void setAddress(String anAddress)
    {
        myAddress = anAddress;
    }
}
