// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.representation;

import org.restlet.data.MediaType;

/**
 * One form a resource can be represented in: its media type.
 */
public class Variant
{
    private final MediaType myMediaType;

    public Variant(MediaType aMediaType)
    {
        myMediaType = aMediaType;
    }

    public MediaType getMediaType()
    {
        return myMediaType;
    }
}
