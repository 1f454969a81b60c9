/*
 * Rewrites proxied responses so links and cookies point under a local mount. rewriteURL adjusts
 * the Set-Cookie path in the header table, then builds a helper whose parse runs the parser's
 * patterns over the body and replaces the remote host name with the local one; URLDecode wraps
 * URLDecoder with UTF-8 as default.
 */
package com.zalvavio.nirvana.server.plugins;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

public class nURLRewriteHelper
{
    private final nURLRewriteParser myParser;
    private final String myRemoteHost;
    private final String myLocalHost;
    private final String myMount;
    private String myData;

    /**
     * One leading and one trailing '/' are removed when longer than one character: "/app/" becomes
     * "app", "/" stays. Bytes are decoded with the platform default charset and parse re-encodes
     * with it.
     */
    protected nURLRewriteHelper(String localHost, String remoteHost, String mount, byte[] data, nURLRewriteParser parser) throws Exception
    {
        myLocalHost = localHost;
        myRemoteHost = remoteHost;
        String tmpMount = mount;
        if (tmpMount.startsWith("/") && tmpMount.length() > 1) 
        {
          tmpMount = tmpMount.substring(1);
        }
        if (tmpMount.endsWith("/") && tmpMount.length() > 1) 
        {
          tmpMount = tmpMount.substring(0,tmpMount.length() - 1);
        }
        myMount = tmpMount;
        myData = new String(data);
        myParser = parser;
    }

    /**
     * Link rewriting is skipped for a one-character mount such as "/". Host replacement runs when
     * both hosts are given (the file plugin gives none).
     */
    public byte[] parse()
    {
        if (myMount.length() > 1) 
        {
          myData = myParser.transform(myData);
        }
        if (myRemoteHost != null && myLocalHost != null)
        {
          myData = myData.replace(myRemoteHost, myLocalHost);
        }
        return myData.getBytes();
    }

    /**
     * Cookie paths are rewritten only when a mount is given. Any failure is logged and the original
     * bytes are returned.
     */
    public static byte[] rewriteURL(Hashtable headers, String localHost, String remoteHost, String mount, byte[] data, nURLRewriteParser parser)
    {
      if (headers != null) 
      {
        String h = (String)headers.get("set-cookie");
        if (h == null) 
        {
          h = (String)headers.get("Set-Cookie");
        }
        if (h != null)
        {
          int ix = h.indexOf("Path=");
          if (ix != -1 && mount != null)
          {
            // Drops "Path=" and the character after it: "a=1; Path=/" with mount "/app" becomes
            // "a=1; Path=/app". The result is stored under the lowercase key only.
            String nh = h.substring(0, ix) + "Path=" + mount + h.substring(ix + 6);
            headers.remove("set-cookie");
            headers.remove("Set-Cookie");
            headers.put("set-cookie", nh);
          }
        }
      }
      // With no mount the body is returned unchanged.
      if (mount == null) 
      {
        return data;
      }
      try
      {
        byte[] tmpD = new nURLRewriteHelper(localHost, remoteHost, mount, data, parser).parse();
        if (tmpD == null) 
        {
          return data;
        }
        return tmpD;
      }
      catch (Throwable tmpEx) 
      {
        nPluginManager.logPluginException(tmpEx);
      }
      return data;
    }
    
    public static String URLDecode(String aValue) 
    {
      if (aValue == null) 
      {
        return null;
      }
      return URLDecode(aValue, "UTF-8");
    }

    /**
     * Returns null for an unsupported encoding; malformed % escapes make URLDecoder throw
     * IllegalArgumentException, which is not caught here.
     */
    public static String URLDecode(String aValue, String aEncoding) 
    {
      if (aValue == null) 
      {
        return null;
      }
      try
      {
        return URLDecoder.decode(aValue, aEncoding);
      }
      catch (UnsupportedEncodingException e) 
      {
        return null;
      }
    }

}
