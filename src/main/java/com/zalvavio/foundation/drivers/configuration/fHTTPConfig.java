/*
 * Holds the HTTP driver settings on top of the base driver fields: plugins, long-poll delays,
 * custom response headers, CORS origins and the GZIP threshold. writeExternal first derives
 * hasExtraConfig and hasCORSConfig so that the base class packs them into its flag long.
 * readExternal relies on the base read restoring those flags, plus nativeCometAllowed and
 * myEnableGZIP, to know which optional sections follow. The allowed-origins string is parsed
 * lazily into a cached array, which setAllowedOrigins clears.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Access the http configuration for Base.
 *
 */
public class fHTTPConfig  extends fBaseDriverConfig
{

    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.35 $";
   
    /**
     * Written as a count followed by each entry; the read methods append to this vector rather
     * than replacing it.
     */
    private Vector<fPluginConfig> plugins = new Vector<fPluginConfig>();
    /**
     * Defaults are 100 ms active and 60000 ms idle; both are serialized only when
     * nativeCometAllowed is true.
     */
    private Long AjaxLPActiveDelay = 100L;
    private Long AjaxLPIdleDelay = 60000L;
    private ArrayList<fCustomHeader> myCustomHeaders = new ArrayList<fCustomHeader>();
    /**
     * Comma-separated origin list; a value of "*" alone means every origin is allowed.
     */
    private String myAllowedOrigins = "localhost,127.0.0.1";
    private boolean myAllowCrossOriginCredentials = true;
    private int myMinimumBytesBeforeGZIP = 1000;
    /**
     * Cache built by getAllowedOriginsAsArray; it is null until that call, and stays null while
     * all origins are allowed.
     */
    private String[] myAllowedOriginsArray;
    /**
     * Becomes true only after getAllowedOriginsAsArray has seen "*"; setAllowedOrigins resets it.
     */
    private boolean myAllowedOriginsAll;
    
    /**
     * Default constructor
     */
    public fHTTPConfig()
    {
    }

    
    /**
     * @param name
     * @param adapter
     * @param port
     */
    public fHTTPConfig(String name, String adapter, int port)
    {
        this(name, adapter, port, true);
    }


    /**
     * @param name
     * @param adapter
     * @param port
     * @param autoStart
     */
    public fHTTPConfig(String name, String adapter, int port, boolean autoStart)
    {
        super(name, "nhp", adapter, port, autoStart);
    }

    public Vector<fPluginConfig> getPlugin()
    {
        return plugins;
    }

    /**
     * Sets the plugin config
     * @param plugins plugin config
     */
    public void setPlugin(Vector<fPluginConfig> plugins)
    {
        this.plugins = plugins;
    }
    
    /**
     * @return Returns isHTTP1_1Enabled.
     */
    public boolean isHTTP11Enabled()
    {
        return enableHTTP1_1;
    }

    
    /**
     * @param http
     *            set http1.1.
     */
    public void setHTTP11Enabled(boolean http)
    {
        enableHTTP1_1 = http;
    }
    
    public boolean isWebSocketEnabled()
    {
        return enableWebSockets;
    }

    public void setWebSocketEnabled(boolean webSocket)
    {
        enableWebSockets = webSocket;
    }

    public Long getAjaxLPActiveDelay()
    {
        return AjaxLPActiveDelay;
    }

    /**
     * @param activeDelay
     *            Maximum delay time (in ms) that data&#39;s kept waiting
     *            inside active p2p queues
     * @see #setAjaxLPIdleDelay
     */
    public void setAjaxLPActiveDelay(Long activeDelay)
    {
        AjaxLPActiveDelay = activeDelay;
    }

    public Long getAjaxLPIdleDelay()
    {
        return AjaxLPIdleDelay;
    }

    /**
     * @param IdleDelay
     *            Maximum delay time (in ms) that data&#39;s kept waiting
     *            inside idle p2p queues
     * @see #setAjaxLPActiveDelay
     */

    public void setAjaxLPIdleDelay(Long IdleDelay)
    {
        AjaxLPIdleDelay = IdleDelay;
    }
    
    public String getAllowedOrigins()
    {
        return myAllowedOrigins;
    }
    
    public String[] getAllowedOriginsAsArray()
    {
        // Parses at most once per setAllowedOrigins call, and skips parsing when all origins are
        // allowed, the string is null or the array is already cached. For " a.com , b.com" the
        // result is {"a.com", "b.com"}. For "*" the array stays null and isAllowedAllOrigins turns
        // true, so callers must call this method before isAllowedAllOrigins.
        if(!myAllowedOriginsAll && myAllowedOrigins != null && myAllowedOriginsArray == null)
        {
            if(myAllowedOrigins.trim().equals("*"))
            {
                myAllowedOriginsAll = true;
            }
            else
            {
                myAllowedOriginsArray = myAllowedOrigins.split(",");
                for(int i = 0; i < myAllowedOriginsArray.length; i++)
                    myAllowedOriginsArray[i] = myAllowedOriginsArray[i].trim();
            }
        }
        return myAllowedOriginsArray;
    }
    
    public boolean isAllowedAllOrigins()
    {
        // Reports the value cached by getAllowedOriginsAsArray, so after a set it stays false
        // until that method runs again.
        return myAllowedOriginsAll;
    }
    
    public void setAllowedOrigins(String myAllowedOrigins)
    {
        this.myAllowedOrigins = myAllowedOrigins; // Once Inited or updated force a call to getAllowedOriginsAsArray()
        // Clearing both cached fields makes the next getAllowedOriginsAsArray call reparse the new
        // string.
        myAllowedOriginsArray = null;
        myAllowedOriginsAll = false;
    }
    
    public boolean isAllowCrossOriginCredentials()
    {
        return myAllowCrossOriginCredentials;
    }
    
    public void setAllowCrossOriginCredentials(
            boolean myAllowCrossOriginCredentials)
    {
        this.myAllowCrossOriginCredentials = myAllowCrossOriginCredentials;
    }
    
    public boolean getEnableGZIP()
    {
        return myEnableGZIP;
    }
    
    public void setEnableGZIP(boolean myEnableGZIP)
    {
        this.myEnableGZIP = myEnableGZIP;
    }
    
    public int getMinimumBytesBeforeGZIP()
    {
        return myMinimumBytesBeforeGZIP;
    }
    
    public void setMinimumBytesBeforeGZIP(int myMinimumBytesBeforeGZIP)
    {
        this.myMinimumBytesBeforeGZIP = myMinimumBytesBeforeGZIP;
    }
    
    
    public boolean isNativeCometAllowed()
    {
        return nativeCometAllowed;
    }



    public void setNativeCometAllowed(boolean nativeCometAllowed)
    {
        this.nativeCometAllowed = nativeCometAllowed;
    }



    public ArrayList<fCustomHeader> getCustomHeaders()
    {
        return myCustomHeaders;
    }



    public void setCustomHeaders(ArrayList<fCustomHeader> myCustomHeaders)
    {
        this.myCustomHeaders = myCustomHeaders;
    }



    public void writeExternal(fEventOutputStream to) throws IOException
    {
    	// These flags must be set before super.writeExternal runs, because it packs them into the
    	// base flag long that readExternal uses to decide whether the header and CORS sections
    	// exist.
    	hasExtraConfig = (myCustomHeaders != null && myCustomHeaders.size() != 0);
    	hasCORSConfig = (myAllowedOrigins != null && myAllowedOrigins.length() > 0);

        super.writeExternal(to);
        to.writeInt(plugins.size());
        for (int i = 0; i < plugins.size(); i++)
            plugins.elementAt(i).writeExternal(to);
        // Every remaining section is written only when native comet is allowed; with it off, the
        // stream ends after the plugins. readExternal skips the same block because the base read
        // restored the same flag.
        if (nativeCometAllowed)
        {
            // The Long delays are unboxed here, so a null delay throws NullPointerException.
            to.writeLong(getAjaxLPActiveDelay());
            to.writeLong(getAjaxLPIdleDelay());
            // An empty placeholder string keeps the layout fixed; readExternal reads and discards
            // it, as it also does with the placeholder int after the CORS fields.
            to.writeString("");//compat
            
            if (hasExtraConfig)
            {
                to.writeInt(myCustomHeaders.size());
                for (fCustomHeader header : myCustomHeaders)
                {
                    header.writeExternal(to);
                }
            }
            if (hasCORSConfig)
            {
                to.writeString(myAllowedOrigins);
                to.writeBoolean(myAllowCrossOriginCredentials);
                to.writeInt(0); //compat
            }
            // The threshold is written only while GZIP is enabled; with GZIP off, the reader keeps
            // its default of 1000.
            if (myEnableGZIP)
            {
                to.writeInt(getMinimumBytesBeforeGZIP());
            }
            
        }

    }

    public void readExternal(fEventInputStream from) throws IOException, ClassNotFoundException
    {
        // Must run first, because it restores nativeCometAllowed, hasExtraConfig, hasCORSConfig
        // and myEnableGZIP, which gate the optional sections below.
        super.readExternal(from);
        
        int plugCount = from.readInt();

        for (int i = 0; i < plugCount; i++)
        {
            fPluginConfig tmpPlugin = new fPluginConfig();
            tmpPlugin.readExternal(from);
            // Added to the existing vector, so reading into an object that already holds plugins
            // keeps the old ones too.
            plugins.addElement(tmpPlugin);
        }
        if (nativeCometAllowed)
        {
			setAjaxLPActiveDelay(from.readLong());
        	setAjaxLPIdleDelay(from.readLong());
            from.readString();//compat
            
            if (hasExtraConfig)
            {
                int count = from.readInt();
                for(int i = 0; i < count; i++)
                {
                    fCustomHeader header = new fCustomHeader();
                    header.readExternal(from);
                    // Appended to the current list, so headers already present are kept.
                    myCustomHeaders.add(header);
                }
            }
            if (hasCORSConfig)
            {
                // Going through the setter clears the cached origin array, so it is rebuilt from
                // the value just read.
                setAllowedOrigins(from.readString());
                myAllowCrossOriginCredentials = from.readBoolean();
                from.readInt(); //compat
            }
            if (myEnableGZIP)
            {
                setMinimumBytesBeforeGZIP(from.readInt());
            }

        }
    }
    
    public void readOldExternal(fEventInputStream from) throws IOException, ClassNotFoundException
    {
        // Older layout: the base fields come from readOldExternal, followed only by the plugin
        // list, with no comet, header, CORS or GZIP sections.
        super.readOldExternal(from);
        int plugCount = from.readInt();

        for (int i = 0; i < plugCount; i++)
        {
            fPluginConfig tmpPlugin = new fPluginConfig();
            tmpPlugin.readExternal(from);
            plugins.addElement(tmpPlugin);
        }
    }
    
    public void readOrigExternal(fEventInputStream from) throws IOException, ClassNotFoundException
    {
        // Oldest layout: the base fields come from readOrigExternal, which sets fixed defaults
        // such as 8192-byte buffers, followed only by the plugin list.
        super.readOrigExternal(from);
        int plugCount = from.readInt();

        for (int i = 0; i < plugCount; i++)
        {
            fPluginConfig tmpPlugin = new fPluginConfig();
            tmpPlugin.readExternal(from);
            plugins.addElement(tmpPlugin);
        }
    }
    
    /**
     * @param name
     * @param protocol
     * @param adapter
     * @param port
     * @param autoStart
     */
    protected fHTTPConfig(String name, String protocol, String adapter, int port, boolean autoStart)
    {
        // Lets a subclass pass its own protocol string instead of the "nhp" used by the public
        // constructors.
        super(name, protocol, adapter, port, autoStart);
    }

}
