// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

/**
 * Where a described parameter is carried.
 */
public enum ParameterStyle
{
    HEADER, MATRIX, PLAIN, QUERY, TEMPLATE;

    @Override
    public String toString()
    {
        return name().toLowerCase();
    }
}
