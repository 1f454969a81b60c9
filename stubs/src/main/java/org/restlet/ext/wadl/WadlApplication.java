// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;

/**
 * An application that can describe itself: when auto-describing, an OPTIONS request for the
 * application's root is answered with its description (getApplicationInfo) as WADL.
 */
public class WadlApplication extends Application
{
    private boolean myAutoDescribing = true;

    public WadlApplication()
    {
        super();
    }

    public WadlApplication(Context aContext)
    {
        super(aContext);
    }

    public boolean isAutoDescribing()
    {
        return myAutoDescribing;
    }

    public void setAutoDescribing(boolean anAutoDescribing)
    {
        myAutoDescribing = anAutoDescribing;
    }

    public ApplicationInfo getApplicationInfo(Request aRequest, Response aResponse)
    {
        return new ApplicationInfo();
    }

    @Override
    public void handle(Request aRequest, Response aResponse)
    {
        String remaining = aRequest.getResourceRef().getRemainingPart(false, false);
        if (myAutoDescribing && Method.OPTIONS.equals(aRequest.getMethod()) && (remaining.length() == 0 || remaining.equals("/")))
        {
            ApplicationInfo info = getApplicationInfo(aRequest, aResponse);
            aResponse.setEntity(new StringRepresentation(info.toWadl(aRequest.getResourceRef().getBaseRef().toString()), MediaType.APPLICATION_WADL));
            return;
        }
        super.handle(aRequest, aResponse);
    }
}
