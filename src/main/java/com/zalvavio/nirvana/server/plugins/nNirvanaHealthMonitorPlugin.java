/*
 * Serves a single health monitor servlet through the servlet plugin machinery. Setting the mount
 * builds and registers that servlet at once, so later lookups return the cached instance. The
 * plugin declares no configuration names and adds no default properties.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.nirvana.server.plugins.modules.healthmonitor.HealthMonitorServlet;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nServletConfig;

import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * A plugin that exposes the health monitor HTTP endpoint
 */
public class nNirvanaHealthMonitorPlugin extends nServletPlugin {

    public nNirvanaHealthMonitorPlugin() {
    	super();
    }
    
    @Override
    public nPlugin makeInstance() {
        return new nNirvanaHealthMonitorPlugin();
    }

    @Override
    public void setMount(String theMount) {
        super.setMount(theMount);
        // Builds the servlet as soon as the mount is known; the argument is null because this
        // lookup ignores it.
        locateServlet(null);
    }

    @Override
    public String getName() {
        return "Health Monitor Plugin";
    }

    @Override
    public String getDescription() {
        return "Health monitor HTTP endpoint";
    }
    
    @Override
    public Hashtable getConfigurationNames() {
    	return new Hashtable();
    }
    
    @Override
    protected void putMissingProps(Hashtable<String, String> theDefaultProps) {
    	
    }
    
    /**
     * The servlet is cached in myLoadedClasses under its class name, so only the first call
     * creates the context and runs init. The method is synchronized, so concurrent first calls
     * cannot register it twice. If init throws, the error is only logged and the config already
     * stored is still returned.
     */
    @Override
    protected synchronized Servlet locateServlet(String theReq) {
    	HealthMonitorServlet s=null;
        String loadClassName = HealthMonitorServlet.class.getName();
        nServletConfig servletconfig = myLoadedClasses.get(loadClassName);
        try {
            if (servletconfig == null) {
            	s = HealthMonitorServlet.getInstance();
                ServletContext sc = createContext(loadClassName);
                
                servletconfig = new nServletConfig(s, loadClassName, -1L, sc);
                myLoadedClasses.put(loadClassName, servletconfig);
                s.init(servletconfig);            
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
}
