/*
 * Client-side SSL login context that identifies the local user to the server. The constructors
 * build a default subject holding one principal of the form user@host through init2. Each login
 * calls createSubject with any stored server address and user name, writes the subject to the
 * output stream, flushes, and reads an fDefaultResponse back. setResource may rebuild the
 * principals once from a server-supplied address. The key store, trust store, protocol and cipher
 * settings are only stored for the getters.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

import java.net.InetAddress;
import java.net.UnknownHostException;

//-----------------------------------------------------------------------------
/**
 * A default login context implementation. It simply forwards the subject onto the server
 * over the driver connection and reads back the response.
 */
public class fSSLLoginContext extends fClientLoginContext implements fLoginContextSSLAttributes
{
    public static fSocketConnectionFactory myFactory;
    private String                   myUsername         = null;
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.23 $";

    /**
     * Counts the SERVERIP updates applied; once it is above zero, setResource rejects any further
     * update.
     */
    private int IPUpdateCount = 0;
    /**
     * Null until setResource stores the server-supplied address, then passed to createSubject on
     * every later login.
     */
    private String myIPAddress = null;
    
    /**
     * The SSL settings below are only stored and returned by the accessors; nothing else in this
     * class reads them.
     */
    private String keyStorePath;
    private String keyStorePass;
    private String keyStoreCert;
    private String trustStorePath;
    private String trustStorePass;
	private String sslProtocol;
	private String [] enabledCiphers;
    
    // -----------------------------------------------------------------------------
    /**
     * Default constructor used to implement a anonymous login with anonymous principals.
     */
    public fSSLLoginContext()
    {
        super();
        // init2 runs after super() has returned and the field initialisers have set myUsername to
        // null, so this constructor always takes the local account name or anonymous.
        init2();
    }
    
    // -----------------------------------------------------------------------------
    /**
     * Overloaded constructor is used to pass in the username to send over to the server.
     *
     * @param aUserName
     */
    public fSSLLoginContext(String aUserName)
    {
        super();
        if (aUserName != null)
        {
            // Assigned before init2 runs, so the given name rather than the local account becomes
            // the principal; a null argument keeps the local fallback.
            myUsername = aUserName;
        }
        init2();
    }
    
    //---------------------------------------------------------------------------
    /**
     * Constructor using an existing subject.
     */
    public fSSLLoginContext(fSubject aSubject)
    {
        // init2 is not called here, so the given subject is kept as it is and myUsername stays
        // null.
        super(aSubject);
	}
    
    //---------------------------------------------------------------------------
    /**
     * Not supported by this context.
	 * @return always null
     */
    public fSubject getSubject(Object[] inputs)
    {
	 return null;
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.security.fLoginContext#logout(fDriver)
     */
    @Override
    public void logout(fDriver aDriver) throws fException
    {
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see fLoginContext#login(fDriver)
     */
    @Override
    public fLoginResponse login(fDriver aDriver) throws fException
    {
        try
        {
            // Both streams wrap the driver's own streams. Any failure, including one thrown by the
            // three-argument login, surfaces as an fException whose message carries the original
            // exception's text.
            fEventOutputStream out = new fEventOutputStream(aDriver.getOutputStream());
            return login(aDriver, new fEventInputStream(aDriver.getInputStream()), out);
        }
        catch (Exception e)
        {
            throw new fException("Exception occured while trying to authenticate with the channel server: " + e.toString());
        }
    }
    
    //---------------------------------------------------------------------------
    /**
     * @see com.zalvavio.foundation.security.fLoginContext#login(fDriver, fEventInputStream, fEventOutputStream)
     */
    @Override
    public fLoginResponse login(fDriver aDriver, fEventInputStream in, fEventOutputStream out) throws Exception
    {
        // Create the subject to send to the server
		createSubject(myIPAddress,myUsername);
        if(fLogger.canLog(fLogger.sSuccess))
        	fLogger.log.report(fLogger.sSuccess, "Security: "+this.getClass().getSimpleName()+" Sending subject request to the server - " + getSubject());
    
        // Send subject to server
        getSubject().writeExternal(out);
        // The flush comes before the read so any buffered subject bytes reach the server before
        // this side waits for its reply.
        out.flush();
        
        // Read server response
        fDefaultResponse response = new fDefaultResponse();
        // The reply is returned as it was read; this method does not check whether it reports
        // success.
        response.readExternal(in);
        return response;
    }
    
    //---------------------------------------------------------------------------
    /**
     * Updates the IP address on the subject
     */
    public void setResource(String key, Object[] value) throws fException
    {
        // Keys are matched ignoring case, and any key other than SERVERIP is silently ignored;
        // value[0] is the address and value[1] the user name.
        if(key.equalsIgnoreCase("SERVERIP"))
        {
            // Only one SERVERIP update is accepted per context; a second call throws.
            if(IPUpdateCount > 0)
                throw(new fException("IP address already changed!"));
            
            Vector<fPrincipal> p = getSubject().getPrincipals();
            Vector<fPrincipal> principals = new Vector<fPrincipal>();
            // One new principal is made for each existing one, all with the same name. With two
            // existing principals and value {a, u}, the new subject holds two principals both
            // named u@a.
            for(int i=0; i < p.size(); i++)
            {            
                String ipAddress = (String)value[0];
                String userName = (String)value[1];
                myIPAddress = ipAddress;
                principals.add(new fPrincipal(userName + "@" + ipAddress));
            }
            
            // Credentials are carried over from the old subject; only the principals are replaced.
            setSubject(new fSubject(principals, getSubject().getPublicCredentials(), getSubject().getPrivateCredentials()));
            IPUpdateCount++;
        }        
    }        
    
    public void setKeyStore(String aKeyStorePath, String aKeyStorePass, String aKeyStoreCert)
    {
        keyStorePath = aKeyStorePath;
        keyStorePass = aKeyStorePass;
        keyStoreCert = aKeyStoreCert;
    }
    
    public void setTrustStore(String aTrustStorePath, String aTrustStorePass)
    {
        trustStorePath = aTrustStorePath;
        trustStorePass = aTrustStorePass;
    }
    
    public void setSSLProtocol(String aProtocol)
    {
        sslProtocol = aProtocol;
    }
    
    public void setEnabledCiphers(String[] aCiphers)
    {
        enabledCiphers = aCiphers;
    }
    
    public String getKeyStorePath()
    {
        return this.keyStorePath;
    }
    
    public String getKeyStorePass()
    {
        return this. keyStorePass;
    }
    
    public String getKeyStoreCert()
    {
        return this.keyStoreCert;
    }
    
    public String getTrustStorePath()
    {
        return this.trustStorePath;
    }
    
    public String getTrustStorePass()
    {
        return this.trustStorePass;
    }
    
    public String getProtocol()
    {
        return this.sslProtocol;
    }
    
    public String[] getEnabledCiphers()
    {
        return this.enabledCiphers;
    }
    
    // -----------------------------------------------------------------------------
    /**
     * Initialisation method.
     */
    @Override
    protected void init()
    {
        // Either branch leaves the context unchanged; the default subject is built by init2
        // instead.
        if (getSubject() != null)
            return;
    }
    
    // -----------------------------------------------------------------------------
    /**
     * Builds the default subject from the user name and the local host name.
     */
    protected void init2()
    {
        // The user name comes from the constructor argument if one was given, otherwise from the
        // user.name system property outside applets, otherwise it is anonymous.
        if (myUsername == null)
        {
            boolean isApplet = fEnvironment.isAnApplet();
            myUsername = "anonymous";
            if (!isApplet)
            {
                myUsername = (System.getProperty("user.name") != null) ? System.getProperty("user.name") : "anonymous";
            }
        }
        
        String localhost = null;
        
        if (fEnvironment.isAnApplet())
        {
            localhost = "UnknownAddress";
        }
        else
        {
            try
            {
                // Resolves the local address back to a host name. If that fails, the raw address
                // is used, and if even the local host is unknown, UnknownAddress.
                localhost = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
            }
            catch (UnknownHostException e1)
            {
                try
                {
                    localhost = InetAddress.getLocalHost().getHostAddress();
                }
                catch (UnknownHostException e2)
                {
                    localhost = "UnknownAddress";
                }
            }
        }
        
        // For user Admin on host WS7 this yields the principal admin@ws7, since fPrincipal
        // lowercases any name that lacks forwarded:.
        fPrincipal principal = new fPrincipal(myUsername + "@" + localhost);
        Vector<fPrincipal> principals = new Vector<fPrincipal>();
        
        principals.add(principal);
        // The subject starts with no public or private credentials, only this single principal.
        fSubject subject = new fSubject(principals, null, null);
        setSubject(subject);
    }
}
