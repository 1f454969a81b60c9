/*
 * Applies HTTP connection settings and looks up the proxy for a URL through the JVM's default
 * proxy selector.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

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

    public void setParameters( HttpURLConnection con,
                               int timeout )
    {
        // Only the read timeout is set, and the connect timeout is left at the connection's
        // default.
        con.setReadTimeout( timeout );
    }

    public fProxyInfo getProxyInfo( URL u )
    {
        try
        {
            List<Proxy> proxies = ProxySelector.getDefault().select( u.toURI() );
            // Only the first proxy in the list counts; a direct entry, an empty list or any thrown
            // error all give null, meaning no proxy.
            if( proxies.size() > 0 )
            {
                Proxy p = proxies.get( 0 );
                if( p.type() != Proxy.Type.DIRECT )
                {
                    InetSocketAddress addr = (InetSocketAddress) p.address();
                    return new fProxyInfo( addr.getHostName(), addr.getPort() );
                }
            }
            return null;
        }
        catch( Throwable t )
        {
            return null;
        }
    }

}
