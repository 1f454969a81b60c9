// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The parameters of a URL-encoded form or query, in order. "a=1&b=x%20y&c" gives a=1, b="x y" and
 * c="" ; '+' decodes to a space.
 */
public class Form implements Iterable<Parameter>
{
    private final List<Parameter> myParameters = new ArrayList<Parameter>();

    public Form()
    {
    }

    public Form(String anEncoded)
    {
        if (anEncoded == null || anEncoded.length() == 0)
            return;
        for (String pair : anEncoded.split("&"))
        {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            myParameters.add(new Parameter(decode(name), decode(value)));
        }
    }

    private static String decode(String aText)
    {
        try
        {
            return URLDecoder.decode(aText, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return aText;
        }
        catch (IllegalArgumentException e)
        {
            // a stray '%' is kept as it stands
            return aText;
        }
    }

    public Iterator<Parameter> iterator()
    {
        return myParameters.iterator();
    }
}
