// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.routing;

import org.restlet.resource.ServerResource;

/**
 * A route of a router: a template and the resource class it leads to.
 */
public class TemplateRoute
{
    private final Template myTemplate;
    private final Class<? extends ServerResource> myTarget;

    public TemplateRoute(Template aTemplate, Class<? extends ServerResource> aTarget)
    {
        myTemplate = aTemplate;
        myTarget = aTarget;
    }

    public Template getTemplate()
    {
        return myTemplate;
    }

    public Class<? extends ServerResource> getTarget()
    {
        return myTarget;
    }
}
