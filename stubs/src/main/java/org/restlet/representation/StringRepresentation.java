// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.representation;

import org.restlet.data.MediaType;

/**
 * Content given as text; text/plain unless another type is named.
 */
public class StringRepresentation extends Representation
{
    private final String myText;

    public StringRepresentation(CharSequence aText)
    {
        this(aText, MediaType.TEXT_PLAIN);
    }

    public StringRepresentation(CharSequence aText, MediaType aMediaType)
    {
        super(aMediaType);
        myText = aText == null ? null : aText.toString();
    }

    @Override
    public String getText()
    {
        return myText;
    }
}
