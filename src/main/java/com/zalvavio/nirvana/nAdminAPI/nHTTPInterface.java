/*
 * Holds the admin-side settings of an HTTP interface: HTTP 1.1 and WebSocket switches, native
 * comet, long-poll delays, CORS origins and credentials, gzip, custom headers and plugin
 * configurations. An instance is either created with defaults by the public constructors or
 * rebuilt from a stored fHTTPConfig together with its interface manager, and convert writes the
 * fields back into a new fHTTPConfig. getJavascriptConfigEntry copies the same settings into an
 * XML binding object built through ObjectFactory. Custom headers are stored in their fHTTPConfig
 * form and wrapped or unwrapped as nCustomHeader at the accessors.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.drivers.configuration.fCustomHeader;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;
import com.zalvavio.nirvana.nAdminAPI.xml.CustomHeadersConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.JavascriptConfigEntryType;
import com.zalvavio.nirvana.nAdminAPI.xml.ObjectFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A HTTP interface
 */
public class nHTTPInterface extends nInterface
{
    /**
     * Plugin configurations, each a named mount point holding key/value entries; convert turns
     * each into an fPluginConfig.
     */
    private Vector<nPluginConfiguration> plugin = new Vector<nPluginConfiguration>();
    /**
     * Starts false; the public constructors turn it on, the fHTTPConfig constructor copies it, and
     * the other two protected constructors leave it false.
     */
    private boolean isHTTP_11_Enabled;
    private boolean isWebSocketEnabled = true;
    /**
     * Long-poll delays kept as boxed Longs with defaults of 100 and 25000; the setters accept
     * null, which is then passed on as is to the XML entry and to fHTTPConfig.
     */
    private Long AjaxLPActiveDelay = 100l;
    private Long AjaxLPIdleDelay = 25000l;
    protected boolean nativeCometAllowed = true;
    /**
     * Kept in fHTTPConfig's header type; getCustomHeaders and setCustomHeaders convert to and from
     * nCustomHeader.
     */
    private ArrayList<fCustomHeader> myCustomHeaders = new ArrayList<fCustomHeader>();
    private String myAllowedOrigins;
    private boolean myAllowCrossOriginCredentials;
    /**
     * Gzip is off by default; this threshold, 1000 by default, is still kept and written out
     * whether or not gzip is enabled.
     */
    private int myMinimumBytesBeforeGZIP = 1000;
    private boolean myEnableGZIP;
    
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.32 $";
    
    /**
     * Create a new instance
     *            
     * @param name the external name of the interface
     * @param port the port number that the interface is to listen for connections on
     * @throws nAdminIllegalArgumentException 
     */    
    public nHTTPInterface(String name, int port) throws nAdminIllegalArgumentException
    {
        // Delegates with the interface enabled.
        this(name,port,true);
    }    
    
    /**
     * Create a new instance.
     *            
     * @param name the external name of the interface
     * @param port the port number that the interface is to listen for connections on
     * @param enabled determines if the interface is enabled
     * @throws nAdminIllegalArgumentException 
     */    
    public nHTTPInterface(String name, int port, boolean enabled) throws nAdminIllegalArgumentException
    {
        // In the argument order used by the five-argument constructor below, "unassigned" goes in
        // the name position, "nhp" in the config position and the caller's name in the adapter
        // position.
        super("unassigned","nhp",name,port,enabled);
        this.isHTTP_11_Enabled = true;        
    }

    /**
     * Returns the stored vector itself, so changes made through it are what convert later writes
     * out.
     */
    public Vector getPlugin() 
    {
        return plugin;
    }

    /**
     * Replaces the whole list; convert reads each element as an nPluginConfiguration.
     */
    public void setPlugin(Vector plugin) 
    {
        this.plugin = plugin;
    }

    public boolean isHTTP_1_1_Enabled() 
    {
        return isHTTP_11_Enabled;
    }

    public void enabled_HTTP_1_1(boolean enabled) 
    {
        isHTTP_11_Enabled = enabled;
    }

    public boolean isWebSocketEnabled() 
    {
        return isWebSocketEnabled;
    }

    public void enabledWebSockets(boolean isWebSocket) 
    {
        isWebSocketEnabled = isWebSocket;
    }

    public Long getAjaxLPActiveDelay() 
    {
        return AjaxLPActiveDelay;
    }

    public void setAjaxLPActiveDelay(Long ajaxLPActiveDelay) 
    {
        AjaxLPActiveDelay = ajaxLPActiveDelay;
    }

    public Long getAjaxLPIdleDelay() 
    {
        return AjaxLPIdleDelay;
    }

    public void setAjaxLPIdleDelay(Long ajaxLPIdleDelay) 
    {
        AjaxLPIdleDelay = ajaxLPIdleDelay;
    }
    
    /**
     * Builds a new list on every call, wrapping each stored header, so adding to or removing from
     * the returned list does not change this interface; setCustomHeaders must be called to store
     * changes.
     */
    public ArrayList<nCustomHeader> getCustomHeaders()
    {
        ArrayList<nCustomHeader> headers = new ArrayList<nCustomHeader>();
        
        for(fCustomHeader header: myCustomHeaders)
        {
            headers.add(new nCustomHeader(header));
        }
        
        return headers;
    }
    
    /**
     * The iterator is taken before clearing, so a null list throws before the stored headers are
     * lost; otherwise the old headers are replaced by the unwrapped ones in list order.
     */
    public void setCustomHeaders(ArrayList<nCustomHeader> customHeaders)
    {
        Iterator<nCustomHeader> itr = customHeaders.iterator();
        
        myCustomHeaders.clear();
        while(itr.hasNext())
        {
            myCustomHeaders.add(itr.next().getHeader());
        }
    }
    
    public boolean isNativeCometAllowed()
    {
        return nativeCometAllowed;
    }

    public void setNativeCometAllowed(boolean nativeCometAllowed)
    {
        this.nativeCometAllowed = nativeCometAllowed;
    }
    
    public String getAllowedOrigins()
    {
        return myAllowedOrigins;
    }
    
    public void setAllowedOrigins(String allowedOrigins)
    {
        myAllowedOrigins = allowedOrigins;
    }
    
    public boolean isAllowCrossOriginCredentials()
    {
        return myAllowCrossOriginCredentials;
    }
    
    public void setAllowCrossOriginCredentials(boolean allowCredentials)
    {
        myAllowCrossOriginCredentials = allowCredentials;
    }
    
    public boolean isEnableGZIP()
    {
        return myEnableGZIP;
    }

    public void setEnableGZIP(boolean enableGZIP)
    {
        myEnableGZIP = enableGZIP;
    }
    
    public int getMinimumBytesBeforeGZIP()
    {
        return myMinimumBytesBeforeGZIP;
    }
    
    public void setMinimumBytesBeforeGZIP(int minimumBytesBeforeGZIP)
    {
        myMinimumBytesBeforeGZIP = minimumBytesBeforeGZIP;
    }

    /**
     * Builds a fresh XML entry on each call from the getters, so it reflects the current settings
     * including the CORS and gzip fields.
     */
    public JavascriptConfigEntryType getJavascriptConfigEntry()
    {
        ObjectFactory objectF = new ObjectFactory();
        JavascriptConfigEntryType javascriptEntry = objectF.createJavascriptConfigEntryType();
        
        javascriptEntry.setEnableWebSockets(isWebSocketEnabled());
        javascriptEntry.setEnableJavaScript(isNativeCometAllowed());
        javascriptEntry.setAjaxLPActiveDelay(getAjaxLPActiveDelay());
        javascriptEntry.setAjaxLPIdleDelay(getAjaxLPIdleDelay());
        javascriptEntry.setCORSAllowCredentials(isAllowCrossOriginCredentials());
        javascriptEntry.setEnableGZipLP(isEnableGZIP());
        javascriptEntry.setCORSAllowedOrigins(getAllowedOrigins());
        javascriptEntry.setMinimumBytesBeforeGZIP(getMinimumBytesBeforeGZIP());
        
        // Headers are appended to the list obtained from the entry, one binding object per
        // nCustomHeader carrying its key, value and user agents.
        List<CustomHeadersConfigEntryType> entryList = javascriptEntry.getCustomHeadersConfig();
        
        ArrayList<nCustomHeader> headers = getCustomHeaders();
        if(headers != null && headers.size() > 0)
        {
            for(int i = 0; i < headers.size(); i++)
            {
                nCustomHeader entry = headers.get(i);
                CustomHeadersConfigEntryType header = objectF.createCustomHeadersConfigEntryType();
                
                header.setKey(entry.getKey());
                header.setValue(entry.getValue());
                header.setUserAgents(entry.getUserAgents());
                
                entryList.add(header);
            }
        }
        
        return javascriptEntry;
    }
    
    /**
     * Leaves every field at its declared default, with HTTP 1.1 off.
     */
    protected nHTTPInterface()
    {
    }
    
    protected nHTTPInterface(String name, String config, String adapter, int port, boolean enabled) throws nAdminIllegalArgumentException
    {
        super(name, config, adapter, port, enabled);
    }
    
    /**
     * Copies each setting from the loaded config, then rebuilds every plugin configuration, taking
     * entry descriptions from the parent manager's matching plugin definition.
     */
    protected nHTTPInterface(fHTTPConfig config, nInterfaceManager parent) throws nAdminIllegalArgumentException
    {
        super(config, parent);
        
        this.isHTTP_11_Enabled = config.isHTTP11Enabled();
        this.isWebSocketEnabled = config.isWebSocketEnabled();
        this.nativeCometAllowed = config.isNativeCometAllowed();
        this.AjaxLPActiveDelay = config.getAjaxLPActiveDelay();
        this.AjaxLPIdleDelay = config.getAjaxLPIdleDelay();
        this.myCustomHeaders = config.getCustomHeaders();
        this.myAllowedOrigins = config.getAllowedOrigins();
        this.myAllowCrossOriginCredentials = config.isAllowCrossOriginCredentials();
        this.myEnableGZIP = config.getEnableGZIP();
        this.myMinimumBytesBeforeGZIP = config.getMinimumBytesBeforeGZIP();
        
        Vector pluginConfig = config.getPlugin();
        
        Vector nInterfacePluginConfigs = parent.getPluginConfiguration();
        
        for (int i = 0; i < pluginConfig.size(); i++) 
        {
            fPluginConfig fpc = (fPluginConfig) pluginConfig.elementAt(i);
            nPluginConfiguration pc = new nPluginConfiguration(fpc.getName(), fpc.getMount());
            
            Hashtable nested = fpc.getConfig();
            
            // The first definition whose name matches ignoring case wins; when none matches,
            // entries get an empty description.
            nInterfacePluginConfiguration nInterfacePluginConfig = null;
            for(int j = 0; j<nInterfacePluginConfigs.size(); j++)
            {
            	nInterfacePluginConfiguration classPluginConfig = 
            			(nInterfacePluginConfiguration)nInterfacePluginConfigs.elementAt(j);
            	if(classPluginConfig.getName().equalsIgnoreCase(fpc.getName()))
            	{
            		nInterfacePluginConfig = classPluginConfig;
            		break;
            	}
            	
            }
            
            // Each key and value of the plugin's nested table becomes one entry through toString,
            // added in the table's enumeration order.
            for (Enumeration e = nested.keys(); e.hasMoreElements();) 
            {
                String key = e.nextElement().toString();
                String val = nested.get(key).toString();
                nPluginConfigEntry ce = null;
                
                if(nInterfacePluginConfig != null )
                {
                	ce = new nPluginConfigEntry(key, nInterfacePluginConfig.getDescription(key), val);
                }
                else
                {
                	ce = new nPluginConfigEntry(key, "",val);
                }
                
                pc.add(ce);
            }
            
            plugin.addElement(pc);
        }
    }
    
    /** 
     * @see com.zalvavio.nirvana.nAdminAPI.nInterface#convert()
     */
    protected fDriverConfig convert()
    {
        // Only name, adapter and port go to the constructor; the overload below fills in
        // everything else.
        fHTTPConfig config = new fHTTPConfig(getName(), getAdapter(), getPort());
        convert(config);
        
        return config;
    }
    
    /** 
     * Convert nInterface to a fHTTPConfig using type specific conversion.
     * @param config the configuration to populate
     */
    protected void convert(fHTTPConfig config)
    {
        // The base interface fields are written first, then the HTTP-specific ones.
        super.convert(config);
 
        config.setHTTP11Enabled(this.isHTTP_11_Enabled);
        config.setWebSocketEnabled(this.isWebSocketEnabled);
        config.setNativeCometAllowed(this.nativeCometAllowed);
        config.setAjaxLPActiveDelay(this.AjaxLPActiveDelay);
        config.setAjaxLPIdleDelay(this.AjaxLPIdleDelay);
        config.setCustomHeaders(myCustomHeaders);
        config.setAllowedOrigins(myAllowedOrigins);
        config.setAllowCrossOriginCredentials(myAllowCrossOriginCredentials);
        config.setEnableGZIP(myEnableGZIP);
        config.setMinimumBytesBeforeGZIP(myMinimumBytesBeforeGZIP);
        
        // Each plugin becomes an fPluginConfig whose nested table maps entry name to value; entry
        // descriptions are not carried over, so a later reload takes them again from the manager's
        // plugin definitions.
        Vector list = new Vector();
        
        for (int i = 0; i < plugin.size(); i++) 
        {
            nPluginConfiguration nc = plugin.elementAt(i);
            Hashtable nested = new Hashtable();
            for (int j = 0; j < nc.size(); j++) 
            {
                nPluginConfigEntry nce = nc.elementAt(j);
                nested.put(nce.getName(), nce.getValue());
            }
            fPluginConfig pc = new fPluginConfig(nc.getName(), nc.getMountPoint(), nested);
            list.addElement(pc);
        }
        config.setPlugin(list);
    }
}
