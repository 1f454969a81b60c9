package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.softwareag.security.jaas.login.SagCallbackHandler;
import com.softwareag.security.jaas.login.SagCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Set;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Performs the client side of a JAAS login and sends the resulting SAG credentials to the server.
 * Helper to {@link com.zalvavio.foundation.security.sasl.fSaslClientLoginModule}.
 */
class JaasHelper
{
    /** Context selector sent to the server to announce JAAS credentials. **/
    private static final byte[] CTXTYPE_JAAS = { Defs.AuthType_JAAS };
    
    
    static fLoginResponse doLogin(String loginName, fDriver d, fEventInputStream is, fEventOutputStream os, fSaslClientLoginContext ctx,
                                  String username, char[] password)
    	throws fAuthenticationException, IOException, LoginException
    {
        JaasClientMessage cmsg = new JaasClientMessage(is, os);
        SagCredentials sc = new fSaslClientLoginModule.SaslCredentials(ctx, d, cmsg);
        sc.setUserName(username);
        sc.setPassword(password);
        LoginContext localcontext = new LoginContext(loginName, new SagCallbackHandler(sc));
        localcontext.login();
        if (fAuthConstants.sDebug) 
            fLogger.println(fLogger.sLog, Defs.JAASLoginContext2String(localcontext, sc.getUserName()));
        localcontext.logout();   
        fLoginResponse langresp = ctx.getLoginResponse();
        if (langresp == null)
        {
	        if (localcontext != null)
	        {
	            // Take the SAG credentials set by the login for sending to the server
		        Set<SagCredentials> sagcreds = localcontext.getSubject().getPrivateCredentials(SagCredentials.class);
		        int ncreds = sagcreds.size();
		        if (ncreds != 1)
		            throw new fAuthenticationException("JAAS authentication did not set expected SAG credentials for user="+username+" - count="+ncreds+"/"+localcontext.getSubject());
		        sc = sagcreds.iterator().next();
	        }     
            cmsg.sendContextSelector(CTXTYPE_JAAS);
            cmsg.sendCredentials(sc);
            boolean authenticated = cmsg.isAuthenticated(); 
            if (authenticated == false)
                throw new fAuthenticationException("JAAS authentication failed for user="+username);
            langresp = new fDefaultResponse(authenticated);
        }
        return langresp;
    }   
    
    
   /**
     * Client message that sends serialized SAG credentials and reads the authentication result. 
     */
    private static class JaasClientMessage extends fSaslClientLoginContext.ClientMessage
    {
        public JaasClientMessage(fEventInputStream p_is, fEventOutputStream p_os)
        {
            super(p_is, p_os);
        }
        
        
        /**
         * The SAG-credentials are sent as a serialized Java-object in a byte array.
         * @param sc The credentials
         * @throws IOException on I/O problems.
         */
        public void sendCredentials(SagCredentials sc)
            throws IOException
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(sc);
            os.writeByteArray(baos.toByteArray());
            os.flush();
        }
        
        /**
         * Return true if the receiver reported the sent credentials as authenticated.
         * @return Authenticated flag
         * @throws IOException On underlying I/O problems.
         */
        public boolean isAuthenticated()
            throws IOException
        {
            return is.readBoolean();
        }
    }
}
