package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fDefaultServerLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.softwareag.security.jaas.login.SagCallbackHandler;
import com.softwareag.security.jaas.login.SagCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * An fExtAuthServerLoginContext provides JAAS/SAG-based authentication
 * processing on the server. The client sends SagCredentials, which are authenticated
 * and answered with a boolean result.
 * <p>
 * The system-property -DNirvana.auth.server.jaascompat selects how the credentials are read;
 * only the upper-cased first character applies:
 * <br>F - always the compat form: a type byte followed by either serialized credentials or username and password strings.
 * <br>N - always serialized SagCredentials.
 * <br>Y (default, and all other values) - the form is detected from the first bytes sent by the client.
 * 
 * @see com.zalvavio.foundation.security.fDefaultServerLoginContext
 */
public class fExtAuthServerLoginContext extends fDefaultServerLoginContext
{
    private final static char COMPATMODE = System.getProperty("Nirvana.auth.server.jaascompat", "Y").toUpperCase().charAt(0);
    private final static int COMPAT_JAASTYPE_SERVER = 0;
    private final static int COMPAT_JAASTYPE_MUTUAL = 1;
    private final static byte STREAM_MAGIC1 = -84;               // magic begin bytes of an ObjectInput/OutputStream
    private final static byte STREAM_MAGIC2 = -19;
    // The classes of the credentials JaasHelper sends; a stream naming any other class is refused
    private final static ObjectInputFilter CREDENTIALS_FILTER = ObjectInputFilter.Config.createFilter(
        SagCredentials.class.getName()+";"+fSaslClientLoginModule.SaslCredentials.class.getName()+";!*");
    
    private static int session_id_counter;                       // For session_id. Synchronized on class.
    private int session_id;                                      // debug-ID
    
    private void setDebugSessionID()
    {
        synchronized(this.getClass())
        {
            session_id = ++session_id_counter;
        }           
    }
    
    private String debugPrefix()
    {
        return "JAAS-ServerLoginContext/"+session_id+": [debug] ";
    }
	
    
	/**
	 * Constructs a new instance.
	 */
	@Override
	public fServerLoginContext newInstance()
	{
		return new fExtAuthServerLoginContext();
	}

	
	/**
	 * Server-side login over the streams of the given driver.
	 * <p>   
	 * @param p_drv Current driver associated with fServerLoginContext to be used for communication via login.
	 * @return the login response of the validated user.
	 * @exception fException If login fails
	 */
	@Override
	public fLoginResponse login(final fDriver p_drv)
		throws fException
	{
		try
		{
            return login(p_drv, 
                         new fEventInputStream(p_drv.getInputStream()), new fEventOutputStream(p_drv.getOutputStream()));
		}
		catch (Exception e)
		{
            if (e instanceof fException)
                throw (fException) e;
			throw new fException("JAAS-Authentication failed with driver="+(p_drv == null ? null : p_drv.getClass().getName()), e);
		}
	}
    
    
    /**
     * 
     * @param p_drv, the io-driving driver may be null
     * @param p_is Remote inputstream
     * @param p_os Remote outputstream
     * @return a Loginresponse corresponding to the given SAGclient-credentials.
     * @throws Exception On error or auth-failed.
     */
    @Override
    public fLoginResponse login(final fDriver p_drv, fEventInputStream p_is, final fEventOutputStream p_os)
        throws Exception
    {
        if (fAuthConstants.sDebug)
            setDebugSessionID();
        boolean authenticationResult = false;
        SagCredentials jaascreds = null;
        
        try
        {
            if (fAuthConstants.sDebug)
            {
                fLogger.println(fLogger.sLog, debugPrefix()+"New session with driver="+(p_drv==null ? null :p_drv.getClass().getName())+", compat="+COMPATMODE);
            }
        	Object obo = receiveCredentials(p_is);
        	if (fAuthConstants.sDebug)
            {
                fLogger.println(fLogger.sLog, debugPrefix()+"Authenticating SAG-JAAS credentials="+(obo == null ? null :obo.getClass().getName()+"/"+obo));
            }
    	    jaascreds = (SagCredentials) obo;
    	   
    		if (fAuthentication.authenticationEnabled == false)
    		    authenticationResult = true;
            else if (fAuthentication.JAASKEY == null || fAuthentication.STDJAAS)
            {
                authenticationResult = authenticateNonSAG(jaascreds);
            }
            else
                authenticationResult = authenticateSAG(jaascreds);
        }
        catch (Exception en)
        {
            if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, debugPrefix()+"Authentication failed - "+en);
            throw en;
        }
        finally  // Always report the result to the client
        {
            p_os.writeBoolean(authenticationResult);
            p_os.flush();
        }

        if (!authenticationResult)
        {
            final String uid = jaascreds == null ? null : jaascreds.getUserName()+'/'+jaascreds;
            if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, debugPrefix()+"Failed to authenticate username="+uid);
            throw new fAuthenticationException("Failed to authenticate JAAS-based credentials for username="+uid);   
        }
        
        final String username = jaascreds.getUserName();
        final String user = username.toLowerCase();
        final String host = p_drv == null ? "localhost" : getRemoteAddress(p_drv);  // No driver means a local login
        
        final fSubject p_subject =  new fSubject(user, host, fAuthentication.authenticationEnabled);
        if (fAuthConstants.sDebug) fLogger.println(fLogger.sLog, debugPrefix()+"Authenticated user="+username + " as "+p_subject);
        setSubject(p_subject);
    	if (p_drv != null)
        {
            p_drv.setSubject(p_subject);
        }
        return new fDefaultResponse(true);
    }
    
    
    /** 
     * Reads the credentials in the form selected by COMPATMODE, or in the form detected from the first bytes sent.
     * @param   p_is The remote client connection.
     * @return The SAG-credentials the sending entity wishes to be authenticated for.
     * @throws  IOException , ClassNotFoundException 
     */
    private Object receiveCredentials(fEventInputStream p_is)
        throws IOException, ClassNotFoundException
    {
        if (COMPATMODE == 'F')
        {
            return receiveCredentialsCompat(p_is);
        }
        else if (COMPATMODE == 'N')
        {
            return receiveCredentialsSAG(p_is);
        }
        
        // Peek at the first bytes to detect the form sent by the client
        byte[] peekbuff = new byte[6];
        int nread = p_is.read(peekbuff);
        if (nread != peekbuff.length)
            throw new IllegalArgumentException("Insufficient credentials data for any compat mode - read="+nread);
        p_is.rollback(peekbuff);                     

        if (peekbuff[0] != COMPAT_JAASTYPE_SERVER)   // A non-zero first byte can only be a compat-mode type
            return receiveCredentialsCompat(p_is);
        
        // Serialization magic right after the 4-byte array length means plain serialized credentials
        if (peekbuff[4] == STREAM_MAGIC1 && peekbuff[5] == STREAM_MAGIC2)
            return receiveCredentialsSAG(p_is);
        else
            return receiveCredentialsCompat(p_is);
    }
    

    /**
     * @return The credentials deserialized from a byte array sent by the client.
     */ 
    private Object receiveCredentialsSAG(fEventInputStream p_is)
        throws IOException, ClassNotFoundException
    {
        byte[] serializedsend = p_is.readByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(serializedsend);
        ObjectInputStream ois = new ObjectInputStream(bais);
        ois.setObjectInputFilter(CREDENTIALS_FILTER);
        return ois.readObject();
    }
    
    
    /**
     * @param p_is The input stream from the client
     * @return The credentials sent in compat form: a type byte followed by either serialized credentials or username and password strings.
     * @throws IOException 
     */
    private Object receiveCredentialsCompat(fEventInputStream p_is)
        throws IOException, ClassNotFoundException
    {
        byte jaastype = p_is.readByte();
        if (fAuthConstants.sDebug)
            fLogger.println(fLogger.sLog, debugPrefix()+"Receiving credentials in compat-mode="+jaastype);
        
        switch (jaastype)
        {
        	case COMPAT_JAASTYPE_MUTUAL:
        	    return receiveCredentialsSAG(p_is);
            case COMPAT_JAASTYPE_SERVER:
                return constructCredentials(p_is.readString(), p_is.readString());
            default:
                throw new IllegalArgumentException("Invalid JAAS-type compat-mode="+jaastype);
        }
    }
    
    
    /**
     * Authenticates a username and password through the JAAS login configuration named by fAuthentication.JAASKEY.
     * @param p_uid The username
     * @param p_passwd The password
     * @throws fAuthenticationException if the JAAS login fails.
     * @throws IOException on realm-access errors
     * @return true if authenticated
     */
    public static boolean authenticateSAG(String p_uid, String p_passwd)
       throws fAuthenticationException, IOException
    {
        return authenticateSAG(constructCredentials(p_uid, p_passwd));
    } 
       
       
    /**
     * @param sagcreds The credentials to be authenticated through the JAAS login configuration named by fAuthentication.JAASKEY.
     * @return The authentication status
     * @throws fAuthenticationException On error
     * @throws IOException On underlying I/O Problems
     * @see javax.security.auth.spi.LoginModule
     */
     static boolean authenticateSAG(SagCredentials sagcreds)
         throws fAuthenticationException, IOException
     {
        try
        {
            LoginContext localcontext = new LoginContext(fAuthentication.JAASKEY, new SagCallbackHandler(sagcreds));
            localcontext.login();   
            if (fAuthConstants.sDebug) 
                fLogger.println(fLogger.sLog, Defs.JAASLoginContext2String(localcontext, sagcreds.getUserName()));
            localcontext.logout();   
            return true;
        }
        catch (LoginException ite)
        {
            throw new fAuthenticationException("JAAS-Authentication failed on username="+sagcreds.getUserName(), ite);
        }
    } 
    
    
     /**
      * Authenticates the username and password of the given credentials through fAuthentication.
      * 
      * @param sagcreds The credentials supplying the username and password.
      * 
      * @return The authentication status
      * @throws fAuthenticationException if there is an authentication error.
      * @throws IOException on realm-access errors
      */
     private static boolean authenticateNonSAG(final SagCredentials sagcreds)
         throws fAuthenticationException, IOException
     {
         final String uid = sagcreds.getUserName();
         final char[] pa = sagcreds.getPassword();
         final String p = pa == null ? null : new String(pa);
         return fAuthentication.authenticate(uid, p);
     }
    
        
    /**
      * Builds SagCredentials holding the given username and password.
      * @param username 
      * @param password
      * @return The credentials
      */
     private static SagCredentials constructCredentials(String username, String password)
     {
         SagCredentials sagcreds = new SagCredentials();
         sagcreds.setUserName(username);
         sagcreds.setPassword(password.toCharArray());           
         return sagcreds;
     }
}
