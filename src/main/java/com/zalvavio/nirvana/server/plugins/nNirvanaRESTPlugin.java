/*
 * Forwards requests under the mount to servlets chosen by the first path segment after the mount,
 * looked up in an alias table that holds only "API". init reads EnableStatus, IncludeTypeInfo and
 * NamespaceRoot. setMount then creates the API servlet, passing those settings as ServletContext
 * attributes. serviceRequest checks the path against the aliases, buffers the response and hands
 * it to the parent servlet handling, or sets 404 when no alias matches.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.nirvana.server.plugins.modules.Authentication;
import com.zalvavio.nirvana.server.plugins.modules.REST.APIServlet;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nServletConfig;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * nNirvanaRESTPlugin acts as a REST interface into the nirvana server's
 * namespace and data.
 * 
 *
 */
public class nNirvanaRESTPlugin extends nServletPlugin {
    /**
     * Maps a path segment to the servlet class that locateServlet creates by reflection.
     */
    private Hashtable     myAliasLookup;
    private String        enableStatus     = null;
    private String IncludeTypeInfo = null;
    protected boolean     setAuth          = false;
    private String myRoot;
    /**
     * Instantiates an nNirvanaRESTPlugin object
     */
    public nNirvanaRESTPlugin() {
        super();
        myAliasLookup = new Hashtable();
        myAliasLookup.put("API", APIServlet.class);
    }
    /**
     * Used by the plugin framework. The nNirvanaRESTPlugin object has to create 
     * an instance of itself when it asks for it to do so.
     * 
     * @return An instance of itself
     */
    @Override
    public nPlugin makeInstance() {
        return new nNirvanaRESTPlugin();
    }
    /**
     * Used by the plugin home to initialise the class.
     */
    @Override
    public void init(Hashtable<String, String> theInitParams) {
        super.init(theInitParams);
        if (theInitParams.containsKey("EnableStatus")) {
            enableStatus = theInitParams.get("EnableStatus").toString();
        }
        if (theInitParams.containsKey("IncludeTypeInfo")) {
        	IncludeTypeInfo = theInitParams.get("IncludeTypeInfo").toString();
        }
        // A value whose trimmed length is 0 or 1, such as "" or "/", becomes "/" and is written
        // back into the parameter table. Otherwise the untrimmed value is kept.
        if (theInitParams.containsKey("NamespaceRoot")) {
        	String rtemp = theInitParams.get("NamespaceRoot").toString();
        	if (rtemp.trim().length() > 1) {
        		myRoot = rtemp;
        	} else {
        		myRoot = "/";
        		theInitParams.put("NamespaceRoot", "/");
        	}
        }
    }
    @Override
    protected void serviceRequest(nHTTPInputStream theReq, nHTTPOutputStream theRes) {
        // Strips the mount prefix, so mount "/rest/" and path "/rest/API/x" give "API/x", which
        // matches alias "API".
        String uri = theReq.getRelativePath().substring(myMount.length());
        Enumeration aliasLookupRows = myAliasLookup.keys();
        boolean foundRow = false;
        while (aliasLookupRows.hasMoreElements()) {
            String row = aliasLookupRows.nextElement().toString();
            if (uri.startsWith(row)) {
                // Content length mode and buffering are set before delegating. finaliseRequest
                // runs in finally so buffered output is completed even if servicing throws, and
                // its IOException is ignored.
                theRes.setContentLength();
                try {
                    theRes.bufferStream();
                    super.serviceRequest(theReq, theRes);
                } finally {
                    try {
                        theRes.finaliseRequest();
                    } catch (IOException e) {
                    }
                }
                foundRow = true;
            }
        }
        // 404 is sent only when no alias prefix matched the path.
        if (!foundRow) {
            try {
                theRes.setStatusCode(404);
            } catch (IOException e) {
            }
        }
    }
    @Override
    public void destroy() {
        super.destroy();
    }
    @Override
    public void setMount(String mount) {
        super.setMount(mount);
        // Appends "API" to the mount so locateServlet strips the mount back to "API" and creates
        // that servlet now rather than on the first request.
        locateServlet(mount + "API");
    }
    @Override
    public String getName() {
        return "Nirvana REST plugin";
    }
    @Override
    public String getDescription() {
        return "REST interface to the Nirvana servers namespace and data with various representation formats";
    }
    @Override
    protected synchronized Servlet locateServlet(String request) {
        // Keeps only the segment up to the first "/": with mount "/rest/", "/rest/API/events"
        // gives "API", which is also the cache key.
        String localrequest = request.substring(myMount.length());
        if (localrequest.indexOf("/") != -1) {
            localrequest = localrequest.substring(0, localrequest.indexOf("/"));
        }
        nServletConfig servletconfig = myLoadedClasses.get(localrequest);
        try {
            if (servletconfig == null) {
                // An unknown segment gets null from the alias table, so newInstance throws a
                // NullPointerException. It is caught below, logged, and the method returns null.
                Object o = ((Class) myAliasLookup.get(localrequest)).newInstance();
                if (o instanceof Servlet) {
                    ServletContext sc = createContext(localrequest);
                    // Unset EnableStatus and IncludeTypeInfo are passed to the servlet as "false".
                    if (enableStatus != null) {
                        sc.setAttribute("EnableStatus", enableStatus);
                    } else {
                        sc.setAttribute("EnableStatus", "false");
                    }
                    if ( IncludeTypeInfo != null) {
                        sc.setAttribute("IncludeTypeInfo", IncludeTypeInfo);
                    } else {
                        sc.setAttribute("IncludeTypeInfo", "false");
                    }
                    sc.setAttribute("SessionTimeout", myPluginProperties.get("SessionTimeout"));
                    sc.setAttribute("NamespaceRoot", myPluginProperties.get("NamespaceRoot"));
                    // The config is named with the full request string, while the cache key is the
                    // short segment.
                    servletconfig = new nServletConfig((Servlet) o, request, -1L, sc);
                    myLoadedClasses.put(localrequest, servletconfig);
                    ((Servlet) o).init(servletconfig);
                }
            }
        } catch (Throwable exception) {
            nPluginManager.logPluginException(exception);
        }
        if (servletconfig != null) {
            return servletconfig.getServlet();
        } else {
            return null;
        }
    }
    @Override
    public Hashtable getConfigurationNames() {
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("EnableStatus", "Enables the Realm status details, default is disabled for security reasons");
        props.put("SessionTimeout", "Time in seconds to timeout Servlet Sessions when not in use");
        props.put("NamespaceRoot", "Name of the namespace folder to be used as root");
        props.put("IncludeTypeInfo", "Includes type information for event dictionaries");
        // Adds the authentication settings to this plugin's own names.
        return Authentication.getConfigurationNames(props);
    }}
