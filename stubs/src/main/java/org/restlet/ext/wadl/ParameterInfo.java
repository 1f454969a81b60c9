// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

/**
 * A described parameter.
 */
public class ParameterInfo
{
    private final String myName;
    private final ParameterStyle myStyle;
    private String myDocumentation;
    private String myIdentifier;
    private boolean myRequired;

    public ParameterInfo(String aName, ParameterStyle aStyle, String aDocumentation)
    {
        myName = aName;
        myStyle = aStyle;
        myDocumentation = aDocumentation;
    }

    public void setIdentifier(String anIdentifier)
    {
        myIdentifier = anIdentifier;
    }

    public void setRequired(boolean aRequired)
    {
        myRequired = aRequired;
    }

    public void setDocumentation(String aDocumentation)
    {
        myDocumentation = aDocumentation;
    }

    /**
     * This stub writes only name, id, style, required and documentation, whereas Restlet's
     * ParameterInfo also describes type, default, fixed, repeating and options.
     */
    void writeXml(StringBuilder anOut, String anIndent)
    {
        anOut.append(anIndent).append("<param name=\"").append(WadlServerResource.escape(myName)).append("\"");
        if (myIdentifier != null)
            anOut.append(" id=\"").append(WadlServerResource.escape(myIdentifier)).append("\"");
        anOut.append(" style=\"").append(myStyle).append("\" required=\"").append(myRequired).append("\">\n");
        if (myDocumentation != null)
            new DocumentationInfo(myDocumentation).writeXml(anOut, anIndent + "  ");
        anOut.append(anIndent).append("</param>\n");
    }
}
