// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * A stand-alone container: HTTP server connectors (on the JDK's built-in HTTP server) and a
 * default host to which restlets are attached under a path.
 */
public class Component
{
    /**
     * Only ports are kept here, and start opens one JDK HTTP server on each; Restlet instead
     * builds a server connector chosen by the protocol given to add.
     */
    private final ServerList myServers = new ServerList();
    private final VirtualHost myDefaultHost = new VirtualHost();
    private final List<HttpServer> myRunning = new ArrayList<HttpServer>();

    public ServerList getServers()
    {
        return myServers;
    }

    public VirtualHost getDefaultHost()
    {
        return myDefaultHost;
    }

    public synchronized void start() throws Exception
    {
        for (int port : myServers.myPorts)
        {
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", this::serve);
            server.start();
            myRunning.add(server);
        }
    }

    public synchronized void stop()
    {
        for (HttpServer server : myRunning)
            server.stop(0);
        myRunning.clear();
    }

    private void serve(HttpExchange anExchange) throws IOException
    {
        try
        {
            String host = anExchange.getRequestHeaders().getFirst("Host");
            if (host == null)
                host = "localhost";
            String full = "http://" + host + anExchange.getRequestURI().toString();
            String base = "http://" + host + myDefaultHost.myPath;
            InputStream in = anExchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1)
                body.write(b, 0, n);
            // The body is read whole and decoded as UTF-8 whatever charset Content-Type names,
            // while Restlet passes the entity on as a byte stream.
            Representation entity = body.size() == 0 ? null : new StringRepresentation(
                    new String(body.toByteArray(), StandardCharsets.UTF_8),
                    MediaType.valueOf(anExchange.getRequestHeaders().getFirst("Content-Type")));
            Request request = new Request(org.restlet.data.Method.valueOf(anExchange.getRequestMethod()), new Reference(base, full), entity);
            request.getClientInfo().setAddress(anExchange.getRemoteAddress().getAddress().getHostAddress());
            Response response = new Response(request);
            if (myDefaultHost.myTarget == null)
                response.setStatus(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND);
            else
                myDefaultHost.myTarget.handle(request, response);
            byte[] data = new byte[0];
            if (response.getEntity() != null && response.getEntity().getText() != null)
            {
                data = response.getEntity().getText().getBytes(StandardCharsets.UTF_8);
                if (response.getEntity().getMediaType() != null)
                    anExchange.getResponseHeaders().set("Content-Type", response.getEntity().getMediaType().getName());
            }
            if (response.getServerInfo().getAgent() != null)
                anExchange.getResponseHeaders().set("Server", response.getServerInfo().getAgent());
            anExchange.sendResponseHeaders(response.getStatus().getCode(), data.length == 0 ? -1 : data.length);
            if (data.length > 0)
            {
                OutputStream os = anExchange.getResponseBody();
                os.write(data);
                os.close();
            }
        }
        catch (RuntimeException | Error e)
        {
            // an unhandled failure of the restlet is answered 500 and logged, not a dropped connection
            e.printStackTrace();
            anExchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            anExchange.close();
        }
    }

    /**
     * The server connectors of a component
     */
    public static class ServerList
    {
        private final List<Integer> myPorts = new ArrayList<Integer>();

        /**
         * The protocol is ignored, so every port gets a plain HTTP server.
         */
        public void add(Protocol aProtocol, int aPort)
        {
            myPorts.add(aPort);
        }
    }

    /**
     * The host requests arrive at; one restlet is attached to it under a path
     */
    public static class VirtualHost
    {
        private String myPath = "";
        private Restlet myTarget;

        /**
         * Each call replaces the single path and restlet, so only the last attachment is served;
         * in Restlet the default host is a router that keeps every attachment.
         */
        public void attach(String aPath, Restlet aTarget)
        {
            myPath = aPath == null ? "" : aPath;
            myTarget = aTarget;
        }
    }
}
