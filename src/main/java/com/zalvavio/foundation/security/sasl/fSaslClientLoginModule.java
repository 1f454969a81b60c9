package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.drivers.fDriver;
import com.softwareag.security.jaas.login.SagAbstractLoginModule;
import com.softwareag.security.jaas.login.SagCredentials;

import javax.security.auth.login.LoginException;

/**
 * A JAAS Login module to authenticate a principal using SASL. The method
 * {@link javax.security.sasl.Sasl#createSaslClient(String[], String, String, String, java.util.Map, javax.security.auth.callback.CallbackHandler)}
 * is used to construct a client for each call.
 * <p>
 * A login context must construct an instance of {@link SaslCredentials} to pass
 * the context and the driver to the login module.
 * </p>
 *
 */
public class fSaslClientLoginModule extends SagAbstractLoginModule {
	/**
	 * Credentials including the back-end connection. Its input/output streams
	 * are used to interact with the back-end.
	 *
	 */
	public static class SaslCredentials extends SagCredentials {
		/**
		 * Context, driver and streams are transient, so a deserialized copy holds nulls and cannot
		 * log in.
		 */
		private static final long serialVersionUID = 1L;
		private final transient fSaslClientLoginContext ctx;
		private final transient fDriver driver;
		private final transient fSaslClientLoginContext.ClientMessage loginProtocol;
		/**
		 * Constructs a credentials instance bound to the client login context
		 * and an existing driver instance.
		 *
		 * @param ctx the context
		 * @param driver the driver
		 * @param loginProtocol the login protocol message wrapper
		 */
		public SaslCredentials(fSaslClientLoginContext ctx, fDriver driver, fSaslClientLoginContext.ClientMessage loginProtocol) {
			this.ctx = ctx;
			this.driver = driver;
			this.loginProtocol = loginProtocol;
		}
	}
	/** the most recently authenticated user */
	private String userid;
	/** most recently used credentials */
	private SaslCredentials creds;

	/**
	 * {@inheritDoc}
	 */
	protected void initConfiguration() {
		// Forget any earlier user and credentials before this module is used again.
		userid = null;
		creds = null;
	}
	/**
	 * {@inheritDoc}
	 */
	protected boolean authenticate(SagCredentials cred) {
		// Any other credential type is simply not authenticated by this module.
		if (!(cred instanceof SaslCredentials)) {
			return false;
		}
		creds = (SaslCredentials)cred;
		try {
			// Runs the SASL exchange directly and bypasses the JAAS check in login(). The returned
			// context is discarded, and any exception counts as a failed authentication.
			creds.ctx.doLogin(creds.driver, creds.loginProtocol);
		} catch (Exception t) {
			return false;
		}
		// The username is kept as given, not lowercased.
		userid = creds.ctx.getUsername();
		creds.setUserName(userid);
		return true;
	}
	/**
	 * {@inheritDoc}
	 */
	public boolean logout() throws LoginException {
		// Nothing was authenticated, so there is nothing to log out.
		if (userid == null) {
			return false;
		}
		try {
			if (creds != null) {
				creds.ctx.logout(creds.driver);
				creds = null;
			}
		} catch (Exception e) {
			throw new LoginException(e.toString());
		}
		// Cleared only after a successful context logout, so a failed logout leaves the user set.
		userid = null;
		return true;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean commit() throws LoginException {
		if (userid == null) {
			return false;
		}
		// Set before super.commit() so the base class creates the user principal.
		createUserPrincipal = "true";
		super.commit();
		return true;
	}
	/**
	 * {@inheritDoc}
	 */
	public boolean abort() {
		// An authenticated back-end session is logged out, then the user is cleared.
		try {
			logout();
		} catch (LoginException e) {
			// abort cannot report the failure; the user is still cleared below.
		}
		userid = null;
		return true;
	}

}
