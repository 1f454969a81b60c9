// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

/**
 * A documentation block: a title and its text.
 */
public class DocumentationInfo
{
    private String myTitle;
    private String myTextContent;

    public DocumentationInfo()
    {
    }

    public DocumentationInfo(String aTextContent)
    {
        myTextContent = aTextContent;
    }

    public void setTitle(String aTitle)
    {
        myTitle = aTitle;
    }

    public void setTextContent(String aTextContent)
    {
        myTextContent = aTextContent;
    }

    void writeXml(StringBuilder anOut, String anIndent)
    {
        anOut.append(anIndent).append("<doc");
        if (myTitle != null)
            anOut.append(" title=\"").append(WadlServerResource.escape(myTitle)).append("\"");
        anOut.append(">").append(WadlServerResource.escape(myTextContent == null ? "" : myTextContent)).append("</doc>\n");
    }
}
