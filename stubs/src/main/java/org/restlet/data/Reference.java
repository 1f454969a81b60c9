// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A URI reference, such as "http://host/rest/API/json/chan?EID=3". A routed request carries a base
 * reference, the part of the URI already matched (for example "http://host/rest/API/json"); the
 * remaining part is what follows it.
 */
public class Reference
{
    private final String myUri;
    private String myBase;

    public Reference(String aUri)
    {
        myUri = aUri;
    }

    public Reference(String aBase, String aUri)
    {
        myUri = aUri;
        myBase = aBase;
    }

    /**
     * The base reference; the URI itself (without its query) when no base was set
     */
    public Reference getBaseRef()
    {
        if (myBase == null)
            return new Reference(getPathUri());
        return new Reference(myBase);
    }

    public void setBaseRef(String aBase)
    {
        myBase = aBase;
    }

    private String getPathUri()
    {
        int q = myUri.indexOf('?');
        return q == -1 ? myUri : myUri.substring(0, q);
    }

    /**
     * The raw query after '?', or null when there is none
     */
    public String getQuery()
    {
        int q = myUri.indexOf('?');
        if (q == -1)
            return null;
        String query = myUri.substring(q + 1);
        int hash = query.indexOf('#');
        return hash == -1 ? query : query.substring(0, hash);
    }

    public Form getQueryAsForm()
    {
        return new Form(getQuery());
    }

    /**
     * The part of the URI after the base reference: its path, URL-decoded if asked, followed by
     * "?query" if asked and present. With no base, or a base the URI does not start with, the
     * whole path.
     */
    public String getRemainingPart(boolean aDecode, boolean aWithQuery)
    {
        String path = getPathUri();
        String rest = path;
        if (myBase != null && path.startsWith(myBase))
            rest = path.substring(myBase.length());
        else
        {
            int scheme = path.indexOf("://");
            if (scheme != -1)
            {
                int slash = path.indexOf('/', scheme + 3);
                rest = slash == -1 ? "" : path.substring(slash);
            }
        }
        if (aDecode)
        {
            try
            {
                rest = URLDecoder.decode(rest.replace("+", "%2B"), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is always there
            }
            catch (IllegalArgumentException e)
            {
                // a stray '%' leaves the text as it stands
            }
        }
        if (aWithQuery && getQuery() != null)
            rest = rest + "?" + getQuery();
        return rest;
    }

    @Override
    public String toString()
    {
        return myUri;
    }
}
