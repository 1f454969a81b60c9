// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.routing;

/**
 * A URI pattern matched against the remaining part of a request: the whole of it (MODE_EQUALS,
 * the default) or its start (MODE_STARTS_WITH).
 */
public class Template
{
    public static final int MODE_STARTS_WITH = 1;
    public static final int MODE_EQUALS = 2;

    private final String myPattern;
    private int myMatchingMode = MODE_EQUALS;

    public Template(String aPattern)
    {
        myPattern = aPattern;
    }

    public String getPattern()
    {
        return myPattern;
    }

    public int getMatchingMode()
    {
        return myMatchingMode;
    }

    public void setMatchingMode(int aMode)
    {
        myMatchingMode = aMode;
    }

    /**
     * The number of characters matched, or -1. With MODE_STARTS_WITH, "/json" matches "/json",
     * "/json/a" and "/json?x" but not "/jsonx".
     */
    public int match(String aRemaining)
    {
        if (myMatchingMode == MODE_STARTS_WITH)
        {
            if (!aRemaining.startsWith(myPattern))
                return -1;
            if (aRemaining.length() == myPattern.length() || myPattern.endsWith("/"))
                return myPattern.length();
            char next = aRemaining.charAt(myPattern.length());
            return (next == '/' || next == '?') ? myPattern.length() : -1;
        }
        return aRemaining.equals(myPattern) ? myPattern.length() : -1;
    }
}
