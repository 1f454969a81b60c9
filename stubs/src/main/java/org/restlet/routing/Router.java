// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.ServerResource;

/**
 * Routes a request by the remaining part of its URI to the first attached route whose template
 * matches. The matched part is added to the request's base reference, a new instance of the
 * route's resource class is made and handles the request. No match gives 404.
 */
public class Router extends Restlet
{
    private final List<TemplateRoute> myRoutes = new ArrayList<TemplateRoute>();

    public Router(Context aContext)
    {
        super(aContext);
    }

    public TemplateRoute attach(String aPattern, Class<? extends ServerResource> aTarget)
    {
        TemplateRoute route = new TemplateRoute(new Template(aPattern), aTarget);
        myRoutes.add(route);
        return route;
    }

    @Override
    public void handle(Request aRequest, Response aResponse)
    {
        String remaining = aRequest.getResourceRef().getRemainingPart(false, false);
        for (TemplateRoute route : myRoutes)
        {
            int matched = route.getTemplate().match(remaining);
            if (matched < 0)
                continue;
            String base = aRequest.getResourceRef().getBaseRef().toString();
            aRequest.getResourceRef().setBaseRef(base + remaining.substring(0, matched));
            ServerResource resource;
            try
            {
                resource = route.getTarget().getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                aResponse.setStatus(Status.SERVER_ERROR_INTERNAL);
                return;
            }
            resource.init(getContext(), aRequest, aResponse);
            resource.handle();
            return;
        }
        aResponse.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    }
}
