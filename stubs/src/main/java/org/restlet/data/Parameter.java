// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

/**
 * A name and value pair of a form.
 */
public class Parameter
{
    private final String myName;
    private final String myValue;

    public Parameter(String aName, String aValue)
    {
        myName = aName;
        myValue = aValue;
    }

    public String getName()
    {
        return myName;
    }

    public String getValue()
    {
        return myValue;
    }

    @Override
    public String toString()
    {
        return myName + "=" + myValue;
    }
}
