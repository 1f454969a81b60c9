package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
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

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * A helper class to facilitate the login sequence using JAAS.
 */
class JaasHelper
{
  private static final byte[] CTXTYPE_JAAS = new byte[]
      { Defs.AuthType_JAAS };

  /**
   * Perform the client side authentication using JAAS protocol.
   *
   * @param jaasContextName name of context to use.
   * @param dbgCtx the driver used for the login.
   * @param is input event stream.
   * @param os output event stream.
   * @param slc the client login context.
   * @param username the username.
   * @param password the password.
   *
   * @return fLoginResponse
   *
   * @throws fAuthenticationException
   * @throws IOException
   * @throws LoginException
   */
  static fLoginResponse doLogin(String jaasContextName, fDriver dbgCtx, fEventInputStream is, fEventOutputStream os, fSaslClientLoginContext slc, String username, char[] password) throws fAuthenticationException,
      IOException, LoginException
  {
    JaasClientMessage jcm = new JaasClientMessage(is, os);
    fSaslClientLoginModule.SaslCredentials sagll = new fSaslClientLoginModule.SaslCredentials(slc, dbgCtx, jcm);

    sagll.setUserName(username);
    sagll.setPassword(password);

    LoginContext jaaslc = new LoginContext(jaasContextName, new SagCallbackHandler(sagll));
    jaaslc.login();
    if (fAuthConstants.sDebug)
    {
      fConstants.logger.log(Defs.JAASLoginContext2String(jaaslc, sagll.getUserName()));
    }
    jaaslc.logout();

    fLoginResponse rval = slc.getLoginResponse();
    if (rval == null)
    {
      Subject jaassubj = jaaslc.getSubject();
      Set creds = jaassubj.getPrivateCredentials(SagCredentials.class);
      if (creds.size() != 1)
      {
        throw new fAuthenticationException("JAAS authentication did not set expected SAG credentials for user=" + username
                                           + " - count=" + creds.size() + "/" + jaassubj);
      }
      SagCredentials sagc = (SagCredentials)creds.iterator().next();
      jcm.sendContextSelector(CTXTYPE_JAAS);
      jcm.sendCredentials(sagc);
      if (!jcm.isAuthenticated())
      {
        throw new fAuthenticationException("JAAS authentication failed for user=" + username);
      }
      rval = new fDefaultResponse(true);
    }
    return rval;
  }

  private static class JaasClientMessage
    extends fSaslClientLoginContext.ClientMessage
  {
    public JaasClientMessage(fEventInputStream is, fEventOutputStream os)
    {
      super(is, os);
    }

    public void sendCredentials(SagCredentials sc) throws IOException
    {
      //Send the SagCredentials object as a byte array, prelude it with its java object stream header..
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(sc);
      os.writeByteArray(bos.toByteArray());
      os.flush();
    }

    public boolean isAuthenticated() throws IOException
    {
      return is.readBoolean();
    }
  }
}
