package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers HTTP authentication requests (such as from a proxy) with one fixed user name and
 * password, given as "username:password".
 */
public class fDefaultAuthenticator extends Authenticator
{
  private final String myUsername;
  private final char[] myPassword;

  protected fDefaultAuthenticator(String aUsername, String aPassword)
  {
    myUsername = aUsername;
    myPassword = aPassword.toCharArray();
  }

  /**
   * Installs the JVM wide authenticator.
   *
   * @param anAuth "username:password"; the password is everything after the first ':'
   */
  public static void setAuthenticator(String anAuth)
  {
    int aPos = anAuth.indexOf(':');
    Authenticator.setDefault(new fDefaultAuthenticator(anAuth.substring(0, aPos), anAuth.substring(aPos + 1)));
  }

  protected PasswordAuthentication getPasswordAuthentication()
  {
    return new PasswordAuthentication(myUsername, myPassword.clone());
  }
}
