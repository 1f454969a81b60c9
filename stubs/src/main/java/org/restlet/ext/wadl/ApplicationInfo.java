// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of an application: its documentation.
 */
public class ApplicationInfo
{
    private final List<DocumentationInfo> myDocumentations = new ArrayList<DocumentationInfo>();

    /**
     * Replaces the documentation with this one block
     */
    public void setDocumentation(DocumentationInfo aDocumentation)
    {
        myDocumentations.clear();
        myDocumentations.add(aDocumentation);
    }

    /**
     * The description as a WADL document
     */
    public String toWadl(String aBase)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<application xmlns=\"http://wadl.dev.java.net/2009/02\">\n");
        for (DocumentationInfo d : myDocumentations)
            d.writeXml(sb, "  ");
        sb.append("  <resources base=\"").append(WadlServerResource.escape(aBase)).append("\"/>\n");
        sb.append("</application>\n");
        return sb.toString();
    }
}
