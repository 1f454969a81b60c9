/*
 * Holds one forwarding rule as a user, a host, a forwarded value and a redirect flag, each
 * readable and writable through its own getter and setter.
 */
package com.zalvavio.nirvana.nAdmin;

public class nForwardUserConfig
{
  private String myUser;
  private String myHost;
  private String myForwarded;
  private boolean sendRedirect;

  /**
   * Leaves all three strings null and the redirect flag false until the setters are called.
   */
  public nForwardUserConfig()
  {
  }

  public nForwardUserConfig(String user, String host, String forwarded, boolean sendRedir)
  {
    myUser = user;
    myHost = host;
    myForwarded = forwarded;
    sendRedirect = sendRedir;
  }

  public String getUser()
  {
    return (myUser);
  }

  public void setUser(String user)
  {
    myUser = user;
  }

  public String getHost()
  {
    return (myHost);
  }

  public void setHost(String host)
  {
    myHost = host;
  }

  public String getForwarded()
  {
    return (myForwarded);
  }

  public void setForwarded(String fwd)
  {
    myForwarded = fwd;
  }

  public boolean isSendRedirect()
  {
    return (sendRedirect);
  }

  public void setSendRedirect(boolean redirect)
  {
    sendRedirect = redirect;
  }
}
