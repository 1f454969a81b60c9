// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

import org.restlet.data.MediaType;

/**
 * A described representation: its media type and documentation.
 */
public class RepresentationInfo
{
    private MediaType myMediaType;
    private String myDocumentation;

    public RepresentationInfo(MediaType aMediaType)
    {
        myMediaType = aMediaType;
    }

    public MediaType getMediaType()
    {
        return myMediaType;
    }

    public String getDocumentation()
    {
        return myDocumentation;
    }

    public void setDocumentation(String aDocumentation)
    {
        myDocumentation = aDocumentation;
    }

    void writeXml(StringBuilder anOut, String anIndent)
    {
        anOut.append(anIndent).append("<representation");
        if (myMediaType != null)
            anOut.append(" mediaType=\"").append(myMediaType.getName()).append("\"");
        anOut.append(">\n");
        if (myDocumentation != null)
            new DocumentationInfo(myDocumentation).writeXml(anOut, anIndent + "  ");
        anOut.append(anIndent).append("</representation>\n");
    }
}
