// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.Status;

/**
 * The described response of a method: its statuses and representations.
 */
public class ResponseInfo
{
    private final List<Status> myStatuses = new ArrayList<Status>();
    private final List<RepresentationInfo> myRepresentations = new ArrayList<RepresentationInfo>();

    public List<Status> getStatuses()
    {
        return myStatuses;
    }

    public List<RepresentationInfo> getRepresentations()
    {
        return myRepresentations;
    }

    void writeXml(StringBuilder anOut, String anIndent)
    {
        anOut.append(anIndent).append("<response");
        if (!myStatuses.isEmpty())
        {
            anOut.append(" status=\"");
            for (int i = 0; i < myStatuses.size(); i++)
                anOut.append(i == 0 ? "" : " ").append(myStatuses.get(i).getCode());
            anOut.append("\"");
        }
        anOut.append(">\n");
        for (RepresentationInfo r : myRepresentations)
            r.writeXml(anOut, anIndent + "  ");
        anOut.append(anIndent).append("</response>\n");
    }
}
