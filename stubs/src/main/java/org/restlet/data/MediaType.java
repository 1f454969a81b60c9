// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

/**
 * A media type. The constants are shared instances, so they may be compared by reference.
 */
public final class MediaType
{
    public static final MediaType ALL = new MediaType("*/*");
    public static final MediaType APPLICATION_JSON = new MediaType("application/json");
    public static final MediaType APPLICATION_XML = new MediaType("application/xml");
    public static final MediaType APPLICATION_WADL = new MediaType("application/vnd.sun.wadl+xml");
    public static final MediaType TEXT_ALL = new MediaType("text/*");
    public static final MediaType TEXT_PLAIN = new MediaType("text/plain");
    public static final MediaType TEXT_HTML = new MediaType("text/html");
    public static final MediaType TEXT_XML = new MediaType("text/xml");

    private static final MediaType[] sKnown = { ALL, APPLICATION_JSON, APPLICATION_XML, APPLICATION_WADL,
            TEXT_ALL, TEXT_PLAIN, TEXT_HTML, TEXT_XML };

    private final String myName;

    private MediaType(String aName)
    {
        myName = aName;
    }

    /**
     * The constant for a type such as "application/json; charset=UTF-8" (parameters ignored), a new
     * type for an unknown one, null for null
     */
    public static MediaType valueOf(String aName)
    {
        if (aName == null)
            return null;
        String name = aName;
        int semi = name.indexOf(';');
        if (semi != -1)
            name = name.substring(0, semi);
        name = name.trim().toLowerCase();
        for (MediaType m : sKnown)
        {
            if (m.myName.equals(name))
                return m;
        }
        return new MediaType(name);
    }

    public String getName()
    {
        return myName;
    }

    @Override
    public boolean equals(Object anOther)
    {
        return anOther instanceof MediaType && ((MediaType) anOther).myName.equals(myName);
    }

    @Override
    public int hashCode()
    {
        return myName.hashCode();
    }

    @Override
    public String toString()
    {
        return myName;
    }
}
