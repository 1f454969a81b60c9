// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

/**
 * An HTTP method.
 */
public final class Method
{
    public static final Method GET = new Method("GET");
    public static final Method POST = new Method("POST");
    public static final Method PUT = new Method("PUT");
    public static final Method DELETE = new Method("DELETE");
    public static final Method HEAD = new Method("HEAD");
    public static final Method OPTIONS = new Method("OPTIONS");

    private final String myName;

    private Method(String aName)
    {
        myName = aName;
    }

    /**
     * The constant of that name (any case), or a new method for an unknown name
     */
    public static Method valueOf(String aName)
    {
        Method[] known = { GET, POST, PUT, DELETE, HEAD, OPTIONS };
        for (Method m : known)
        {
            if (m.myName.equalsIgnoreCase(aName))
                return m;
        }
        return new Method(aName.toUpperCase());
    }

    public String getName()
    {
        return myName;
    }

    @Override
    public boolean equals(Object anOther)
    {
        return anOther instanceof Method && ((Method) anOther).myName.equals(myName);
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
