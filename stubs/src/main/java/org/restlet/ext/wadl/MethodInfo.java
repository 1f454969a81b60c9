// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

/**
 * A described HTTP method of a resource.
 */
public class MethodInfo
{
    private String myName;
    private String myDocumentation;
    private final RequestInfo myRequest = new RequestInfo();
    private final ResponseInfo myResponse = new ResponseInfo();

    public void setName(String aName)
    {
        myName = aName;
    }

    public void setDocumentation(String aDocumentation)
    {
        myDocumentation = aDocumentation;
    }

    public RequestInfo getRequest()
    {
        return myRequest;
    }

    public ResponseInfo getResponse()
    {
        return myResponse;
    }

    void writeXml(StringBuilder anOut, String anIndent)
    {
        anOut.append(anIndent).append("<method name=\"").append(myName).append("\">\n");
        if (myDocumentation != null)
            new DocumentationInfo(myDocumentation).writeXml(anOut, anIndent + "  ");
        myRequest.writeXml(anOut, anIndent + "  ");
        myResponse.writeXml(anOut, anIndent + "  ");
        anOut.append(anIndent).append("</method>\n");
    }
}
