/*
 * Hosts two graphing servlets under this plugin's mount. The path after the mount must equal the
 * alias nvgProd or nvgWizard, ignoring case; any other path gets 404. init overrides three
 * class-loading options with false on a copy of the settings before the parent sees them. It also
 * stores BackgroundImage in a static field of nGraphRenderer. locateServlet creates servlets on
 * first use, gives each a context with SessionTimeout and caches it by alias.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.nirvana.server.plugins.modules.Authentication;
import com.zalvavio.nirvana.server.plugins.modules.graphing.nGraphRenderer;
import com.zalvavio.nirvana.server.plugins.modules.graphing.nGraphicsProducer;
import com.zalvavio.nirvana.server.plugins.modules.graphing.nGraphicsWizard;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nServletConfig;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

public class nGraphEnginePlugin extends nServletPlugin
{
    /**
     * Maps each alias, meaning the whole path after the mount, to the servlet class that
     * locateServlet instantiates.
     */
    private Hashtable myAliasLookup = new Hashtable();
    
    @SuppressWarnings("unchecked")
    public nGraphEnginePlugin()
    {
        myAliasLookup.put("nvgProd",nGraphicsProducer.class);
        myAliasLookup.put("nvgWizard",nGraphicsWizard.class);
    }
    
    public nPlugin makeInstance()
    {
        return new nGraphEnginePlugin();
    }
    
    public void init(Hashtable<String, String> settings)
    {
        // Working on a copy leaves the caller's table unchanged, while these three keys override
        // whatever it set.
        Hashtable<String,String> ht = new Hashtable<String,String>(settings);
        ht.put("EnforceConfigFile","false");
        ht.put("EnableClassReload","false");
        
        ht.put("EnforceStrictClassLoader","false");
        super.init(ht);
        if (settings.containsKey("BackgroundImage"))
        {
            // The field is static, so the most recent init of any instance decides the image for
            // every renderer.
            nGraphRenderer.myBackgroundImageName = settings.get("BackgroundImage").toString();
        }
    }
    
    protected void serviceRequest(nHTTPInputStream httpreq, nHTTPOutputStream httpresp)
    {
        boolean found = false;
        // With mount "/graph/", the path "/graph/nvgprod" matches nvgProd because case is ignored,
        // but "/graph/nvgProd/x" matches nothing and gets 404.
        String tmpUrlStr = httpreq.getRelativePath().substring(myMount.length());
        Enumeration aliases = myAliasLookup.keys();
        while(aliases.hasMoreElements())
        {
            String alias = aliases.nextElement().toString();
            if (alias.equalsIgnoreCase(tmpUrlStr))
            {
                // The request and response go to the parent's dispatch as they are, with no
                // buffering or finalising done here.
                super.serviceRequest(httpreq, httpresp);
                found = true;
            }
        }
        
        if (!found)
        {
            try
            {
                httpresp.setStatusCode(404);
            }
            catch (IOException e)
            {
            }
        }
    }
    
    public void destroy()
    {
        super.destroy();
    }
    
    public void setMount(String mount)
    {
        super.setMount(mount);
        this.locateServlet(mount+"graph");
    }
    
    public String getName()
    {
        return "GraphicEngine";
    }
    
    public String getDescription()
    {
        return "Graphic Engine plugin";
    }
    @SuppressWarnings("unchecked")
    protected synchronized Servlet locateServlet(String name)
    {
        // The whole remainder after the mount is used as the key, with no split at '/'. For
        // example, mount "/graph/" and name "/graph/nvgWizard" give "nvgWizard".
        String alias = name.substring(myMount.length());
        // Caching by alias means lookup, creation and init run once per alias. The method is
        // synchronized, so concurrent first calls build one instance.
        nServletConfig config = myLoadedClasses.get(alias);
        if (config == null)
        {
            try
            {
                Class clazz = (Class)myAliasLookup.get(alias);
                Object obj = clazz.newInstance();
                if (obj instanceof Servlet)
                {
                    ServletContext ctx = createContext(alias);
                    ctx.setAttribute("SessionTimeout",myPluginProperties.get("SessionTimeout"));
                    config = new nServletConfig((Servlet)obj,name,-1L,ctx);
                    myLoadedClasses.put(alias,config);
                    ((Servlet)obj).init(config);
                }
            }
            catch(Throwable t)
            {
                // Any failure, including an alias with no class entry, is logged here, and the
                // method then returns null.
                nPluginManager.logPluginException(t);
            }
        }
        if (config != null)
        {
            return config.getServlet();
        }
        return null;
    }

    public Hashtable getConfigurationNames()
    {
        Hashtable<String, String> settings = new Hashtable<String , String>();
        settings.put("MimeType","Name of the file to load the mime type information from");
        settings.put("BackgroundImage", "Name if the image to put in the chart region");
        // Returns whatever Authentication.getConfigurationNames produces after receiving the two
        // graphing entries.
        return Authentication.getConfigurationNames(settings);

    };
}
