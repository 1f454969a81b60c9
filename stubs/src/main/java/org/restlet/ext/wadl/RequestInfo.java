// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

import java.util.ArrayList;
import java.util.List;

/**
 * The described request of a method: parameters and representations.
 */
public class RequestInfo
{
    private List<ParameterInfo> myParameters = new ArrayList<ParameterInfo>();
    private final List<RepresentationInfo> myRepresentations = new ArrayList<RepresentationInfo>();

    public void setParameters(List<ParameterInfo> aParameters)
    {
        myParameters = aParameters;
    }

    public List<RepresentationInfo> getRepresentations()
    {
        return myRepresentations;
    }

    void writeXml(StringBuilder anOut, String anIndent)
    {
        anOut.append(anIndent).append("<request>\n");
        for (ParameterInfo p : myParameters)
            p.writeXml(anOut, anIndent + "  ");
        for (RepresentationInfo r : myRepresentations)
            r.writeXml(anOut, anIndent + "  ");
        anOut.append(anIndent).append("</request>\n");
    }
}
