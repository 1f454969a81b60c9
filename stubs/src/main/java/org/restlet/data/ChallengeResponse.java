// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

/**
 * Credentials sent with a request.
 */
public class ChallengeResponse
{
    private final String myIdentifier;

    public ChallengeResponse(String anIdentifier, char[] aSecret)
    {
        myIdentifier = anIdentifier;
    }

    public String getIdentifier()
    {
        return myIdentifier;
    }
}
