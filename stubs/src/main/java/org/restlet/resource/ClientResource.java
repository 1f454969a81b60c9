// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * Client side of a resource at a URI, over HttpURLConnection. A call answered with an error status
 * throws ResourceException; its body stays readable through getResponseEntity.
 */
public class ClientResource
{
    private final String myUri;
    private Representation myResponseEntity;

    public ClientResource(String aUri)
    {
        myUri = aUri;
    }

    public Representation options()
    {
        return call(Method.OPTIONS, null, null);
    }

    public Representation get(MediaType anAccepted)
    {
        return call(Method.GET, null, anAccepted);
    }

    public Representation post(Representation anEntity, MediaType anAccepted)
    {
        return call(Method.POST, anEntity, anAccepted);
    }

    public Representation put(Representation anEntity, MediaType anAccepted)
    {
        return call(Method.PUT, anEntity, anAccepted);
    }

    public Representation getResponseEntity()
    {
        return myResponseEntity;
    }

    private Representation call(Method aMethod, Representation anEntity, MediaType anAccepted)
    {
        try
        {
            HttpURLConnection con = (HttpURLConnection) new URL(myUri).openConnection();
            con.setRequestMethod(aMethod.getName());
            if (anAccepted != null)
                con.setRequestProperty("Accept", anAccepted.getName());
            if (anEntity != null)
            {
                byte[] body = anEntity.getText() == null ? new byte[0] : anEntity.getText().getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                if (anEntity.getMediaType() != null)
                    con.setRequestProperty("Content-Type", anEntity.getMediaType().getName());
                con.setFixedLengthStreamingMode(body.length);
                OutputStream out = con.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = con.getResponseCode();
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1)
                    buffer.write(b, 0, n);
                in.close();
            }
            // The whole body is read at once and decoded as UTF-8, whatever character set the
            // response declares; Restlet keeps the response entity as a stream with its declared
            // character set.
            myResponseEntity = new StringRepresentation(new String(buffer.toByteArray(), StandardCharsets.UTF_8),
                    MediaType.valueOf(con.getContentType()));
            if (code >= 400)
                throw new ResourceException(Status.valueOf(code));
            return myResponseEntity;
        }
        catch (IOException e)
        {
            // A connection or I/O failure becomes status 500 here; Restlet reports such failures
            // with its connector error statuses (1000 to 1002) instead.
            throw new ResourceException(e);
        }
    }
}
