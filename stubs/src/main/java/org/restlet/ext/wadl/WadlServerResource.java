// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.wadl;

import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ServerResource;

/**
 * A resource that describes itself: OPTIONS answers with a WADL document naming the resource and
 * each method it handles, as the describeGet / describePost / describePut hooks fill them in.
 */
public class WadlServerResource extends ServerResource
{
    private String myName;
    private String myDescription;

    public String getName()
    {
        return myName;
    }

    public void setName(String aName)
    {
        myName = aName;
    }

    public String getDescription()
    {
        return myDescription;
    }

    public void setDescription(String aDescription)
    {
        myDescription = aDescription;
    }

    @Override
    public Representation options()
    {
        return describe();
    }

    /**
     * Adds the representation the GET handler answers with
     */
    protected void describeGet(MethodInfo aMethod)
    {
        aMethod.getResponse().getRepresentations().add(new RepresentationInfo(mediaTypeOf(Method.GET)));
    }

    /**
     * Adds the representations the POST handler takes and answers with
     */
    protected void describePost(MethodInfo aMethod)
    {
        aMethod.getRequest().getRepresentations().add(new RepresentationInfo(mediaTypeOf(Method.POST)));
        aMethod.getResponse().getRepresentations().add(new RepresentationInfo(mediaTypeOf(Method.POST)));
    }

    /**
     * Adds the representations the PUT handler takes and answers with
     */
    protected void describePut(MethodInfo aMethod)
    {
        aMethod.getRequest().getRepresentations().add(new RepresentationInfo(mediaTypeOf(Method.PUT)));
        aMethod.getResponse().getRepresentations().add(new RepresentationInfo(mediaTypeOf(Method.PUT)));
    }

    private MediaType mediaTypeOf(Method aMethod)
    {
        java.lang.reflect.Method handler = findAnnotated(aMethod);
        MediaType type = handler == null ? null : annotatedMediaType(handler);
        return type == null ? MediaType.TEXT_PLAIN : type;
    }

    /**
     * The WADL description of this resource
     */
    protected Representation describe()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<application xmlns=\"http://wadl.dev.java.net/2009/02\">\n");
        sb.append("  <resources base=\"").append(escape(getRequest().getResourceRef().getBaseRef().toString())).append("\">\n");
        sb.append("    <resource path=\"").append(escape(getRequest().getResourceRef().getRemainingPart(false, false))).append("\">\n");
        DocumentationInfo doc = new DocumentationInfo(myDescription);
        doc.setTitle(myName);
        doc.writeXml(sb, "      ");
        Method[] methods = { Method.GET, Method.POST, Method.PUT };
        for (Method m : methods)
        {
            if (findAnnotated(m) == null)
                continue;
            MethodInfo info = new MethodInfo();
            info.setName(m.getName());
            if (m == Method.GET)
                describeGet(info);
            else if (m == Method.POST)
                describePost(info);
            else
                describePut(info);
            info.writeXml(sb, "      ");
        }
        sb.append("    </resource>\n");
        sb.append("  </resources>\n");
        sb.append("</application>\n");
        setStatus(Status.SUCCESS_OK);
        return new StringRepresentation(sb.toString(), MediaType.APPLICATION_WADL);
    }

    static String escape(String aText)
    {
        if (aText == null)
            return "";
        return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
