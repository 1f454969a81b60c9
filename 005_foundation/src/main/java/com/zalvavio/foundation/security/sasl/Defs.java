package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * A very few public constants related to SASL mechanisms.
 */
public class Defs
{

  /**
   * Authtype values for common authentication mechanisms.
   */
  public static final byte AuthType_SASL = -2;
  public static final byte AuthType_JAAS = -3;

  /**
   * Names of standard SASL mechanisms and the names of the properties/vars associated with/used by them.
   */
  public static final String MECHNAME_PLAIN = "PLAIN";

  /**
   * The name of the EXTERNAL authentication mechanism.
   * It relies on an external mechanism, such as TLS/SSL, to provide the authentication credentials.
   */
  public static final String MECHNAME_EXTERNAL = "EXTERNAL";

  /**
   * The name of the Anonymous authentication mechanism.
   */
  public static final String MECHNAME_ANON = "ANONYMOUS";

  /**
   * The name of the CRAM-MD5 authentication mechanism.
   */
  public static final String MECHNAME_CRAMMD5 = "CRAM-MD5";

  /**
   * The name of the DIGEST-MD5 authentication mechanism.
   */
  public static final String MECHNAME_DIGESTMD5 = "DIGEST-MD5";

  // The hostname returned for any recognized local host name
  private static final String local_hostname = "localhost";

  //A few well known localhost names/variations...
  private static final List<String> localHostSynonyms = Arrays.asList
      ("localhost", "localhost.local",
       "localhost.localdomain",
       "localhost6", "localhost6.localdomain6",
       "loopback",
       "127.0.0.1",
       "::1", "0:0:0:0:0:0:0:1");

  /**
   * The name of the DIGEST-MD5 authentication realm as defined
   * by the "Nirvana.sasl.digestmd5.realm" system property.
   */
  public static final String DIGESTMD5_REALM =
      fSystemConfiguration.getProperty("Nirvana.sasl.digestmd5.realm", "UMREALM_DMD5");

  /**
   * Util to print a JAAS LoginContext as a String.
   *
   * @param jaaslc a login context.
   * @param dbgun server side username used.
   *
   * @return String
   */
  public static String JAASLoginContext2String(LoginContext jaaslc, String dbgun)
  {
    Subject jaassubj = jaaslc.getSubject();
    if (jaassubj == null)
    {
      return "JAAS Subject is null for username=" + dbgun;
    }
    Set prs = jaassubj.getPrincipals();
    StringBuilder srv = new StringBuilder();
    srv.append("JAAS Subject for username=").append(dbgun).append(" has principals=").append(prs.size()).append("/").append(prs)
        .append("; public creds=").append(jaassubj.getPublicCredentials().size()).append("/").append(jaassubj.getPublicCredentials())
        .append("; private=").append(jaassubj.getPrivateCredentials().size()).append("/").append(jaassubj.getPrivateCredentials());
    return srv.toString();
  }

  /**
   * Map the given hostname to "localhost" if it names the local host,
   * otherwise return the given default.
   */
  static String checkAgainstLocalHostNames(String hostname, String dflt)
  {
    //Discard any zone id on expected IPv6 address
    if (hostname.contains("%"))
    {
      hostname = hostname.split("%")[0];
    }

    for (String s : localHostSynonyms)
    {
      if (hostname.equalsIgnoreCase(s))
      {
        return local_hostname;
      }
    }

    try
    {
      //Find our local address.. not the 127.0.0.1
      //We allow more than default localhost names..
      InetAddress ia1 = InetAddress.getLocalHost();
      NetworkInterface ni = NetworkInterface.getByInetAddress(ia1);
      if (ni != null)
      {
        //Now we have the non 127.0.0.1 address but with no guarantee it is the first address..
        //so iterate through all hostname possibilities for this ip address..
        Enumeration<InetAddress> ias = ni.getInetAddresses();
        while (ias.hasMoreElements())
        {
          InetAddress ia2 = ias.nextElement();

          //IPv6 .. remove %-part
          if (hostname.equalsIgnoreCase(ia2.getCanonicalHostName().split("%")[0])
              || hostname.equalsIgnoreCase(ia2.getHostName().split("%")[0])
              || hostname.equalsIgnoreCase(ia2.getHostAddress().split("%")[0]))
          {
            return local_hostname;
          }
        }
      }
      if (hostname.equalsIgnoreCase(ia1.getCanonicalHostName().split("%")[0])
          || hostname.equalsIgnoreCase(ia1.getHostName().split("%")[0])
          || hostname.equalsIgnoreCase(ia1.getHostAddress().split("%")[0]))
      {
        return local_hostname;
      }
    } catch (UnknownHostException uhe2)
    {
      fConstants.logger.warn("Unable to find localhost", uhe2);
    } catch (SocketException se)
    {
      fConstants.logger.warn("Unable to find network interface for localhost", se);
    }
    return (dflt);
  }

}
