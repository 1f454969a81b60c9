/*
 * Wraps one HTTP request's body stream and gives access to its headers, query parameters, cookies,
 * and connection details. The constructor does all the setup: it separates the query from the
 * path, parses the parameters, follows the driver chain to find TLS details, puts any bytes
 * already buffered in front of the socket stream, and switches to chunked decoding when needed.
 * After that, read hands out body bytes and stops at Content-Length. The getters only read state
 * built by the constructor.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.io.fByteArrayCombinerInputStream;
import com.zalvavio.foundation.io.fChunkedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public class nHTTPInputStream extends InputStream
{

	/**
	 * Header names map to String values once the constructor finishes; the raw table can also hold
	 * a byte[] under "buffer", which the constructor removes.
	 */
	private Hashtable myHeaders;
	/**
	 * A value is a String, or a String[] when the same name appears more than once in the query;
	 * TLS details added by loadSSLParameters share this table.
	 */
	private Hashtable	myParameters;
	private InputStream myBaseInput;
	private String  myProtocol;
	private String  myScheme;
	private String  myMethod;
	private String  myFile;
	private String  myQuery;
	/**
	 * -1 means no Content-Length has been read yet; read() sets it to 0 when there is neither a
	 * length nor a Transfer-Encoding header.
	 */
	private int     myLength=-1;
	private int		myOff=0;
	private String	myUsername=null;
	private String	myDomain="localhost";
	private String  myRemoteAddr="";
	private SimpleDateFormat dateFormat;
	private int myPort=0;
	private String myAuthString;
	
	public String getUsername() {
		return myUsername;
	}
	public void setUsername(String pUsername) {
		myUsername = pUsername;
	}
	public String getDomain() {
		return myDomain;
	}
	public void setDomain(String pDomain) {
		myDomain = pDomain;
	}
	
    
    public int read() throws IOException
    {
        // With no Content-Length but a Transfer-Encoding header, myLength stays -1 and myOff never
        // equals it, so bytes pass through until the (chunked) base stream returns -1.
        if (myLength==-1)
        {
            getContentLength();
            if ((myLength==-1)&&(getHeaderField("Transfer-Encoding")==null))
            {
                myLength=0;
                return -1;
            }            
        }
        // With Content-Length 3, three bytes are returned and the fourth call returns -1 without
        // touching the base stream.
        if (myOff==myLength)
        {
            return -1;
        }
        int ret = myBaseInput.read();
        myOff++;
        return (ret);
    }
	
	public Enumeration getHeaderKeys()
	{
		return myHeaders.keys();
	}
	
	/**
	 * Get the request URL for the request
	 * @return The request URL
	 */
	public String getRequestURL()
	{
		return getProtocol() + "://" + getHeaderField("Host").trim() + myFile;
	}

	public String getRelativePath()
	{
	    return myFile;
	}
	
	/**
	 * Get the query String
	 * @return The request's query string
	 */
	public String getQueryString()
	{
		return myQuery;
	}
	
	public int getContentLength()
	{
		Object o = getHeaderField("Content-Length");
		if (o!=null)
		{
		    // Refreshes myLength from the header each call; without the header the last value is
		    // kept.
		    myLength=Integer.parseInt(o.toString().trim());
		}
	  	return (myLength);
	}
	
	public String getContentType()
	{
		return null;
	}
	
	public String getParameter(String pName)
	{
		Object v = myParameters.get(pName);
		// For a repeated query name only the first value is returned; getParameters gives the
		// whole array.
		if (v instanceof String[])
			return (((String[])v)[0]);
		else if (v!=null)
			return v.toString();
		else
			return null;
	}
	
	public Enumeration getParameterNames()
	{
		return myParameters.keys();
	}
	
	public String getProtocol()
	{
	  return myProtocol.toLowerCase(); 
	}
	
	public Hashtable getHeaders()
	{
	  return myHeaders;
	}
	
	public Enumeration getHeaderFields()
	{
	    return myHeaders.elements();
	}
	
	public String getHeaderField(String pName)
	{
	    // Tries an exact key match first, then scans all keys ignoring case, returning the first
	    // match found.
	    Object v = myHeaders.get(pName);
	    if (v==null)
	    {
	        Enumeration e = myHeaders.keys();
	        while (e.hasMoreElements())
	        {
	            String key = e.nextElement().toString();
	            if (key.toLowerCase().equalsIgnoreCase(pName))
	            {
	                v = myHeaders.get(key);
	                break;
	            }
	        }
	    }
	    if (v!=null)
	        return v.toString();
	    return null;
	}
	
	public Date getHeaderFieldDate(String pName)
	{
	    String fld = getHeaderField(pName);
	    if (fld != null)
	    {
	        try
	        {
    	        // Anything after the first semicolon is dropped before parsing with the RFC 1123
    	        // style pattern set up in the constructor; a parse failure yields null.
    	        String dateString = fld.trim();
    	        int x = dateString.indexOf(";");
    	        if (x != -1)
    	            dateString = dateString.substring(0,x);
    	        dateString = dateString.trim();
    	        return dateFormat.parse(dateString);
	        }
	        catch (Throwable e)
	        {
	            return null;
	        }
	    }
	    return null;
	}
	
	public String getRemoteAddr()
	{
		return myRemoteAddr;
	}
	
	public String getRemoteHost()
	{
		// Returns the address itself; no name lookup is done.
		return myRemoteAddr;
	}
	
	public String getScheme()
	{
		return myScheme;
	}
	
	public String getServerName()
	{
		String ret = getHeaderField("Host").trim();
		// Drops the port, e.g. "host:8080" gives "host".
		if (ret.indexOf(":")!=-1)
		    ret = ret.substring(0,ret.indexOf(":"));
		return ret;
	}
	
	public String getServerNameAndPort()
	{
		return getHeaderField("Host").trim();
	}
	
	public String getRemoteAuthentication()
	{
	  return myAuthString;
	}

	public int getPort() 
	{
		return myPort;
	}

	public String getAuthType()
	{
	  String authHdr = getHeaderField("Authorization");
	  if (authHdr==null)
	      return null;
	  authHdr = authHdr.trim();
	  // The scheme is the word before the first space, e.g. "Basic abc" gives "Basic"; a header
	  // with no space gives null.
	  int index = authHdr.indexOf(" ");
	  if (index!=-1)
	      return authHdr.substring(0,index);
	  return null;
	}
	
	public String[] getCookies()
	{
	    String ret = getHeaderField("Cookie");
	    // When both headers exist, the VBCookie header replaces Cookie rather than being merged
	    // with it.
	    String stdCookie = getHeaderField("VBCookie");
	    if (stdCookie!=null)
	        ret=stdCookie;
	    String[] cookieString=null;
	    if (ret!=null)
	    {
	        // Splits on semicolons and trims each part, e.g. "a=1; b=2" gives {"a=1", "b=2"}; null
	        // when neither header is present.
	        StringTokenizer tokens = new StringTokenizer(ret,";");
	        Vector cookies = new Vector();
	        while (tokens.hasMoreElements())
	        {
	            cookies.add(tokens.nextElement().toString());
	        }
	        cookieString = new String[cookies.size()];
	        for (int i=0;i<cookies.size();i++)
	            cookieString[i] = cookies.elementAt(i).toString().trim();
	    }
	    
	   	return cookieString;
	}
	
	public String getMethod()
	{
	  return (myMethod);
	}
	
	public Hashtable getParameters()
	{
		return myParameters;
	}
	
	/**
	 * Internal method to extract parameters from the query string
	 */
	private void processParameters(String pFile)
	{
		// Parsing happens only while the table is still null, so later calls do nothing.
		if (myParameters==null)
		{
			myParameters = new Hashtable();
			int x = pFile.indexOf("?");
			// Names and values are stored as they appear, with no URL decoding; pairs without "="
			// are ignored.
			if (x != -1)
			{
				String params = pFile.substring(x+1);
				this.myQuery = params;
				boolean extracting = true;
				while (extracting)
				{
					// Get pair
					int z = params.indexOf("&");
					String pair="";
					if (z!=-1)
					{
						pair = params.substring(0,z);
						int y = pair.indexOf("=");
						if (y!=-1)
						{
							String key = pair.substring(0,y);
							String data = pair.substring(y+1);
							// A repeated name turns into a growing array, e.g. "a=1&a=2&a=3" gives
							// a = {"1","2","3"}.
							if (myParameters.containsKey(key))
							{	
								Object o = myParameters.get(key);
								if (o instanceof String)
								{
									String[] temp = new String[2];
									temp[0] = (String)o;
									temp[1] = data;
									myParameters.remove(key);
									myParameters.put(key, temp);
								}
								else if (o instanceof String[])
								{
									String temp[]= new String[((String[])o).length+1];
									System.arraycopy(o, 0,temp, 0, temp.length-1);
									temp[temp.length-1] = data;
									myParameters.remove(key);
									myParameters.put(key, temp);
								}
							}
							else
								myParameters.put(key, data);
						}
						// Chop off first pair and work with the rest
						params = params.substring(z+1);
					}
					else
					{
						// The last pair, with no "&" after it, is handled here and ends the loop.
						pair =  params;
						int y = pair.indexOf("=");
						if (y!=-1)
						{
							String key = pair.substring(0,y);
							String data = pair.substring(y+1);
							if (myParameters.containsKey(key))
							{	
								Object o = myParameters.get(key);
								if (o instanceof String)
								{
									String[] temp = new String[2];
									temp[0] = (String)o;
									temp[1] = data;
									myParameters.remove(key);
									myParameters.put(key, temp);
								}
								else if (o instanceof String[])
								{
									String temp[]= new String[((String[])o).length+1];
									System.arraycopy(o, 0,temp, 0, temp.length-1);
									temp[temp.length-1] = data;
									myParameters.remove(key);
									myParameters.put(key, temp);
								}
							}
							else
								myParameters.put(key, data);
						}
						params = params.substring(z+1);
						extracting = false;
					}
				}
			}
		}
	}
	
	protected void extractDriverDetails(fDriver pDriver)
	{
	    fDriver myBaseDriver = pDriver;
	    // An HTTP driver is unwrapped to the driver beneath it, and a session driver recurses into
	    // its raw driver, so the TLS check below sees the transport driver.
	    if (myBaseDriver instanceof fHTTPDriver)
	        myBaseDriver = ((fHTTPDriver)myBaseDriver).getLowerDriver();
	    if (myBaseDriver instanceof fHTTPDSession)
	    {
	        extractDriverDetails(((fHTTPDSession)myBaseDriver).getRawDriver());
			return;
	    }
	        
		if (myBaseDriver instanceof fSSLDriver)
		{
			// The only change to the protocol; getProtocol lowercases it.
			myProtocol="HTTPS";
			SSLSession session = ((fSSLDriver)myBaseDriver).getSSLSession();
		  	loadSSLParameters(session);
		}
	}
	
	protected void loadSSLParameters(SSLSession pSession)
	{
		try
		{
			myParameters.put("javax.net.ssl.cipher_suite",pSession.getCipherSuite());
			myParameters.put("javax.net.ssl.protocol",pSession.getProtocol());
			myParameters.put("javax.net.ssl.creation_time","" + pSession.getCreationTime());
			// getPeerCertificates throws when the peer was not authenticated; the empty catch then
			// skips certificate handling but leaves the session values below to be copied.
			if (pSession.getPeerCertificates()!=null)
			{
				String username=null;
				X509Certificate[] certificateChain = pSession.getPeerCertificateChain();
				myParameters.put("javax.net.ssl.peer_certificate",certificateChain);
				for (int i=0;i<certificateChain.length;i++)
				{
					String subjectDN = certificateChain[i].getSubjectDN().getName();
					StringTokenizer subjectTokens = new StringTokenizer(subjectDN,",");
					while ((subjectTokens.hasMoreTokens())) 
			        {
			            String token = subjectTokens.nextToken();
			            int index = token.indexOf("=");
			            if (index != -1)
			            {
			                String name = token.substring(0,index);
			                String value = token.substring(index+1);
			                // Only the first certificate in the chain, the peer's own, supplies
			                // the username; if its subject has several CN parts the last one wins.
			                if ((name.equalsIgnoreCase("CN"))&&(i==0))
			                setUsername(value);
			            }
			        }
			    }
			}
		}
		catch (Exception e)
		{
			
		};
		// Every application value bound to the TLS session is copied under a
		// "javax.net.ssl.session_keys." prefix.
		String[] valueNames = pSession.getValueNames();
		for (int i=0;i<valueNames.length;i++)
		{
			myParameters.put("javax.net.ssl.session_keys." + valueNames[i],pSession.getValue(valueNames[i]));
		}
	}
	
	
	private void TrimHeaders(Hashtable pHeaders)
	{
		Enumeration headers = pHeaders.keys();
		while (headers.hasMoreElements())
		{
			String key = (String)headers.nextElement();
			// Casts each value to String, so it must run only after the byte[] "buffer" entry has
			// been removed.
			pHeaders.put(key, ((String)pHeaders.get(key)).trim());
		}
	}
	
	
	protected nHTTPInputStream(String pHttpMethod, String pUnparsedProtocol, String pScheme, Hashtable pUnparsedHeaders, String pPath, InputStream pBaseInput, String pRemoteAddress, fDriver pDriver) throws IOException
	{
		myHeaders = pUnparsedHeaders;
		myBaseInput = pBaseInput;
		myScheme = pScheme;
		myProtocol = pUnparsedProtocol;
		myMethod = pHttpMethod;
		myFile=pPath;
		myRemoteAddr = pRemoteAddress;
		
		// The path stored for getRelativePath and getRequestURL excludes the query; the full path
		// goes to processParameters.
		if (myFile.indexOf("?")!=-1) 
		    myFile=myFile.substring(0,myFile.indexOf("?"));
		
		myPort=pDriver.getLocalPort();
		// Must come before extractDriverDetails, because loadSSLParameters writes into the table
		// this call creates.
		processParameters(pPath);
		extractDriverDetails(pDriver);
		byte[] myBuffer=null;
		if (pUnparsedHeaders.containsKey("buffer")) 
		{
			myBuffer = (byte[])pUnparsedHeaders.get("buffer");
			pUnparsedHeaders.remove("buffer");
		}
		// Bytes already read past the headers are served before the socket stream, so the body is
		// not cut short.
		fByteArrayCombinerInputStream tmp = new fByteArrayCombinerInputStream(myBuffer,myBaseInput);
		// Deal with chunked input
		String transferEncoding = getHeaderField("Transfer-Encoding");
		// Case-insensitive lookup, like read()'s. Only a value that trims to
		// "chunked", in any case, switches to chunked decoding.
		if ((transferEncoding!=null)&&(transferEncoding.length()>0)&&(transferEncoding.trim().equalsIgnoreCase("chunked")))
		{
			myBaseInput = new fChunkedInputStream(tmp);
		}
		else
			myBaseInput = tmp;

		TrimHeaders(myHeaders);
		Object o = pUnparsedHeaders.get("Authorization");
		if (o!=null)
		  myAuthString = o.toString();
		// Reads Content-Length before any read() call, setting the limit read() enforces.
		getContentLength();
		// The formatter uses GMT, the zone HTTP dates are written in.
		dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

}
