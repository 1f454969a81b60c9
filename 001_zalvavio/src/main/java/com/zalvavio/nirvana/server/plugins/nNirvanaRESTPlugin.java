/*
 * Serves a REST servlet under this plugin's mount. One alias, API, maps to APIServlet.
 * locateServlet creates that servlet on first use, gives it a servlet context filled from the
 * plugin's settings and caches it in myLoadedClasses. serviceRequest removes the mount from the
 * request path. A path that starts with the alias goes through the inherited servlet dispatch on a
 * buffered response; any other path gets 404. The settings that init reads are copied into the
 * context only when the servlet is created, so values that change after that never reach it.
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

public class nNirvanaRESTPlugin extends nServletPlugin
{
    /**
     * Maps an alias, meaning the text after the mount, to the servlet class that locateServlet
     * instantiates for it. The constructor fills it, and it is not changed afterwards.
     */
    private Hashtable myAliasLookup;
    /**
     * Holds the EnableStatus setting as given. When it is null, locateServlet puts "false" into
     * the servlet context instead.
     */
    private String enableStatus = null;
    private String IncludeTypeInfo = null;
    protected boolean setAuth = false;
    /**
     * Set by init when a NamespaceRoot setting is present. A value whose trimmed length is 0 or 1
     * becomes "/".
     */
    private String myRoot;

    
    public nNirvanaRESTPlugin()
    {
	super();
	myAliasLookup = new Hashtable ();
	myAliasLookup.put("API",APIServlet.class);
    }

    @Override
    public nPlugin makeInstance()
    {
	return new nNirvanaRESTPlugin();
    }

    @Override
    public void init(Hashtable<String, String> settings)
    {
	super.init(settings);
	if (settings.containsKey("EnableStatus"))
	{
	    enableStatus = (String)settings.get("EnableStatus").toString();
	}
	if (settings.containsKey("IncludeTypeInfo"))
	{
	    IncludeTypeInfo = (String) settings.get("IncludeTypeInfo").toString();
	}
	if (settings.containsKey("NamespaceRoot"))
	{
	    String namespaceRoot = (String)settings.get("NamespaceRoot").toString();
	    // A value of "" or "x" becomes "/", while "/ns" is kept as it is. The settings table is
	    // rewritten too, so later readers of the same table see the normalised root.
	    if (namespaceRoot.trim().length() > 1)
	    {
		myRoot = namespaceRoot;
	    }
	    else
	    {
		myRoot = "/";
		settings.put("NamespaceRoot","/");
	    }
	}
	
    }

    @Override
    protected void serviceRequest(nHTTPInputStream req, nHTTPOutputStream resp)
    {
	boolean found = false;
	// With mount "/rest/" and path "/rest/API/ns/chan", this gives "API/ns/chan", which matches
	// the alias "API" by prefix.
	String pathStr = req.getRelativePath().substring(myMount.length());
	Enumeration aliases = myAliasLookup.keys();
	while (aliases.hasMoreElements())
	{
	    String alias = aliases.nextElement().toString();
	    if (pathStr.startsWith(alias))
	    {
		// The response gets a content length and is buffered before the servlet writes to it. The
		// finally block finalises it even if the servlet throws, and it drops any IOException
		// raised at that point.
		resp.setContentLength();
		try
		{
		    resp.bufferStream();
		    super.serviceRequest(req, resp);
		}
		finally
		{
                    try
                    {
                        resp.finaliseRequest();
                    }
                    catch (IOException e)
                    {
                    }
		}
		found = true;
	    }
	}

	// Any path that no alias prefixes, including an empty one, ends here with 404.
	if (!found)
	{
	    try
	    {
		resp.setStatusCode(404);
	    }
	    catch (IOException e)
	    {
	    }
	}
    }

    @Override
    public void destroy()
    {
	super.destroy();
    }

    @Override
    public void setMount(String mount)
    {
	super.setMount(mount);
	// Creates the API servlet as soon as the mount is known. locateServlet removes the mount
	// again, which leaves the alias "API".
	this.locateServlet(mount+"API");
    }

    @Override
    public String getName()
    {
	return "Nirvana REST plugin";
    }

    @Override
    public String getDescription()
    {
	return "REST interface to the Nirvana servers namespace and data with various representation formats";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected synchronized Servlet locateServlet(String name)
    {
	// The alias is the first segment after the mount. For example, mount "/rest/" and name
	// "/rest/API/ns/chan" give "API".
	String alias = name.substring(myMount.length());
	if (alias.indexOf("/") != -1)
	{
	    alias = alias.substring(0, alias.indexOf("/"));
	}
	// The cache is keyed by alias, so class lookup, instantiation and init run once per alias. The
	// method is synchronized, so two concurrent first calls cannot both create the servlet.
	nServletConfig config = (nServletConfig) myLoadedClasses.get(alias);
	if (config == null)
	{
	    try
	    {
		// An alias with no entry here makes clazz null, so newInstance throws. The catch below
		// logs the exception, and the method returns null.
		Class clazz = (Class) myAliasLookup.get(alias);
		Object obj = clazz.newInstance();
		if (obj instanceof Servlet)
		{
		    ServletContext ctx = createContext(alias);
		    // EnableStatus and IncludeTypeInfo default to the string "false" when init saw no such
		    // setting.
		    if (this.enableStatus != null)
		    {
			ctx.setAttribute("EnableStatus",enableStatus);
		    }
		    else
		    {
			ctx.setAttribute("EnableStatus","false");
		    }
		    if (this.IncludeTypeInfo != null){
			ctx.setAttribute("IncludeTypeInfo",IncludeTypeInfo);
		    }
		    else{
			ctx.setAttribute("IncludeTypeInfo","false");
		    }
		    ctx.setAttribute("SessionTimeout",myPluginProperties.get("SessionTimeout"));
		    ctx.setAttribute("NamespaceRoot",myPluginProperties.get("NamespaceRoot"));
		    config = new nServletConfig((Servlet) obj, name, -1L, ctx);
		    myLoadedClasses.put(alias, config);
		    ((Servlet) obj).init(config);
		}
	    }
	    catch (Throwable t)
	    {
		nPluginManager.logPluginException(t);
	    }
	}
	if (config != null)
	{
	    return config.getServlet();
	}
	return null;
    }

    @Override
    public Hashtable getConfigurationNames()
    {
	Hashtable<String, String> settings = new Hashtable<String, String>();
	settings.put("EnableStatus", "Enables the Realm status details, default is disabled for security reasons");
	settings.put("SessionTimeout", "Time in seconds to timeout Servlet Sessions when not in use");
	settings.put("NamespaceRoot", "Name of the namespace folder to be used as root");
	settings.put("IncludeTypeInfo", "Includes type information for event dictionaries");
	// The returned table is whatever Authentication.getConfigurationNames gives back after
	// receiving these four plugin-specific entries.
	return Authentication.getConfigurationNames(settings);

    }
}
