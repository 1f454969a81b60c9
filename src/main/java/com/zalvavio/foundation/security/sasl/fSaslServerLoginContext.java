/*
 * Runs the server side of a SASL login over a driver's event streams, producing the subject that
 * is stored on both the context and the driver. login reads the mechanism name first. If
 * authentication is globally disabled, it hands off to the default login context. Otherwise it
 * checks the name against the configured enable list. PLAIN is handled here by splitting the
 * NUL-separated response and checking the credentials, while other mechanisms run a JDK SaslServer
 * whose CredentialsHandler reads passwords from the directory. The static PLAIN parsing helpers
 * are public, so other callers can check PLAIN responses without a login context.
 */
package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAdapterDirectory;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fDefaultServerLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

public class fSaslServerLoginContext extends fDefaultServerLoginContext
{
  /**
   * Read once at class load; only a value of "Y", in any case, turns it on. It decides whether an
   * authorisation-ID that differs from the authenticated user is accepted, both in PLAIN and in
   * the callback handler.
   */
  public static final boolean ALT_AUTHID_PERMITTED = "Y".equalsIgnoreCase(System.getProperty("Nirvana.auth.permit_altuser", "N"));
  /**
   * Null means no list was configured, which isMechanismEnabled treats as every mechanism being
   * enabled.
   */
  private static final String[] ENABLED_MECHANISMS = getEnabledMechanisms("Nirvana.sasl.server.mechanisms");
  /**
   * Charset that getDirectoryPassword uses to convert directory passwords between chars and bytes;
   * defaults to UTF-8.
   */
  private static final String PASSWD_CHARSET = System.getProperty("Nirvana.password.charset", "UTF-8");
  /**
   * Server name given to createSaslServer for non-loopback clients; it is resolved once at class
   * load.
   */
  private static final String local_hostname;
  /**
   * Shared by all instances and guarded by the class lock in setDebugSessionID; it only advances
   * while debug is on.
   */
  private static int session_id_counter;
  /**
   * Stays 0 unless debug was on when login started, so debug lines then carry id 0.
   */
  private int session_id;
  
  static
  {
    String lhn = null;
    try
    {
      lhn = java.net.InetAddress.getLocalHost().getHostName();
    }
    catch (java.lang.Exception ex)
    {
      com.zalvavio.foundation.logger.fLogger.println("SaslServerLoginContext failed to determine local hostname - " + ex);
      // Falling back instead of rethrowing keeps a resolution failure from breaking class
      // initialisation.
      lhn = "localhost";
    }
    local_hostname = lhn;
  }
  
  private void setDebugSessionID()
  {
    // The pre-increment runs under the lock, so concurrent sessions get distinct ids, starting
    // from 1.
    synchronized (getClass())
    {
      this.session_id = (++session_id_counter);
    }
  }
  
  private static String debugPrefix(int id)
  {
    // For example, id 5 gives "SASL-ServerLoginContext/5: [debug] ".
    return "SASL-ServerLoginContext/" + id + ": [debug] ";
  }
  
  private String debugPrefix()
  {
    return debugPrefix(this.session_id);
  }
  
  /**
   * @deprecated
   */
  
  public static final boolean authenticationMandatory = com.zalvavio.foundation.security.auth.fAuthentication.authenticationMandatory;
  
  /**
   * @deprecated
   */
  
  public static boolean isExempt(com.zalvavio.foundation.security.fSubject subject)
  {
    return com.zalvavio.foundation.security.auth.fAuthentication.isExempt(subject);
  }
  
  /**
   * Each call gives a fresh context with its own session id and subject.
   */
  public com.zalvavio.foundation.security.fServerLoginContext newInstance()
  {
    return new fSaslServerLoginContext();
  }
  
  public fLoginResponse login(com.zalvavio.foundation.drivers.fDriver driver)
    throws com.zalvavio.foundation.base.fException
  {
    try
    {
      com.zalvavio.foundation.io.fEventInputStream is = new com.zalvavio.foundation.io.fEventInputStream(driver.getInputStream());
      com.zalvavio.foundation.io.fEventOutputStream os = new com.zalvavio.foundation.io.fEventOutputStream(driver.getOutputStream());
      return login(driver, is, os);
    }
    catch (java.lang.Exception ex)
    {
      // An fException passes through unchanged; anything else is wrapped with the driver's class
      // name, or "null" when there is no driver.
      if ((ex instanceof com.zalvavio.foundation.base.fException)) {
        throw ((com.zalvavio.foundation.base.fException)ex);
      }
      throw new com.zalvavio.foundation.base.fException("SASL-Authentication failed with driver="  + (driver == null ? null : driver.getClass().getName()), ex);
    }
  }
  
  
  
  public com.zalvavio.foundation.security.fLoginResponse login(com.zalvavio.foundation.drivers.fDriver driver, com.zalvavio.foundation.io.fEventInputStream is, com.zalvavio.foundation.io.fEventOutputStream os)
    throws java.lang.Exception
  {
    // The id is assigned before any logging, so every debug line of this session shares one
    // prefix.
    if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
      setDebugSessionID();
    }
    // A null driver is treated as a local client.
    String host = driver == null ? "localhost" : driver.getConnectionDetails().getHost();
    // Loopback clients see the server as "localhost", all others as the real host name
    String srvname = (!host.equalsIgnoreCase("localhost")) && (!host.equalsIgnoreCase("localhost.local")) && (!host.equals("127.0.0.1")) && (!host.equals("loopback")) ? local_hostname : "localhost";
    // The mechanism string is read before any message, so the client must send it first.
    ServerMessage msg = new ServerMessage(is, os);
    String mech = msg.readMechanism();
    
    if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
      com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix() + "New session with mechanism=" + mech + "/enabled=" + com.zalvavio.foundation.security.auth.fAuthentication.authenticationEnabled + "/" + isMechanismEnabled(mech) + ", remote=" + host + ", srvname=" + srvname + " - driver=" + (driver == null ? null : driver.getClass().getName()));
    }
    fLoginResponse resp;
    com.zalvavio.foundation.security.fSubject subject;
    if (!com.zalvavio.foundation.security.auth.fAuthentication.authenticationEnabled)
    {
      // The client's first message is read and discarded so the stream stays aligned before the
      // state 4 reply.
      msg.readMessage();
      msg.sendChallenge((byte)4, null);
      // HTTP sessions are closed and rejected with code 2 instead of falling back to the default
      // login.
      if ((driver instanceof com.zalvavio.foundation.drivers.fHTTPDSession))
      {
        driver.close();
        throw new com.zalvavio.foundation.security.auth.fAuthenticationException(2);
      }
      // The default context reads from the same streams, and its subject becomes this session's
      // subject.
      com.zalvavio.foundation.security.fServerLoginContext cntx = new com.zalvavio.foundation.security.fDefaultServerLoginContext();
      resp = cntx.login(driver, is, os);
      subject = cntx.getSubject();
      
      if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
        com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix() + "Accepted user without authentication - Subject=" + subject);
      }
    }
    else
    {
      try
      {
        String username;
        if (!isMechanismEnabled(mech))
        {
          // State 3 is sent before throwing so the client is not left waiting for a reply.
          msg.sendChallenge((byte)3, null);
          throw new javax.security.sasl.SaslException("SASL-" + mech + " not enabled");
        }
        // This match is case-sensitive while isMechanismEnabled is not, so an enabled "plain" goes
        // to loginJavaAPI instead.
        if (mech.equals("PLAIN"))
        {
          username = loginSaslPlain(msg);
          
          // Reached only when loginSaslPlain returned normally; its failure paths send state 3
          // themselves.
          msg.sendChallenge((byte)2, null);
        }
        else
        {
          username = loginJavaAPI(mech, srvname, msg);
        }
        // For example, "Alice" becomes uid "alice"; the debug line still prints the name as
        // received.
        String uid = username.toLowerCase();
        String remote = driver == null ? "localhost" : getRemoteAddress(driver);
        
        subject = new fSubject(uid,remote,true);
        resp = new fDefaultResponse(true);
        if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
          com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix() + "Authenticated user=" + username + " as " + subject);
        }
      }
      catch (java.lang.Exception ex)
      {
        if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
          com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix() + "SASL negotiation failed - " + ex);
        }
        // Rethrown unchanged after logging, and no subject is set on this path.
        throw ex;
      }
    }
    // The subject is stored on the context and on any driver only after a successful login.
    setSubject(subject);
    if (driver != null) {
      driver.setSubject(subject);
    }
    return resp;
  }
  


  private String loginJavaAPI(String sasl_mechanism, String sasl_srvname, ServerMessage msg)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // Mechanisms run through the Java API need the directory because CredentialsHandler reads
    // passwords from it.
    if (!com.zalvavio.foundation.security.auth.fAuthentication.isEnabledDirectory()) {
      throw new javax.security.sasl.SaslException("SASL-" + sasl_mechanism + " requires Directory support");
    }
    CredentialsHandler cbh = new CredentialsHandler();
    Map props = null;
    // Only DIGEST-MD5 gets a property map, carrying the configured realm; other mechanisms get
    // null.
    if (sasl_mechanism.equalsIgnoreCase("DIGEST-MD5"))
    {
      props = new HashMap();
      props.put("com.sun.security.sasl.digest.realm", Defs.DIGESTMD5_REALM);
    }
    // Sasl.createSaslServer returns null when no registered factory supports the mechanism, which
    // is handled just below.
    SaslServer server = Sasl.createSaslServer(sasl_mechanism, "NirvanaSASL", sasl_srvname, props, cbh);
    if (server == null)
    {
      msg.sendChallenge((byte)3, null);
      throw new javax.security.sasl.SaslException("SASL-" + sasl_mechanism + " not supported");
    }
    try
    {
      // Each client message is evaluated, and the resulting challenge is sent with state 1 until
      // the server completes, then with state 2. A two-round exchange therefore replies 1, then 2.
      while (!server.isComplete())
      {
        byte[] response = msg.readMessage();
        
        if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
          com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix() + "Received response=" + (response == null ? null : Integer.valueOf(response.length) + "/" + new String(response)));
        }
        byte[] challenge;
        try
        {
          // A null read is replaced by Message.NULLMSG before it reaches the SASL server.
          challenge = server.evaluateResponse(response == null ? Message.NULLMSG : response);
        }
        catch (javax.security.sasl.SaslException ex)
        {
          // Only SaslException gets a state 3 reply; I/O failures propagate without one.
          msg.sendChallenge((byte)3, null);
          throw ex;
        }
        if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
          com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix() + "Sending challenge=" + (challenge == null ? null : Integer.valueOf(challenge.length) + "/" + new String(challenge)) + " - complete=" + server.isComplete());
        }
        msg.sendChallenge(server.isComplete() ? (byte)2 : (byte)1, challenge);
      }
      // The authorization ID, not the authentication ID, becomes the returned username.
      return server.getAuthorizationID();
    }
    finally
    {
      // Disposal runs on success and failure alike, and its own failure is only logged, so it
      // never replaces the result or the original exception.
      try
      {
        server.dispose();
      }
      catch (java.lang.Throwable ignore)
      {
        com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix() + "Failed to dispose of " + server.getClass().getName() + " for mech=" + sasl_mechanism + " - " + ignore);
      }
    }
  }
  




  private String loginSaslPlain(ServerMessage msg)
    throws com.zalvavio.foundation.security.auth.fAuthenticationException, java.io.IOException, java.lang.ClassNotFoundException, javax.naming.NamingException
  {
    byte[] response = msg.readMessage();
    
    if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
      com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix() + "Received PLAIN response=" + (response == null ? null : Integer.valueOf(response.length)));
    }
    String usr = null;
    // The exception is held so that state 3 is sent before it is rethrown; IOException and
    // NamingException propagate without a state reply.
    com.zalvavio.foundation.security.auth.fAuthenticationException ex = null;
    try
    {
      usr = processSaslPlainResponse(response, this.session_id);
    }
    catch (com.zalvavio.foundation.security.auth.fAuthenticationException caught)
    {
      ex = caught;
    }
    if (ex != null)
    {
      msg.sendChallenge((byte)3, null);
      throw ex;
    }
    return usr;
  }
  
  /**
   * Public entry for callers with an offset into a larger buffer; it uses no credentials object
   * and debug id 0.
   */
  public static String processSaslPlainResponse(byte[] sasl_response, int offset, int len, boolean isAltPermitted)
    throws com.zalvavio.foundation.security.auth.fAuthenticationException, java.io.IOException, javax.naming.NamingException
  {
    return processSaslPlainResponse(sasl_response, offset, len, isAltPermitted, null, 0);
  }
  

  private static String processSaslPlainResponse(byte[] sasl_response, int offset, int len, boolean isAltPermitted, com.softwareag.security.jaas.login.SagCredentials credentials, int debug_id)
    throws com.zalvavio.foundation.security.auth.fAuthenticationException, java.io.IOException, javax.naming.NamingException
  {
    // Element 0 is the authorisation-ID, element 1 the authentication-ID and element 2 the
    // password; an empty field arrives as null.
    ArrayList<String> lst = parseSaslPlainResponse(sasl_response, offset, len);
    String usr = lst.get(0);
    String authuid = lst.get(1);
    String pwd = lst.get(2);
    
    if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
      com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix(debug_id) + "Authenticating PLAIN username=" + authuid + " - authorisation-ID=" + usr + "/allowed=" + isAltPermitted);
    }
    // Credentials given by a protocol plug-in get the user and password too. They may carry
    // transport details (the peer certificates), so with a SAG JAAS key they are what is checked.
    if (credentials != null)
    {
      credentials.setUserName(authuid);
      credentials.setPassword(pwd == null ? new char[0] : pwd.toCharArray());
    }
    // The credentials check is used only when credentials are given, the username is non-empty,
    // JAASKEY is set and STDJAAS is false; every other case checks the username and password
    // directly.
    boolean authenticated = credentials != null && authuid != null && authuid.length() != 0 && com.zalvavio.foundation.security.auth.fAuthentication.JAASKEY != null && !com.zalvavio.foundation.security.auth.fAuthentication.STDJAAS
      ? fExtAuthServerLoginContext.authenticateSAG(credentials)
      : com.zalvavio.foundation.security.auth.fAuthentication.authenticate(authuid, pwd);
    if (!authenticated) {
      throw new com.zalvavio.foundation.security.auth.fAuthenticationException("SASL-PLAIN authentication failed on username=" + authuid);
    }
    // For example, "admin\0bob\0pw" authenticates bob but returns admin, and only when
    // alternatives are permitted; otherwise it throws. With an empty or equal first field, bob is
    // returned.
    if ((usr != null) && (!usr.equals(authuid)))
    {
      if (!isAltPermitted) {
        throw new com.zalvavio.foundation.security.auth.fAuthenticationException("SASL-PLAIN authentication failed - rejecting alternative authorisation-ID=" + usr + " for user=" + authuid);
      }
      if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
        com.zalvavio.foundation.logger.fLogger.println(7, debugPrefix(debug_id) + "authorisation-ID=" + usr + " is acting identity for authentication-ID=" + authuid);
      }
      authuid = usr;
    }
    return authuid;
  }
  
  /**
   * Splits the range [offset, offset+len) at each zero byte and requires exactly two of them.
   * "\0bob\0pw" gives [null, "bob", "pw"], while "a\0b" gives two elements and throws with NULs=1.
   */
  public static ArrayList<String> parseSaslPlainResponse(byte[] data, int offset, int len)
    throws com.zalvavio.foundation.security.auth.fAuthenticationException
  {
    ArrayList<String> lst = new ArrayList();
    int end = offset + len;
    int posn = offset;
    // The loop stops on equality with end, so len must be non-negative and the range must lie
    // inside data.
    for (int cnt = offset; cnt != end; cnt++) {
      if (data[cnt] == 0)
      {
        lst.add(parseResponseElement(data, posn, cnt));
        posn = cnt + 1;
      }
    }
    // The text after the last NUL is added separately because no terminator follows it.
    lst.add(parseResponseElement(data, posn, end));
    if (lst.size() != 3) {
      throw new com.zalvavio.foundation.security.auth.fAuthenticationException("Invalid SASL-Plain response - NULs=" + (lst.size() - 1));
    }
    return lst;
  }
  
  
  public static String processSaslPlainResponse(byte[] response)
    throws com.zalvavio.foundation.security.auth.fAuthenticationException, java.io.IOException, javax.naming.NamingException
  {
    // The response must be non-null here, since its length is taken directly.
    return processSaslPlainResponse(response, 0, response.length, ALT_AUTHID_PERMITTED, null, 0);
  }
  
  /**
   * For protocol plug-ins: as processSaslPlainResponse(byte[]), and the user name and password
   * are also set on the given credentials.
   */
  public static String processSaslPlainResponse(byte[] response, com.softwareag.security.jaas.login.SagCredentials credentials)
    throws com.zalvavio.foundation.security.auth.fAuthenticationException, java.io.IOException, javax.naming.NamingException
  {
    return processSaslPlainResponse(response, 0, response.length, ALT_AUTHID_PERMITTED, credentials, 0);
  }
  


  private static String processSaslPlainResponse(byte[] response, int debug_id)
    throws com.zalvavio.foundation.security.auth.fAuthenticationException, java.io.IOException, javax.naming.NamingException
  {
    // A null response maps to length 0, which parses as one null element and fails with NULs=0.
    return processSaslPlainResponse(response, 0, response == null ? 0 : response.length, ALT_AUTHID_PERMITTED, null, debug_id);
  }
  
  public static ArrayList<String> parseSaslPlainResponse(byte[] data)
    throws com.zalvavio.foundation.security.auth.fAuthenticationException
  {
    return parseSaslPlainResponse(data, 0, data.length);
  }
  
  private static String parseResponseElement(byte[] rsp, int start_posn, int end_posn)
  {
    // Equal positions mean an empty field, which is returned as null rather than "".
    int len = end_posn - start_posn;
    if (len == 0) {
      return null;
    }
    // Decoding uses the platform default charset, not PASSWD_CHARSET.
    return new String(rsp, start_posn, len);
  }
  
  public static boolean isMechanismEnabled(String mechanism)
  {
    // With no configured list, every mechanism counts as enabled.
    if (ENABLED_MECHANISMS == null) {
      return true;
    }
    for (int cnt = 0; cnt != ENABLED_MECHANISMS.length; cnt++) {
      // Case-insensitive, so with a list of ["PLAIN"], "plain" is enabled.
      if (mechanism.equalsIgnoreCase(ENABLED_MECHANISMS[cnt])) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns the first enabled mechanism in the caller's order, or null if none is enabled.
   */
  public static String getEnabledMechanism(String[] mechanisms)
  {
    for (int cnt = 0; cnt != mechanisms.length; cnt++)
    {
      String mech = mechanisms[cnt];
      if (isMechanismEnabled(mech)) {
        return mech;
      }
    }
    return null;
  }
  
  /**
   * " PLAIN, DIGEST-MD5 " yields ["PLAIN","DIGEST-MD5"]. An empty or blank value yields null,
   * which enables all mechanisms. A value of only commas splits to an empty array, which enables
   * none.
   */
  private static String[] getEnabledMechanisms(String prop)
  {
    String str = System.getProperty(prop);
    if (str == null) {
      return null;
    }
    String[] arr = str.split(",");
    for (int cnt = 0; cnt != arr.length; cnt++) {
      arr[cnt] = arr[cnt].trim();
    }
    if ((arr.length == 1) && (arr[0].length() == 0)) {
      return null;
    }
    return arr;
  }
  

  /**
   * Reply format: one state byte, then the payload written through Message.write.
   */
  private static class ServerMessage
    extends Message
  {
    public ServerMessage(fEventInputStream is, fEventOutputStream os)
    {
      super(is, os);
    }
    
    public String readMechanism()
      throws java.io.IOException, java.lang.ClassNotFoundException
    {
      return this.is.readString();
    }
    
    public void sendChallenge(byte state, byte[] challenge)
      throws java.io.IOException
    {
      this.os.writeByte(state);
      
      write(challenge);
      // Flushing makes each reply reach the client before the server blocks on its next read.
      this.os.flush();
    }
  }
  
  /**
   * Keeps state between callbacks within one SASL exchange. NameCallback records the user and
   * fetches the password, and PasswordCallback hands it over and clears it, so a password request
   * before a name request gets null.
   */
  public static class CredentialsHandler
    implements javax.security.auth.callback.CallbackHandler
  {
    private final fAdapterDirectory dtory = com.zalvavio.foundation.security.auth.fAdapterDirectory.getInstance();
    private String username;
    private char[] password;
    
    public CredentialsHandler() {}
    
    public void handle(javax.security.auth.callback.Callback[] callbacks)
      throws java.io.IOException
    {
      for (javax.security.auth.callback.Callback cb : callbacks)
      {
        if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
          com.zalvavio.foundation.logger.fLogger.println(7, fSaslServerLoginContext.debugPrefix(0) + "Callback=" + cb + "/" + callbacks.length);
        }
        if ((cb instanceof javax.security.sasl.AuthorizeCallback))
        {
          javax.security.sasl.AuthorizeCallback cbauth = (javax.security.sasl.AuthorizeCallback)cb;
          if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
            com.zalvavio.foundation.logger.fLogger.println(7, fSaslServerLoginContext.debugPrefix(0) + "AuthorizeCallback: AuthenticationID=" + cbauth.getAuthenticationID() + ", AuthorisationID=" + cbauth.getAuthorizationID() + "/" + cbauth.getAuthorizedID() + "/" + cbauth.isAuthorized());
          }
          String authzid = cbauth.getAuthorizationID();
          boolean sameIdentity = (authzid == null) || (authzid.equals(cbauth.getAuthenticationID()));
          // Authorised only after a NameCallback has set a user, and then only if the
          // authorisation-ID is absent or equal to the authentication-ID, or alternatives are
          // permitted.
          cbauth.setAuthorized((this.username != null) && ((sameIdentity) || (fSaslServerLoginContext.ALT_AUTHID_PERMITTED)));
        }
        else if ((cb instanceof javax.security.auth.callback.NameCallback))
        {
          javax.security.auth.callback.NameCallback cbname = (javax.security.auth.callback.NameCallback)cb;
          if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
            com.zalvavio.foundation.logger.fLogger.println(7, fSaslServerLoginContext.debugPrefix(0) + "NameCallback: Default=" + cbname.getDefaultName() + ", Current=" + cbname.getName());
          }
          // The user is taken from the callback's default name, and its directory password is
          // fetched at once.
          this.username = cbname.getDefaultName();
          try
          {
            this.password = ((char[])getDirectoryPassword(this.username, char[].class));
          }
          catch (java.lang.Exception ex)
          {
            // Lookup failures are wrapped as IOException, which is the only checked type handle
            // declares.
            throw new java.io.IOException("SASL-Server failed on Directory=" + this.dtory + " lookup for username=" + this.username + " - " + ex);
          }
        }
        else
        {
          if ((cb instanceof javax.security.auth.callback.PasswordCallback))
          {
            javax.security.auth.callback.PasswordCallback passwdCbk = (javax.security.auth.callback.PasswordCallback)cb;
            
            passwdCbk.setPassword(this.password);
            // Cleared after handing it over, so a second PasswordCallback receives null.
            this.password = null;
          }
          else if ((cb instanceof javax.security.sasl.RealmCallback))
          {
            javax.security.sasl.RealmCallback rcb = (javax.security.sasl.RealmCallback)cb;
            if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
              com.zalvavio.foundation.logger.fLogger.println(7, fSaslServerLoginContext.debugPrefix(0) + "RealmCallback: " + rcb.getPrompt() + " Default=" + rcb.getDefaultText() + ", Current=" + rcb.getText());
            }
            // The callback's default realm is accepted unchanged.
            rcb.setText(rcb.getDefaultText());
          }
        }
      }
    }
    
    /**
     * Returns null when the user has no PASSWORD attribute, and treats a null value as "". It
     * returns the stored value when it already has the requested type, and converts between
     * String, char[] and byte[] with PASSWD_CHARSET otherwise.
     */
    private Object getDirectoryPassword(String uid, Class<?> pwd_class)
      throws com.zalvavio.foundation.security.auth.fAuthenticationException, java.io.IOException, java.io.UnsupportedEncodingException, javax.naming.NamingException
    {
      Object pwd_data = null;
      com.zalvavio.foundation.security.auth.fAttribute pwdattr = this.dtory.lookup(uid, "PASSWORD");
      if (pwdattr == null) {
        return null;
      }
      pwd_data = pwdattr.getValue();
      if (pwd_data == null) {
        pwd_data = "";
      }
      if ((pwd_data instanceof String))
      {
        if (pwd_class == char[].class) {
          return String.class.cast(pwd_data).toCharArray();
        }
        return String.class.cast(pwd_data).getBytes(fSaslServerLoginContext.PASSWD_CHARSET);
      }
      if ((pwd_data instanceof char[]))
      {
        if (pwd_class == char[].class) {
          return pwd_data;
        }
        java.nio.CharBuffer cb = java.nio.CharBuffer.wrap(char[].class.cast(pwd_data));
        java.nio.ByteBuffer bb = java.nio.charset.Charset.forName(fSaslServerLoginContext.PASSWD_CHARSET).encode(cb);
        // The encoder's backing array can be longer than the encoded bytes, so it is returned
        // directly only when it exactly covers them; otherwise the remaining bytes are copied.
        if ((bb.hasArray()) && (bb.arrayOffset() == 0) && (bb.position() == 0) && (bb.limit() == bb.array().length)) {
          return bb.array();
        }
        byte[] rslt = new byte[bb.limit() - bb.position()];
        bb.get(rslt);
        return rslt;
      }
      if ((pwd_data instanceof byte[]))
      {
        if (pwd_class == byte[].class) {
          return pwd_data;
        }
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(byte[].class.cast(pwd_data));
        java.nio.CharBuffer cb = java.nio.charset.Charset.forName(fSaslServerLoginContext.PASSWD_CHARSET).decode(bb);
        // The same exact-fit test as for encoding applies before a decoded char array is returned
        // directly.
        if ((cb.hasArray()) && (cb.arrayOffset() == 0) && (cb.position() == 0) && (cb.limit() == cb.array().length)) {
          return cb.array();
        }
        char[] rslt = new char[cb.length()];
        cb.get(rslt);
        return rslt;
      }
      // Any other stored type is logged when debug is on and then rejected with an exception.
      if (com.zalvavio.foundation.security.auth.fAuthConstants.sDebug) {
        com.zalvavio.foundation.logger.fLogger.println(7, fSaslServerLoginContext.debugPrefix(0) + "Directory password has unexpected type=" + pwd_data.getClass().getName() + "/" + pwd_data + " - " + pwd_class.getName() + " for username=" + uid);
      }
      throw new com.zalvavio.foundation.security.auth.fAuthenticationException("Sasl-ServerLoginContext failed to resolve password type=" + pwd_data.getClass().getName() + " as " + pwd_class.getName() + " for username=" + uid);
    }
  }
}
