package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fHTTPResponse;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fSSLLoginContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP/N Driver Implementation
 *
 * @see com.zalvavio.foundation.drivers.fDriver
 */
public class fURLDriver extends fDriver
{
	/**
	 * Class version information
	 */
	static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.93 $";

	/**
	 * GET parameter that will be appended to the servlet url
	 */
	public static String sMyServletParam = "";

	/** Servlet proxy class name */
	private static String sMyServlet = "/com.zalvavio.foundation.drivers.servlets.fServletProxy";

	/** Content type key string */
	private static String sMyContentTypeKey = "Content-type";

	/** Content type string */
	private static String sMyContentType = "text/html";

	/** Content length key string */
	private static String sMyContentLengthKey = "Content-Length";

	/** Any additional connection-related data */
	private static String sMyConnectionTypeKey = "Connection-Type";

	/** Client request connection description */
	private static String sMyConnectionType = "Request:";

	/** Connection retry count - maximum number of times to retry connection establishment */
	public static int sMyRetryCount = 6;

	/** Connection retry interval in ms */
	public static int sMyRetrySleep = 500;

    /** Default Read Timeout **/
	public static int sReadTimeout = 120000;

 	/**
 	 * Handler for the initial connect request. Each later request uses its own handler, created in
 	 * actualFlush.
 	 */
 	private    fURLHandler con;
	private    OutputStream myOs;
	private    URL request;
	private    String myCookie;
    private    String myHTTPCookie;
	private    InputStream myIn;
	private    boolean isSSL;

	/**
	 * Final, so every branch of the constructor must assign it exactly once.
	 */
	private    final SSLSocketFactory mySSLSocketFactory;
	
	/**
	 * Returns the content type
	 * @return the content type
	 */
	public static String getContentType()
	{
		return sMyContentType;
	}

	/**
	 * Set the Content type  
	 * @param type the content type
	 */
	public static void setContentType(String type)
	{
		sMyContentType = type;
	}
	
	/**
	 * Construct an NHP Client Driver from the specified parameters
	 *
	 * @param aServerHost the server hostname to connect to
	 * @param aServerPort the server port to connect to
	 * @param aContextPath path to context, prepended to the servlet path
	 * @param theAuthHandler the login context for this connection
	 * @param sslDriver true to connect over https
	 * @throws fException the connection could not be established
	 * @throws CertificateException 
	 * @throws UnrecoverableKeyException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyManagementException 
	 * @throws KeyStoreException 
	 */	
	public fURLDriver(String aServerHost, int aServerPort, String aContextPath, fLoginContext theAuthHandler, boolean sslDriver) throws fException, CertificateException, UnrecoverableKeyException, 
								NoSuchAlgorithmException, 
								IOException,
								KeyManagementException, KeyStoreException
	{


          // The ID stays "Not Connected" until makeConnection succeeds, and then becomes
          // host:port.
          super(theAuthHandler);
              isSSL = sslDriver;
            myOs = new fURLOutputStream();
            String contextPath = aContextPath;
            super.setID("Not Connected");
            String protocol = "http";
            myType = "nhp";
            if(sslDriver)
            {
                protocol = "https";
                myType = "nhps";
                fLoginContextSSLAttributes sslAH = (fLoginContextSSLAttributes)myAuthHandler;
                // With no key store, trust store or protocol configured, a null factory is passed
                // to the URL handler.
                if(sslAH.getKeyStorePath() == null && sslAH.getTrustStorePath() == null && sslAH.getProtocol() == null)
                {
                    mySSLSocketFactory = null;
                }
                else
                {
                    mySSLSocketFactory = new fCustomSSLSocketFactory(
                                sslAH.getKeyStorePath(),
                                sslAH.getKeyStorePass(),
                                sslAH.getKeyStoreCert(),
                                sslAH.getTrustStorePath(),
                                sslAH.getTrustStorePass(),
                                sslAH.getProtocol(),
                                sslAH.getEnabledCiphers());
                }
            }
            else
            {
                mySSLSocketFactory = null;
            }
		if (fLogger.canLog(fLogger.sInformative))
			debugLog("URL Driver initialisation started: Protocol : "+myType+" Server : "+aServerHost+" Port : "+aServerPort);

		// The request URL is contextPath (when given), then sMyServlet, then sMyServletParam.
		// These are static values read at construction time.
		String context = null;
		try
		{
			// We create the URL Object we send all requests to
			// this will always be the com.zalvavio.foundation.drivers.servlets.fServletProxy
			if(contextPath == null)context = sMyServlet + sMyServletParam;
			else context = contextPath + sMyServlet + sMyServletParam;
			request = new URL(protocol,aServerHost,aServerPort,context);
	
			//Lets try to connect
			if (fLogger.canLog(fLogger.sInformative))
				debugLog("URL Driver configuring remote connection object");
			con = fJDKHelper.getURLHandler(request, mySSLSocketFactory);
         con.setRequestProperty("Connection-Type", "Connect");	
			con.setDoOutput(true);
			con.setUseCaches(false);
			// The default read timeout of 120000 ms (two minutes) applies here and to every
			// request handler.
			con.setReadTimeOut(sReadTimeout);
		}
		catch (Throwable e)
		{
			fLogger.log.report(fLogger.sFailure,e);
			if (con != null) con.abort();
			throw new fException("Driver failure", e);
		}
		
		try
		{
        	long t0 = fTimer.currentTimeMillis();
			makeConnection();
			if (fLogger.canLog(fLogger.sInformative))
				debugLog("URL Driver time taken to establish physical connection with host "+(fTimer.currentTimeMillis() -t0)+"ms");
           
			super.setID(aServerHost+":"+aServerPort);
		}
        catch (Throwable e)
        {
            con.abort();
            if(e instanceof IOException)
            {
                String ifaceName = "NHP;";
                if(isSSL)
                {
                    ifaceName = "NHPS";
                }
                fLogger.log.report(fLogger.sFailure,"Failed to initialise fURLDriver for "+aServerHost+":"+aServerPort+"/ssl="+sslDriver+" with LoginContext="+theAuthHandler+". Ensure the interface you are connecting to is an "+ifaceName+" interface - " + e);

                //SSL handshake failures arrive as an IOException caused by an SSLException,
                //so rethrow them with that cause kept
                if(e.getCause() != null && e.getCause() instanceof SSLException)
                {
                    fException fe = new fException(e.getMessage());
                    fe.initCause(e.getCause());
                    throw fe;
                }
            }
            else
            {
                fLogger.log.report(fLogger.sFailure,e);
            }
            throw new fException(e);
        }
	}

	@Override
	public boolean isSecure() {
		return this.isSSL;
	}
	@Override
	public boolean supportAsyncReading() {
		return false;
	}

	@Override
	public boolean supportAsyncWriting() {
		return false;
	}

	@Override
	public int getLocalPort() {
		return 0;
	}

	@Override
	public int getTimeout() {
		return 0;
	}
	
	/**
	 * Sets the HTTP Servlet parameter.
	 *
	 * This parameter is appended on the HTTP servlet url to allow users to pass in parameter to 
	 * custom servlets that will process HTTP requests made to the server. If not specified, the default
	 * Nirvana HTTP Servlet is used.
	 * @param aURLParam the servlet parameter
	 */
	public void setHTTPURLParameter(String aURLParam)
	{
		// Static, so this changes the servlet URL of every driver constructed afterwards, not this
		// one.
		sMyServletParam = aURLParam;
	}
	
	/**
	 * Obtain the {@link fConnectionDetails} that specify the connection details for this connection.
     * The value of this property is not guaranteed unless the {@link #open()} method has been called.
	 *
	 * @see fConnectionDetails
	 * @return the connection details
     * 
	 */
	@Override
	public fConnectionDetails getConnectionDetails() 
	{
		// Built lazily and cached. If reading the URL fails, the defaults remain: host null, port
		// 0, type 1.
		if(myConnDet == null)
		{
			String host = null;
			int localPort = 0;
			int type = fConnectionDetails.s_nhp;
			try { host = request.getHost(); } catch (Exception fe) {}
			try 
            { 
                localPort = request.getPort();
                type = fConnectionDetails.getProtocolType(myProtocolId); 
            } catch (Exception fe) {}
			myConnDet = new fConnectionDetails(type,host,localPort,"");
		}
		return myConnDet;
	}

	
	/**
	 * Set the maximum time a client will wait for a connection to be established
	 * with the server. If the client can not connect within the timeout period,
	 * an exception is thrown indicating a timeout waiting for the connection.
	 *
	 * @param timeoutInMs the maximum time in ms to wait for the client to connection to the server.
	 */
	@Override
	public void setTimeout(int timeoutInMs)
	{
		// Delegates to the initial handler, so it only affects that handler's connect.
		con.setConnectTimeOut(timeoutInMs);
	}

	@Override
	public void updateResource(String realmName, Object[] password) throws fException
	{
		// The two checks are independent. A handler matching both would be updated twice.
		if(myAuthHandler instanceof fDefaultLoginContext)
		{
			fDefaultLoginContext fdlc = (fDefaultLoginContext)myAuthHandler;
			fdlc.setResource(realmName, password);
			setSubject(fdlc.getSubject());
		}
		if(myAuthHandler instanceof fSSLLoginContext)
		{
			fSSLLoginContext fdlc = (fSSLLoginContext)myAuthHandler;
			fdlc.setResource(realmName, password);
			setSubject(fdlc.getSubject());
		}
	}	
	
	/**
	 * Open a connection to the remote server with all the settings set in this object
	 *
	 * @throws IOException The physical connection or authentication with the specified Nirvana server failed
	 */
	@Override
	public void open() throws IOException, fException
	{
		super.open();
        String ifaceName = "NHP";
        if(isSSL)
        {
            ifaceName = "NHPS";
        }
		fLogger.log.report(fLogger.sInformative, ifaceName+" User "+getSubject()+" logged in.");
	}
	
	/**
	 * Return an inputStream for this connection
	 * @return the inputStream for this connection
	 * @throws IOException may be thrown
	 */
	@Override
	public  InputStream getInputStream() throws IOException
	{
		return createInputStream(myIn);
	}

	/**
	 * Return an outputStream for this connection
	 * @return the outputStream for this connection
	 * @throws IOException may be thrown
	 */
	@Override
	public  OutputStream getOutputStream() throws IOException
	{
		return createOutputStream(myOs);
	}
	
	/**
	 * @return the ID for this driver
	 */
	@Override
	public String getId()
	{
		return	myID;
	}
	
	/**
	 * Returns the local ID for this driver object
	 *
	 * @return the local id
	 */
	@Override
	public String getLocalId() 
	{
        return myLocalID;
    }

    /**
     * Returns the connectionWeight Hint. 
     * 
     * @return the connection weight for this driver
     */
    public int getConnectionWeight ()
    {
        return 10;
    }

    /**
	 * Close the driver connection to the server
	 * @throws IOException may be thrown
	 */
	@Override
	public void close() throws IOException, fException
	{
		if (fLogger.canLog(fLogger.sInformative))
			debugLog("URL Driver close() requested");

        if (con != null)
        {
            con.close();
            if (fLogger.canLog(fLogger.sSuccess))
                fLogger.log.report(fLogger.sSuccess,"fURLDriver : closed httpURLConnection, client will now reconnect");
        }
		myOs.close();
		super.close();
        String ifaceName = "NHP";
        if(isSSL)
        {
            ifaceName = "NHPS";
        }
		fLogger.log.report(fLogger.sInformative, ifaceName+" User "+getSubject()+" logged out.");
	}
	
	 
    /**
     * Gets the 3rd party cookie to keep existing sessions going if client is on a hosted environment.
	 * 
	 * This can return null if 3rd party cookies are not enabled.
	 * @return the 3rd party cookie for sticking sessions to a node
	 */
	public String get3rdPartyCookies()
	{
        if(fConnectionSettings.getHonour3rdPartyCookies())
        {
            return this.myHTTPCookie;
        }
        return null;
	}
	
    /**
     * Establishes a connection with the server
     * 
     * @throws IOException the driver could not establish a link to the remote server 
     */
	public void makeConnection() throws IOException
	{
		// Connects, captures optional third-party cookies, then requires a SessionId header. A
		// missing or unusable SessionId raises an IOException.
		con.connect();
		
        if(fConnectionSettings.getHonour3rdPartyCookies())
        {            
            String cook = con.getHeaderField("Set-Cookie");
            // Only a Set-Cookie value containing ';' is parsed. Tokens starting with "path" are
            // dropped and the rest are joined with trailing ';'. For example, "a=1; path=/; b=2"
            // gives "a=1;b=2;".
            if(cook != null && cook.indexOf(";") != -1)
    		{
    			StringTokenizer stok = new StringTokenizer(cook,";");
    			while(stok.hasMoreElements())
    			{
    				String toke = stok.nextToken();
    				toke = toke.trim();
    				if(!toke.startsWith("path"))
    				{
    					if(myHTTPCookie == null)
    					{
    						myHTTPCookie = toke+";";
    					}
    					else
    					{
    						myHTTPCookie = myHTTPCookie+toke+";";
    					}
    				}
    			}
    		}
        }
		
		//The server hands every client its own session cookie
        myCookie = con.getHeaderField("SessionId");
        if (myCookie == null )
        {
        String first="";
        try
        {
           // Header 0 is logged only to show what the server returned instead of a session cookie.
           first = con.getHeaderField(0);
        }
        catch(Exception ee)
        {
           fLogger.log.report(fLogger.sAudit,".getHeaderField caused an exception"+" - "+ee);

           first="[unknown - null returned]";
        }

        if(first==null)
        {
          fLogger.log.report(fLogger.sAudit,"fURLDriver: response is null");
          first="[unknown - null returned]";
        }

        if (fLogger.canLog(fLogger.sSuccess))
            fLogger.log.report(fLogger.sSuccess,"fURLDriver: Could not establish session cookie"+":"+first);
          throw new IOException("Could not establish session cookie");
	    }
		myCookie = myCookie.trim();
		// For a compound value, the first token starting with "nirvana" becomes the session
		// cookie. If there is no such token, the connection fails.
		if(myCookie.indexOf(";")!=-1){
			fLogger.log.report(fLogger.sAudit,"HTTPD: Parsing Cookie string for Nirvana Cookie");
	        StringTokenizer st = new StringTokenizer(myCookie, ";");
			boolean found = false;
			while(!found && st.hasMoreElements()){
				String cook = st.nextElement().toString().trim();
				if(cook.startsWith("nirvana")){
					myCookie = cook;
					found = true;
				}
			}
			if (!found) {
				String first="";
				try {
					first = con.getHeaderField(0);
				} catch (Exception ee) {
					fLogger.log.report(fLogger.sAudit,
							".getHeaderField caused an exception" + " - " + ee);

					first = "[unknown - null returned]";
				}

				if (first == null) {
					fLogger.log.report(fLogger.sAudit,"fURLDriver: response is null");
					first = "[unknown - null returned]";
				}

				fLogger.log.report(fLogger.sAudit,
						"fURLDriver: Could not establish session cookie" + ":"
								+ first);
				throw new IOException("Could not establish session cookie");

			}
		}
    	if (fLogger.canLog(fLogger.sSuccess))
    	    fLogger.log.report(fLogger.sSuccess,"fURLDriver: Established connection with server");
    	myIn = con.getInputStream();
   		 // The first byte of the response body is read and discarded, so readers of getInputStream
   		 // start after it.
   		 myIn.read();
	}
	
	/**
	 * Buffers writes and sends them as one request once the buffer exceeds maxBufSize. A single
	 * 50000-byte write goes out as one 50000-byte request.
	 */
	public class fURLOutputStream extends OutputStream
	{
		private ByteArrayOutputStream baos;
		private int maxBufSize = 10000;
		
		public fURLOutputStream()
		{ 	baos = new ByteArrayOutputStream(maxBufSize);}
		
		@Override
		public void close() throws IOException
		{
			// Closing does not flush, so bytes still buffered are not sent.
			baos.close();
		}
		
		@Override
		public synchronized void write(byte[] buf) throws IOException
		{
			try 
			{
				baos.write(buf);
				if(baos.size() > maxBufSize) flush();
			}
			catch (Exception e)
			{
				if(e instanceof IOException) throw (IOException)e;
				else throw new IOException(e);
			}
		}
		
		@Override
		public synchronized void write(byte[] buf, int start, int length) throws IOException
		{
			try 
			{
				baos.write(buf,start,length);
				if(baos.size() > maxBufSize)flush();
			}
			catch (Exception e)
			{
				if(e instanceof IOException) throw (IOException)e;
				else throw new IOException(e);
			}
		}
		
		@Override
		public synchronized void write(int i) throws IOException
		{
			try 
			{
				baos.write(i);
				if(baos.size() > maxBufSize)flush();
			}
			catch (Exception e)
			{
				if(e instanceof IOException) throw (IOException)e;
				else throw new IOException(e);
			}
		}
		
		@Override
		public synchronized void flush() throws IOException
		{	
			try 
			{
				byte[] toSend = baos.toByteArray();
				// The buffer is cleared before sending, so if the send fails, those bytes are not
				// kept for another try. An empty buffer sends nothing.
				baos.reset();
				if (toSend.length == 0) return;
				doFlush(toSend);
			}
			catch (Exception e)
			{
				// After a failed send, the stream is closed before the error is rethrown.
				close();
				if(e instanceof IOException) throw (IOException)e;
				else throw new IOException(e);
			}
		}
	}
	
	/**
	 * Makes up to three attempts. A non-200 response or an exception counts as one failure. "Reset
	 * received" ends the loop at once, because errors becomes 4.
	 */
	protected void doFlush(byte[] sendMe) throws IOException, fException
	{
		boolean err = true;
		int errors = 0;

	   	if (fLogger.canLog(fLogger.sInformative))
	   		debugLog("URL Driver sending request to server, with "+sendMe.length+" bytes");
        // startFlush and endFlush bracket all attempts, whether they succeed or not.
        con.startFlush();
	    while (errors < 3 && err == true)
	    {
	        try 
	        {
	        	err = !actualFlush(sendMe);
	        	if (err) errors++;
	        }
	        catch (Throwable t) 
	        {
	        	//Parent or server reset
	        	if ("Reset received".equals(t.getMessage()))
	        	{
	        		err = true;
	        		errors = 3;
	        	}	        	
	            fLogger.log.report(fLogger.sInformative,"fURLDriver: Request caused an exception "+t);
	            errors ++;
	        }
	    }
        con.endFlush();
	   	if (fLogger.canLog(fLogger.sInformative))
	       		debugLog("URL Driver completed request");    

	    if (err == true)
	    {
	        // Once every attempt has failed, the driver is closed and the session is treated as
	        // lost.
	        close();
	        throw new IOException("Session has been reset");
	    }
	}
	
	/**
	 * Returns true on 200 and false on any other code except 205, which throws "Reset received" so
	 * doFlush stops retrying.
	 */
	private boolean actualFlush(byte[] sendMe) throws Exception
	{
		fURLHandler url2 = fJDKHelper.getURLHandler(request,mySSLSocketFactory);
		url2.setReadTimeOut(sReadTimeout);
		url2.setRequestProperty(sMyContentTypeKey,sMyContentType);
		url2.setDoInput(true);
		url2.setDoOutput(true);
		url2.setUseCaches(false);

        if(this.myHTTPCookie != null)
        {
            url2.setRequestProperty("Cookie",this.myHTTPCookie);
        }
        
        // Content-Length is only set when the driver is not secure.
        if(!isSecure())
		{
            url2.setRequestProperty(sMyContentLengthKey,Integer.toString(sendMe.length));
		}
        // Every request carries the session cookie in the Connection-Type header, as "Request:"
        // plus the cookie.
        url2.setRequestProperty(sMyConnectionTypeKey, sMyConnectionType+myCookie);
        
		OutputStream	out = null;
        int i = 0; 
        while(out == null) 
        {
            try 
            {
                out = url2.getOutputStream();
            }
            catch (ConnectException e)
            {
                i++; 
                // The sleep comes before the limit check. With the defaults of 6 retries and 500
                // ms, the handler gives up on the 7th ConnectException after about 3.5 s of
                // sleeping.
                try {Thread.sleep(sMyRetrySleep);}catch (Exception ex){;}
                if (i > sMyRetryCount) 
                {
            		if (fLogger.canLog(fLogger.sInformative))
            			debugLog("URL Driver unable to establish link with server " + i +" times, aborting request, will result in loss of connection - " + e);
                	url2.close();
                    throw e;
                }
        		if (fLogger.canLog(fLogger.sInformative))
        			debugLog("URL Driver unable to establish link with server " + i +" times, retrying - " + e);
            }
            catch (Exception e)
            {
        		if (fLogger.canLog(fLogger.sInformative))
        			debugLog("URL Driver failed to connect - " + e);
            	url2.close();
                throw e;
            }
        }
        
		try
		{
        	out.write(sendMe, 0, sendMe.length);
        	out.flush();
            out.close();  
		}
		catch (IOException e) 
		{
    		if (fLogger.canLog(fLogger.sInformative))
    			debugLog("URL Driver failed to connect - " + e);
		    url2.close();
		    throw e;
		}
        
		i = 0;
		while(i < 3) 
		{
		    try 
		    {  // Actually send the data.
		        url2.connect();
		        // 5 is only an exit marker for success. A third failed connect closes the handler
		        // and rethrows.
		        i = 5; 
		    }
		    catch (Exception e) 
		    {
		        i++;
		        if (i == 3) 
		        {
		        	url2.close();
		            throw e;
		        }
		    }
		}
		
        fHTTPResponse response;
        try
        {
            response = url2.isResponseOK();
        }
        finally
        {
            url2.close();
        }
		
        if (fLogger.canLog(fLogger.sInformative))
        	debugLog("URL Driver received "+response.getResponse()+" code from server");
        
        //A reset from the server ends the session
		if (response.getResponse() == HttpURLConnection.HTTP_RESET)
		{
		    throw new IOException("Reset received");
        }
		if (response.getResponse() != HttpURLConnection.HTTP_OK)
		{
		    return false;
		}
		return true;
	}
}
