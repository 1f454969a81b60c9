// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Shared state of an application: a map of attributes.
 */
public class Context
{
    private final ConcurrentMap<String, Object> myAttributes = new ConcurrentHashMap<String, Object>();

    public ConcurrentMap<String, Object> getAttributes()
    {
        return myAttributes;
    }
}
