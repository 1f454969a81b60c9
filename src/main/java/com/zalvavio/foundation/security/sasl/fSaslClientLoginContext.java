package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.foundation.security.fDefaultLoginContext;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * SASL client login: either delegates to a JAAS configuration or runs the SASL exchange itself,
 * then sets the resulting subject on this context and the driver.
 */
public class fSaslClientLoginContext extends fDefaultLoginContext implements
		fLoginContextSSLAttributes {
	public static final String SYSPROP_JAASKEY = "Nirvana.auth.client.jaaskey";
	private static final String JAASKEY_COMPAT_NOAUTH = "noauth";

	/**
	 * Sasl.createSaslClient returns a client for the first mechanism in this order that a
	 * registered factory supports.
	 */
	private static final String[] MECHPREFS = { "PLAIN", "CRAM-MD5",
			"DIGEST-MD5", "EXTERNAL", };

	/**
	 * Read once at class load; when set it replaces the whole preference list, so only that one
	 * mechanism is tried.
	 */
	private static String MECH_OVERRIDE = System
			.getProperty("Nirvana.sasl.client.mechanism");
	private static final byte[] CTXTYPE_SASL = { Defs.AuthType_SASL };
	String getUsername() {
		return creds.username;
	}
	private final String driver_protocol;
	private final CredentialsHolder creds;
	private fLoginResponse loginrsp;
		private String keyStorePath;			
		private String keyStorePass;			
		private String keyStoreCert;			
		private String trustStorePath;			
		private String trustStorePass;
		private String sslProtocol;			
		private String[] enabledCiphers;

	fLoginResponse getLoginResponse() {
		return loginrsp;
	}
	
	/**
	 * Guarded by the class lock; ids are only assigned when debug logging is on, otherwise
	 * session_id stays 0.
	 */
	private static int session_id_counter;
	private int session_id;
	private void setDebugSessionID() {
		synchronized (this.getClass()) {
			session_id = ++session_id_counter;
		}
	}
	private static String debugPrefix(int session_id) {
		return "SASL-ClientLoginContext/"+session_id+": [debug] ";
	}
	private String debugPrefix() {
		return debugPrefix(session_id);
	}

	public fSaslClientLoginContext(String protocol, String username, String password) {
		super(username);
		creds = new CredentialsHolder(username, password);
		// Lowercased so the nhp/nhps check matches any case; a null protocol throws here.
		driver_protocol = protocol.toLowerCase();
	}

	@Override
	public fLoginResponse login(fDriver driver) throws fException {
		try {
			// A null driver fails here and is rethrown wrapped as fException.
			return login(driver, new fEventInputStream(driver.getInputStream()), new fEventOutputStream(driver.getOutputStream()));
		} catch (Exception ex) {
			if (ex instanceof fException) throw (fException)ex;
			throw new fException("SASL-Authentication failed with driver="+(driver == null ? null : driver.getClass().getName()), ex);
		}
	}
	/**
	 * Invoked by the client-side authentication stack to log in a client. 
	 * 
	 * @param driver the driver connected to the back-end server
	 * @param dis a ready data stream to read bytes for the login protocol
	 * @param dos a ready data stream to write bytes for the login protocol
	 * @return a login response
	 * @throws fAuthenticationException if the login failed
	 * @throws IOException if a communications error occurred
	 */
	@Override
	public fLoginResponse login(fDriver driver, fEventInputStream dis,
			fEventOutputStream dos) throws fAuthenticationException, IOException {
		// Read on every login, unlike the mechanism override, so it can change between logins.
		final String jaaskey = System.getProperty(SYSPROP_JAASKEY);
		if (fAuthConstants.sDebug) {
			setDebugSessionID();
			fLogger.println(fLogger.sLog, debugPrefix() + "Authenticating user="+creds.username+" with JAAS="+jaaskey+" - driver="+(driver == null ? null : driver.getClass().getName()));
		}
		fLoginContext ret;
		// The "noauth" value is treated like an unset key and takes the direct SASL path.
		if (jaaskey != null && !jaaskey.equals(JAASKEY_COMPAT_NOAUTH)) {
			try {
				loginrsp = JaasHelper.doLogin(jaaskey, driver, dis, dos, this, creds.username, creds.password);
				ret = this;
			}  catch (Exception e) {
				if (fAuthConstants.sDebug) {
					fLogger.println(fLogger.sLog, debugPrefix() + "JAAS authentication failed for user="+creds.username+" - "+e);
				}
				if (e instanceof fAuthenticationException) {
					throw (fAuthenticationException)e;
				}
				if (e instanceof IOException) {
					throw (IOException)e;
				}
				throw new fAuthenticationException(e);
			}
		} else {
			ClientMessage msg = new ClientMessage(dis, dos);
			try {
				ret = doLogin(driver, msg);
			} catch (Exception s) {
				if (fAuthConstants.sDebug) {
					fLogger.println(fLogger.sLog, debugPrefix() + "SASL negotiation failed - "+s);
				}
				if (s instanceof fAuthenticationException) {
					throw (fAuthenticationException)s;
				} else if (s instanceof IOException) {
					throw (IOException)s;
				} else {
					throw new fAuthenticationException(s);
				}
			}
		}
		fSubject subject;
		// Only a successful SASL or JAAS exchange returns this context. The subject is then built
		// from the lowercased username and the local host name. A fallback context supplies its
		// own subject.
		if (ret == this) {
			String host = InetAddress.getLocalHost().getHostName();
			subject = new fSubject(creds.username.toLowerCase(), host);
		} else {
			subject = ret.getSubject();
		}
		setSubject(subject);
		if (driver != null) {
			driver.setSubject(subject);
		}
		return loginrsp;
	}

	/**
	 * Worker for authentication & authorization protocol. Will perform as
	 * follows:
	 * <ul>
	 * <li>Write the SASL context selector byte
	 * <li>start a new SASL negotiation loop, handing an empty initial
	 * challenge to the SASL client if the mechanism has an initial response
	 * <li>send challenge responses, fetching and handling all further
	 * challenges to be received as per the SASL specification
	 * <li>if the SASL client completes, return this context; if the server
	 * ends the negotiation first, log in with the driver protocol's client
	 * login context (refused for nhp and nhps)
	 * </ul>
	 * 
	 * @param driver the driver connected to the back-end server
	 * @param msg a wrapper around the message stream pair used to perform
	 * the handshake and to drive the login.
	 * @return a login context
	 * 
	 * @throws fAuthenticationException if the login failed
	 * @throws IOException if a communications error occurred
	 * @throws fException if some other error occurred
	 * @throws ClassNotFoundException if a message retrieved from the back-end
	 * server could not be interpreted by the messaging library
	 * 
	 * @see SaslClient#evaluateChallenge(byte[] challenge)
	 * @see Sasl#createSaslClient(String[], String, String, String, java.util.Map, CallbackHandler cbh)
	 */
	fLoginContext doLogin(fDriver driver, ClientMessage msg)
			throws fException, fAuthenticationException, IOException,
			ClassNotFoundException 
	{
		final String[] prefs;
		if (MECH_OVERRIDE == null) {
			prefs = MECHPREFS;
		} else {
			prefs = new String[] { MECH_OVERRIDE };
		}
		final String protocol = "NirvanaSASL";
		// The server's host name is passed to the SASL client as the server name, so the driver
		// must be connected.
		final String serverAuthName = driver.getConnectionDetails().getHost();
		SaslClient client = Sasl.createSaslClient(prefs, null, protocol,
				serverAuthName, null, creds);
		// Null means no factory supports any requested mechanism.
		if (client == null) {
			throw new SaslException("Failed to create SASL client for mechs="
					+ Arrays.asList(prefs) + ", proto=" + protocol);
		}
		String mech = client.getMechanismName();
		try {
			// the initial challenge is an empty message, not null
			byte[] challenge = client.hasInitialResponse() ? Message.NULLMSG
					: null;
			// The selector byte goes out before any response, so the server can pick the SASL
			// context type.
			msg.sendContextSelector(CTXTYPE_SASL);
			if (fAuthConstants.sDebug) {
				fLogger.println(fLogger.sLog, debugPrefix()+"Mechanism="+mech+", srvname="+serverAuthName
						+", initial challenge=" + (challenge == null ? null
							: challenge.length + "/" + new String(challenge))
						+ " - state=" + msg.status);
			}
			do {
				if (client.isComplete()) {
					loginrsp = new fDefaultResponse(true);
					return this;
				}
				// With no initial response, the first pass sends a null response and evaluates
				// nothing.
				byte[] response = challenge == null ? null : client
						.evaluateChallenge(challenge);
				if (fAuthConstants.sDebug) {
					fLogger.println(fLogger.sLog, debugPrefix()+"Constructed response="
						+ (response == null ? null : response.length + " bytes")
						+ " - state=" + msg.status
						+ ", complete="+client.isComplete());
				}
				// Status 2 allows no further client data. A response still pending here means the
				// two sides disagree.
				if (msg.status == 2 && response != null) {
					throw new SaslException("Protocol out of sync during SASL-"
							+ client.getMechanismName() + " for user=" + creds.username);
				}
				/*
				 * We intentionally don't send an empty response after
				 * completion.
				 */
				if (!client.isComplete() || response != null)
					msg.sendResponse(mech, response);
				// The mechanism name goes only with the first response.
				mech = null;
				// In a do-while, continue jumps to the while test, so no new challenge is read for
				// this status.
				if (msg.status != 1) {
					// only the challenge state is followed by another challenge
					continue;
				}
				challenge = msg.readChallenge(client.getMechanismName(),
						creds.username);
				if (fAuthConstants.sDebug) {
					fLogger.println(fLogger.sLog, debugPrefix()
							+ "Received challenge="
							+ (challenge == null ? null : challenge.length + "/"
									+ new String(challenge)) + " - state=" + msg.status);
				}
			} while (msg.status != 4);
			// Reaching here means the server ended the exchange (status 4) before the client
			// completed. The driver protocol's own login is used, except for nhp and nhps.
			if (this.driver_protocol.equals("nhp") || this.driver_protocol.equals("nhps"))
				throw new fAuthenticationException(1);
			fLoginContext ctx = fClientLoginContext.getInstance(this.driver_protocol, creds.username.toLowerCase());
			loginrsp = ctx.login(driver);
			return ctx;
		} finally {
			try {
				client.dispose();
			} catch (Throwable t) {
				fLogger.println(fLogger.sLog, debugPrefix()
						+ "Failed to dispose of " + client.getClass().getName()
						+ " for mech=" + mech + " - " + t);
			}
		}
	}

	/**
	 * Wire wrapper that tracks the server's last status byte. It starts at 1 so that the first
	 * response is followed by a challenge read.
	 */
	static class ClientMessage extends Message {
		/**
		 * Creates a new wrapper for login protocol exchanges on the supplied
		 * streams.
		 * 
		 * @param dis data to be read
		 * @param dos data to be written
		 */
		public ClientMessage(fEventInputStream dis, fEventOutputStream dos) {
			super(dis, dos);
		}
		/** the current status of the login */
		public byte status = 1;

		/**
		 * Reads a challenge from the wire, distinguishing clearly between a
		 * finished login and an aborted login.
		 * 
		 * @param mech the mechanism name; used only for error message generation
		 * @param username the username used for authentication; used only for
		 * error message generation
		 * @return a byte array with the challenge
		 * 
		 * @throws fAuthenticationException in case the back-end server broke off
		 * the authentication dialog
		 * @throws IOException if a problem occurred during reading
		 * @throws ClassNotFoundException if a message retrieved from the
		 * back-end server could not be interpreted by the messaging library
		 */
		public byte[] readChallenge(String mech, String username)
				throws fAuthenticationException, IOException, ClassNotFoundException {
			// Each challenge is preceded by a status byte. Status 3 throws before the payload is
			// read.
			status = is.readByte();
			if (status == 3) {
				throw new fAuthenticationException(
						"Authentication failed during SASL-" + mech + " for user="
								+ username);
			}
			return readMessage();
		}
		/**
		 * Writes the context type selector to the wire.
		 * 
		 * @param typ the context type selector
		 * @throws IOException if a problem occurred during writing
		 */
		public void sendContextSelector(byte[] typ) throws IOException {
			os.write(typ);
		}
		/**
		 * Sends a SASL response to the back-end server. Any response is
		 * optional.
		 * 
		 * @param mech name of the mechanism, or null to leave it out
		 * @param response
		 * @throws IOException if a problem occurred during writing
		 */
		public void sendResponse(String mech, byte[] response)
				throws IOException {
			if (mech != null)
				os.writeString(mech);
			write(response);
			// Flushed so the server has the response before this side blocks reading the next
			// challenge.
			os.flush();
		}
	}
	
	/**
	 * ssl key store path
	 * @param keyStorePath
	 */
	public void setKeyStore(String keyStorePath, String keyStorePass, String keyStoreCert) {
		this.keyStorePath = keyStorePath;
		this.keyStorePass = keyStorePass;
		this.keyStoreCert = keyStoreCert;
	}
	
	/**
	 * ssl trust store path 
	 * @param trustStorePath
	 * @param trustStorePass
	 */
	public void setTrustStore(String trustStorePath, String trustStorePass) {
		this.trustStorePath = trustStorePath;
		this.trustStorePass = trustStorePass;
	}
	
	/**
	 * ssl protocol string
	 * @param sslProtocol
	 */
	public void setSSLProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}
	
	/**
	 * @param enabledCiphers
	 */
	public void setEnabledCiphers(String[] enabledCiphers) {
		this.enabledCiphers = enabledCiphers;
	}
	
	/**
	 * 
	 * @return key store path
	 */
	public String getKeyStorePath() {
		return keyStorePath;
	}
	
	/**
	 * 
	 * @return key store password
	 */
	public String getKeyStorePass() {
		return keyStorePass;
	}
	
	/**
	 * 
	 * @return key store certificate alias
	 */
	public String getKeyStoreCert() {
		return keyStoreCert;
	}
	
	
	/**
	 * @return trust store path
	 */
	public String getTrustStorePath() {
		return trustStorePath;
	}
	
	/**
	 * 
	 * @return trust store password
	 */
	public String getTrustStorePass() {
		return trustStorePass;
	}
	
	/**
	 * 
	 * @return the sslProtocol
	 */
	public String getProtocol() {
		return sslProtocol;
	}
	
	/**
	 * 
	 * @return enabledCiphers
	 */
	public String[] getEnabledCiphers() {
		return enabledCiphers;
	}
	
	/**
	 * Supplies callback answers to the SASL client. Callback types not listed are ignored without
	 * an exception.
	 */
	public static class CredentialsHolder implements CallbackHandler {
		/**
		 * Holds the username and the password as a character array; a null
		 * password is treated as empty.
		 * 
		 * @param username the clear-text username
		 * @param password the password
		 */
		public CredentialsHolder(String username, String password) {
			// A null password becomes an empty array, so handle() never sees null.
			if (password == null) {
				password = "";
			}
			this.username = username;
			this.password = password.toCharArray();
		}
		public final String username;
		private final char[] password;
		public void handle(Callback[] callbacks) {
			for (Callback c : callbacks) {
				if (fAuthConstants.sDebug) {
					// Static context with no session, so debug lines carry id 0.
					fLogger.println(fLogger.sLog, debugPrefix(0)+"Callback=" + c+"/"+callbacks.length);
				}
				if (c instanceof NameCallback) {
					NameCallback nc = (NameCallback) c;
					if (fAuthConstants.sDebug) {
						fLogger.println(fLogger.sLog, debugPrefix(0)+"NameCallback: Default="
									+ nc.getDefaultName() + ", Current="
									+ nc.getName());
					}
					nc.setName(username);
				} else if (c instanceof PasswordCallback) {
					PasswordCallback pc = (PasswordCallback) c;
					// PasswordCallback keeps its own clone. Zeroing afterwards clears only this
					// holder's array, so any later PasswordCallback receives all-zero characters.
					pc.setPassword(password);
					// do not keep it in memory
					java.util.Arrays.fill(password, '\000');
				} else if (c instanceof RealmCallback) {
					RealmCallback rc = (RealmCallback) c;
					if (fAuthConstants.sDebug) {
						fLogger.println(fLogger.sLog, debugPrefix(0)+"RealmCallback: "
								+ rc.getPrompt() + " Default="
								+ rc.getDefaultText() + ", Current="
								+ rc.getText());
					}
					// no constraints
					rc.setText(rc.getDefaultText());
				} else if (c instanceof RealmChoiceCallback) {
					RealmChoiceCallback rc = (RealmChoiceCallback) c;
					if (fAuthConstants.sDebug) {
						fLogger.println(fLogger.sLog, debugPrefix(0)+ "RealmChoiceCallback: "
								+ rc.getPrompt()
								+ " Choices="
								+ Arrays.asList(rc.getChoices())
								+ "/Default="
								+ rc.getDefaultChoice()
								+ ", Selected="
								+ Arrays.asList(rc.getSelectedIndexes())
								+ "/allowmult="
								+ rc.allowMultipleSelections());
					}
					// no constraints
					rc.setSelectedIndex(rc.getDefaultChoice());
				}
			}
		}
	}

}
