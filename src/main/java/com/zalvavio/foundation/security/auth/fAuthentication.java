package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.sasl.Defs;
import com.zalvavio.foundation.security.sasl.fExtAuthServerLoginContext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.NamingException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Server-side authentication utility.
 */
public class fAuthentication {

	public static final boolean authenticationEnabled = "Y".equalsIgnoreCase(System.getProperty("Nirvana.auth.enabled", "N"));
	public static final boolean authenticationMandatory = "Y".equalsIgnoreCase(System.getProperty("Nirvana.auth.mandatory", "N")) && authenticationEnabled;
	

	/* Property to indicate a JAAS key to be used as the realm-name for authentication */
	public static final String SYSPROP_JAASKEY = "Nirvana.auth.server.jaaskey";
	/* Property indicating that JAAS key should be used with a standard JAAS login-config file, as opposed to the internal version */
	public static final String SYSPROP_STDJAAS = "Nirvana.auth.server.stdjaas";
	/** Effectively final */
	public static final String JAASKEY = System.getProperty(SYSPROP_JAASKEY);
	/** Effectively final */
	public static final boolean STDJAAS = "Y".equalsIgnoreCase(System.getProperty(SYSPROP_STDJAAS));
	
	public static final String SYSPROP_EXEMPTUSERS = "Nirvana.auth.exempt";
	private static final ArrayList<String> exemptUsers = getExemptUsers();

	static{
		fLogger.log.report(fLogger.sLog, "Server Authentication: Enabled="+authenticationEnabled+", Mandatory="+authenticationMandatory+
							", JAAS-key="+JAASKEY+(JAASKEY==null?"":"/std="+STDJAAS)+
							", SuperUser="+fDefaultSecureObject.getSuperUser().getName()+
							", Exempt="+(exemptUsers == null ? "n/a" : exemptUsers.size()+"/"+exemptUsers));
	}
	
			
	/**
	 * JAAS will control Authentication only if both a JAAS-key is configured and "Directory" is not set
	 * @return true if the directory is enabled, only possible when the JAAS-key is not set
	 */
	public final static boolean isEnabledDirectory(){ return authenticationEnabled && JAASKEY == null; }

	/**
	 * Authenticate a username/password with either the fAdapterDirectory (if configured) or via a JAAS authentication context.
	 * @param username
	 * @param password
	 * @return always true, failed authentications result in an exception.
	 * @throws fAuthenticationException for all failures
	 * @throws IOException
	 */
	public static boolean authenticate(String username, String password) throws fAuthenticationException, IOException {
		if (username == null || username.length() == 0)
			throw new fAuthenticationException("Authentication failure - no username supplied");
		if (JAASKEY != null) 
			return authenticateJAAS(username, password);
		if (!isEnabledDirectory())
			throw new fAuthenticationException("Authentication failure - Directory not configured");
		try {
			return fAdapterDirectory.getInstance().verifyPassword(username, password);
		}catch(NamingException nx){
			throw new fAuthenticationException(nx);
		}
	}

	/**
	 * Authenticate against a JAAS service 
	 * @param username
	 * @param password
	 * @return always true
	 * @throws fAuthenticationException for all errors
	 * @throws IOException
	 */
	private static boolean authenticateJAAS(final String username, final String password) throws fAuthenticationException, IOException{

		if (!STDJAAS)
			return fExtAuthServerLoginContext.authenticateSAG(username, password);
		
		try {
			final LoginContext context = new LoginContext(JAASKEY, new JAASCredentialsCallback(username, password));
			context.login();
			if (fAuthConstants.sDebug)
				fLogger.println(fLogger.sLog, Defs.JAASLoginContext2String(context, username));
			/*
			 * Release anything the context may be holding open.
			 */
			context.logout();
			return true;
		} catch (LoginException e) {
			throw new fAuthenticationException("JAAS-Authentication failed on username="+username, e);
		}
	}


	/**
	 * Check if a username is exempt from authentication
	 * @param ussr
	 * @return true if exempt
	 */
	public static boolean isExempt(final fSubject ussr){
		final String username = ussr.getName();
		if (fDefaultSecureObject.getSuperUser().getName().equalsIgnoreCase(username))
			return true;
		if (exemptUsers != null)
			for(int i = 0; i != exemptUsers.size(); ++i)
				if (exemptUsers.get(i).equalsIgnoreCase(username))
					return true;
		return false;
	}
	/**
	 * @see SYSPROP_EXEMPTUSERS
	 * @return The usernames/principals that are exempt from authentication, or null for no users
	 */	
	private static ArrayList<String> getExemptUsers(){
		String newFileName = System.getProperty(SYSPROP_EXEMPTUSERS);
		if (newFileName == null)
			newFileName = System.getProperty("SECURITYFILE");
		if ( newFileName != null && !newFileName.equals("-")) {
			final ArrayList<String> exemptusers = new ArrayList<String>();
			try {
				FileInputStream streamKeys;
				streamKeys = new FileInputStream(newFileName);
				InputStreamReader reader = null;
				try {
					reader = new InputStreamReader(streamKeys);
					BufferedReader bread = new BufferedReader(reader, 4096);
					String val;
					while ((val = bread.readLine()) != null)
						exemptusers.add(val.trim());
				}finally{
					if (reader != null)
						reader.close();
					streamKeys.close();
				}
			} catch (Throwable e) {
				fLogger.log.report(fLogger.sFailure, "Failed to load exempt users from "+newFileName+" - "+e);
				return null;
			}
			return exemptusers;
		}
		return null;
	}

	/**
	 * JAAS Callback handler that supplies authentication credentials
	 */
	private static class JAASCredentialsCallback implements CallbackHandler{
		
		public JAASCredentialsCallback(final String username, final String password){ 
			this.username = username;
			this.password = password.toCharArray(); 
		}
		
	    private final String username;
	    private final char[] password;
	    
		@Override
		public void handle(Callback[] callbacks) throws IOException {
			for(Callback callback : callbacks){
				if (fAuthConstants.sDebug)
					fLogger.println(fLogger.sLog, "JAAS Callback="+callback+"/"+callbacks.length);
				if (callback instanceof NameCallback){
					NameCallback ncb = (NameCallback)callback;
					if (fAuthConstants.sDebug)
						fLogger.println(fLogger.sLog, "JAAS NameCallback: Default="+ncb.getDefaultName()+", Current="+ncb.getName()+" - "+ncb.getPrompt());
					ncb.setName(username);
				}else if (callback instanceof PasswordCallback){
					PasswordCallback pcb = (PasswordCallback)callback;
					if (fAuthConstants.sDebug)
						fLogger.println(fLogger.sLog, "JAAS PasswordCallback: Echo="+pcb.isEchoOn()+" - "+pcb.getPrompt());
					pcb.setPassword(password);
					Arrays.fill(password, (char)0);
				}
			}
		}
		
	}

}
