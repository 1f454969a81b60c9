// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.ext.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * Hands servlet requests to a Restlet. The request's base reference is the servlet's own path
 * (scheme, host, context path and servlet path), so routing works on what follows it. The body,
 * Basic credentials and caller address go into the request; status, Server agent, content type and
 * entity of the response go back to the servlet response.
 */
public class ServletAdapter
{
    private final Context myContext = new Context();
    private Restlet myNext;

    /**
     * The servlet context is ignored and the adapter keeps its own empty Context; in Restlet the
     * adapter's context logs through the servlet context.
     */
    public ServletAdapter(ServletContext aServletContext)
    {
    }

    public Context getContext()
    {
        return myContext;
    }

    public Restlet getNext()
    {
        return myNext;
    }

    public void setNext(Restlet aNext)
    {
        myNext = aNext;
    }

    public void service(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
    {
        String url = aRequest.getRequestURL().toString();
        String uri = aRequest.getRequestURI();
        String host = url.endsWith(uri) ? url.substring(0, url.length() - uri.length()) : url;
        String contextPath = aRequest.getContextPath() == null ? "" : aRequest.getContextPath();
        String servletPath = aRequest.getServletPath() == null ? "" : aRequest.getServletPath();
        String query = aRequest.getQueryString();
        String full = url + ((query != null && query.length() > 0) ? "?" + query : "");
        Reference ref = new Reference(host + contextPath + servletPath, full);

        Method method = Method.valueOf(aRequest.getMethod());
        Representation entity = null;
        if (Method.POST.equals(method) || Method.PUT.equals(method) || aRequest.getContentLength() > 0)
        {
            InputStream in = aRequest.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1)
                body.write(b, 0, n);
            // The body is read whole and decoded as UTF-8 whatever charset Content-Type names,
            // while Restlet passes the entity on as a byte stream.
            entity = new StringRepresentation(new String(body.toByteArray(), StandardCharsets.UTF_8),
                    MediaType.valueOf(aRequest.getHeader("Content-Type")));
        }

        Request request = new Request(method, ref, entity);
        request.getClientInfo().setAddress(aRequest.getRemoteAddr());
        String auth = aRequest.getHeader("Authorization");
        if (auth != null && auth.trim().regionMatches(true, 0, "Basic ", 0, 6))
        {
            try
            {
                String pair = new String(Base64.getDecoder().decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                String user = colon == -1 ? pair : pair.substring(0, colon);
                String secret = colon == -1 ? "" : pair.substring(colon + 1);
                request.setChallengeResponse(new ChallengeResponse(user, secret.toCharArray()));
            }
            catch (IllegalArgumentException e)
            {
                // not Base64: no credentials
            }
        }
        else if (aRequest.getRemoteUser() != null)
        {
            request.setChallengeResponse(new ChallengeResponse(aRequest.getRemoteUser(), new char[0]));
        }

        Response response = new Response(request);
        if (myNext == null)
            response.setStatus(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND);
        else
            myNext.handle(request, response);

        aResponse.setStatus(response.getStatus().getCode());
        if (response.getServerInfo().getAgent() != null)
            aResponse.setHeader("Server", response.getServerInfo().getAgent());
        Representation out = response.getEntity();
        int code = response.getStatus().getCode();
        byte[] data = new byte[0];
        if (out != null && code != 204 && code != 304)
        {
            String text = out.getText();
            data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
            // The charset sent is always UTF-8, matching the encoding used above; Restlet takes
            // the charset from the representation instead.
            if (out.getMediaType() != null)
                aResponse.setContentType(out.getMediaType().getName() + "; charset=UTF-8");
        }
        aResponse.setContentLength(data.length);
        if (data.length > 0)
        {
            OutputStream os = aResponse.getOutputStream();
            os.write(data);
            os.flush();
        }
    }
}
