package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;

public class fURLHelper implements fHTTPSettingsFactory
{
    
    /**
     * Default constructor
     */
    public fURLHelper()
    {
    }
    
    /**
     * Allows the factory to try and set parameters that are delegate specific on the HttpURLConnection
     * @param aCon - the URL connection
     * @param aTimeout - the requested session timeout
     */
    public void setParameters(HttpURLConnection aCon, int aTimeout)
    {
        // Only the read timeout is applied, in milliseconds. A value of 0 means reads never time
        // out.
        aCon.setReadTimeout(aTimeout);
    }
    
    /**
     * Generate the proxy information
     * @param aHost - the target URL
     * @return The proxy information for the specified URL
     */
    public fProxyInfo getProxyInfo(URL aHost) 
    {
        try
        {
            // Only the first proxy the default selector returns for this URL is used.
            List<?> proxies = ProxySelector.getDefault().select(aHost.toURI());
            if (proxies.size() <=0) return null;
            else
            {
                Proxy p = (Proxy) proxies.get(0);
                // A DIRECT entry means no proxy, reported as null just like an empty list.
                if (p.type() == Proxy.Type.DIRECT) return null;
                else
                {
                    InetSocketAddress sa = (InetSocketAddress) p.address();
                    return new fProxyInfo(sa.getHostName(), sa.getPort());
                }
            }
        }
        catch (Throwable t)
        {
            return null;
        }
    }

}
