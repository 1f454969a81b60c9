// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;

/**
 * A resource made for one request. handle calls doInit, then the method annotated for the request's
 * HTTP method (@Get, @Post, @Put; OPTIONS goes to options). A method may take no argument, the
 * request entity (Representation) or the variant asked for (Variant). What it returns becomes the
 * response entity, unless it is empty and an entity was set already. A GET or HEAD of a resource
 * marked as not existing gets 404; a method with no handler gets 405.
 */
public abstract class ServerResource
{
    private Context myContext;
    private Request myRequest;
    private Response myResponse;
    private boolean myExisting = true;

    public void init(Context aContext, Request aRequest, Response aResponse)
    {
        myContext = aContext;
        myRequest = aRequest;
        myResponse = aResponse;
        try
        {
            doInit();
        }
        catch (ResourceException e)
        {
            myResponse.setStatus(e.getStatus());
        }
    }

    protected void doInit() throws ResourceException
    {
    }

    public Context getContext()
    {
        return myContext;
    }

    public Request getRequest()
    {
        return myRequest;
    }

    public Response getResponse()
    {
        return myResponse;
    }

    public Application getApplication()
    {
        return Application.getCurrent();
    }

    public Method getMethod()
    {
        return myRequest.getMethod();
    }

    public void setStatus(Status aStatus)
    {
        myResponse.setStatus(aStatus);
    }

    public Status getStatus()
    {
        return myResponse.getStatus();
    }

    public boolean isExisting()
    {
        return myExisting;
    }

    public void setExisting(boolean anExisting)
    {
        myExisting = anExisting;
    }

    /**
     * Answers OPTIONS; nothing by default
     */
    public Representation options()
    {
        return null;
    }

    public Representation options(Variant aVariant)
    {
        return options();
    }

    /**
     * The Java method annotated for an HTTP method, or null
     */
    protected java.lang.reflect.Method findAnnotated(Method aMethod)
    {
        Class<? extends Annotation> wanted = null;
        if (Method.GET.equals(aMethod) || Method.HEAD.equals(aMethod))
            wanted = Get.class;
        else if (Method.POST.equals(aMethod))
            wanted = Post.class;
        else if (Method.PUT.equals(aMethod))
            wanted = Put.class;
        if (wanted == null)
            return null;
        // Takes the first annotated method found, walking up from the concrete class, and ignores
        // what the client accepts; Restlet negotiates among every matching annotated method by
        // their media types. getDeclaredMethods has no fixed order, so two handlers for one HTTP
        // method in one class give no fixed choice here.
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            for (java.lang.reflect.Method m : c.getDeclaredMethods())
            {
                if (m.isAnnotationPresent(wanted))
                    return m;
            }
        }
        return null;
    }

    /**
     * The media type an annotation value such as "json" names, or null
     */
    protected static MediaType annotatedMediaType(java.lang.reflect.Method aMethod)
    {
        String value = "";
        if (aMethod.isAnnotationPresent(Get.class))
            value = aMethod.getAnnotation(Get.class).value();
        else if (aMethod.isAnnotationPresent(Post.class))
            value = aMethod.getAnnotation(Post.class).value();
        else if (aMethod.isAnnotationPresent(Put.class))
            value = aMethod.getAnnotation(Put.class).value();
        // Only these four names give a type; Restlet resolves any extension name its metadata
        // service knows.
        if (value.equalsIgnoreCase("json"))
            return MediaType.APPLICATION_JSON;
        if (value.equalsIgnoreCase("xml"))
            return MediaType.APPLICATION_XML;
        if (value.equalsIgnoreCase("html"))
            return MediaType.TEXT_HTML;
        if (value.equalsIgnoreCase("txt"))
            return MediaType.TEXT_PLAIN;
        return null;
    }

    public void handle()
    {
        if (myResponse.getStatus().isError())
            return;
        Method method = getMethod();
        Representation result = null;
        try
        {
            if (Method.OPTIONS.equals(method))
            {
                result = options(new Variant(null));
            }
            else
            {
                if (!myExisting && (Method.GET.equals(method) || Method.HEAD.equals(method)))
                {
                    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                    return;
                }
                java.lang.reflect.Method handler = findAnnotated(method);
                if (handler == null)
                {
                    setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
                    return;
                }
                Class<?>[] types = handler.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                {
                    if (Representation.class.isAssignableFrom(types[i]))
                        args[i] = myRequest.getEntity();
                    else if (Variant.class.isAssignableFrom(types[i]))
                        args[i] = new Variant(annotatedMediaType(handler));
                }
                handler.setAccessible(true);
                Object returned = handler.invoke(this, args);
                // A result that is not a Representation becomes its toString as text/plain;
                // Restlet passes it through its converter service to a negotiated media type
                // instead.
                if (returned instanceof Representation)
                    result = (Representation) returned;
                else if (returned != null)
                    result = new org.restlet.representation.StringRepresentation(returned.toString());
            }
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof ResourceException)
                setStatus(((ResourceException) cause).getStatus());
            else
                setStatus(Status.SERVER_ERROR_INTERNAL);
            return;
        }
        catch (ResourceException e)
        {
            setStatus(e.getStatus());
            return;
        }
        catch (Exception e)
        {
            setStatus(Status.SERVER_ERROR_INTERNAL);
            return;
        }
        if (result != null)
        {
            boolean empty;
            try
            {
                String text = result.getText();
                empty = text == null || text.length() == 0;
            }
            catch (Exception e)
            {
                empty = true;
            }
            if (!(empty && myResponse.getEntity() != null))
                myResponse.setEntity(result);
        }
    }
}
