package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fDefaultServerLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fServerLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.softwareag.security.jaas.login.SagCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;

/**
 * A generic authentication protocol between server and client, used to authenticate
 * any SAG-based credentials.
 */
public class fExtAuthServerLoginContext extends fDefaultServerLoginContext
{

  private static final char COMPATMODE =
      fSystemConfiguration.getProperty("Nirvana.auth.server.jaascompat", "Y").toUpperCase().charAt(0);

 //mode values
  private static final int COMPAT_JAASTYPE_SERVER = 0;
  private static final int COMPAT_JAASTYPE_MUTUAL = 1;

  //JavaObjectStream header bytes
  private static final byte STREAM_MAGIC1 = (byte)((ObjectStreamConstants.STREAM_MAGIC >> 8) & 0xFF);
  private static final byte STREAM_MAGIC2 = (byte)((ObjectStreamConstants.STREAM_MAGIC) & 0xFF);

  //Package prefix of the SAG credentials classes accepted in a credentials stream
  private static final String SAG_CREDENTIALS_PACKAGE =
      SagCredentials.class.getName().substring(0, SagCredentials.class.getName().lastIndexOf('.') + 1);

  private static int session_id_counter = 0;
  private int session_id;

  private void setDebugSessionID()
  {
    synchronized (getClass())
    {
      session_id = ++session_id_counter;
    }
  }

  private String debugPrefix()
  {
    StringBuilder pfx = new StringBuilder();
    pfx.append("JAAS-ServerLoginContext")
        .append("/").append(session_id)
        .append(": [debug] ");
    return pfx.toString();
  }

  /**
   * Get a new instance of this class.
   */
  public fServerLoginContext newInstance()
  {
    return new fExtAuthServerLoginContext();
  }

  /**
   * @see com.zalvavio.foundation.security.fServerLoginContext#login(fDriver)
   */
  public fLoginResponse login(fDriver driver)
      throws fException
  {
    try
    {
      fEventInputStream is = new fEventInputStream(driver.getInputStream());
      fEventOutputStream os = new fEventOutputStream(driver.getOutputStream());
      return (login(driver, is, os));
    } catch (Exception uhe)
    {
      if (uhe instanceof fException)
      {
        throw (fException)uhe;
      }
      throw new fException
          ("JAAS-Authentication failed with driver=" + (driver == null ? null : driver.getClass().getName()), uhe);
    }
  }

  /**
   * Perform the server side authentication using JAAS protocol.
   * The client credentials are received according to the configured
   * compatibility mode and handed to authentication. The result is always
   * confirmed to the client with a boolean.
   *
   * @param driver the driver, may be null for a local login.
   * @param is input event stream.
   * @param os output event stream.
   * @return fLoginResponse
   * @throws IOException
   */
  public fLoginResponse login(fDriver driver, fEventInputStream is, fEventOutputStream os)
      throws IOException, fException
  {
    if (fAuthConstants.sDebug)
    {
      setDebugSessionID();
    }
    boolean authenticated = false;
    fSubject subj = null;
    final String username;
    Object creds = null;
    String rval = null;
    try
    {
      if (fAuthConstants.sDebug)
      {
        fConstants.logger.log(debugPrefix() + "New session with driver="
                              + (driver == null ? null : driver.getClass().getName())
                              + ", compat=" + COMPATMODE);
      }

      //Try to retrieve SAG login credentials..
      creds = receiveCredentials(is);
      if (fAuthConstants.sDebug)
      {
        fConstants.logger.log(debugPrefix() + "Authenticating SAG-JAAS credentials="
                              + (creds == null ? null : creds.getClass().getName() + "/" + creds));
      }

      SagCredentials sagc = (SagCredentials)creds;
      //Now extract information from underlying transport if possible
      extractTransportCredentials(sagc, driver);

      //Now do the authentication:
      if (!fAuthentication.authenticationEnabled)
      {
        //authenticationEnabled == false results in no authentication anyway..
        authenticated = true;
      } else
      {
        rval = fAuthentication.authenticate(sagc);
        authenticated = true;
      }
    } catch (IOException ioe)
    {
      if (fAuthConstants.sDebug)
      {
        fConstants.logger.log(debugPrefix() + "Authentication failed - " + ioe);
      }
      throw ioe;
    } catch (ClassNotFoundException cnfe)
    {
      if (fAuthConstants.sDebug)
      {
        fConstants.logger.log(debugPrefix() + "Authentication failed - " + cnfe);
      }
      throw new fException(cnfe);
    } finally
    {
      //Confirm the authentication result to the client in ALL situations
      os.writeBoolean(authenticated);
      os.flush();
    }

    if (!authenticated)
    {
      String dbgc =  creds == null ? null : ((SagCredentials)creds).getUserName()+"/"+creds;
      if (fAuthConstants.sDebug)
      {
        fConstants.logger.log(debugPrefix() + "Failed to authenticate username=" + dbgc);
      }
      throw new fAuthenticationException
          ("Failed to authenticate JAAS-based credentials for username=" + dbgc);
    }

    //We successfully authenticated..
    username = rval == null ? ((SagCredentials) creds).getUserName().toLowerCase() : rval;
    //No driver means a local login
    final String remotehost = driver == null ? "localhost" : getRemoteAddress(driver);
    subj = new fSubject(username, remotehost, fAuthentication.authenticationEnabled);
    if (fAuthConstants.sDebug)
    {
      fConstants.logger.log(debugPrefix() + "Authenticated user=" + username + " as " + subj);
    }
    setSubject(subj);
    if (driver != null)
    {
      driver.setSubject(subj);
    }
    return new fDefaultResponse(true);
  }

  /**
   * Receive credentials from client encoded according to a
   * compatibility mode.
   * SAG-compat = a length-prefixed JavaObject stream, its header 0xACED in bytes 4 and 5
   * JAAS-compat = leading mode in {COMPAT_JAASTYPE_SERVER, COMPAT_JAASTYPE_MUTUAL}, followed by a JavaObject stream that contains SAG credentials
   * or by a username and a password
   *
   * @param is the input stream for reading credentials.
   *
   * @return an object or SAG-Credentials
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private Object receiveCredentials(fEventInputStream is)
      throws IOException, ClassNotFoundException
  {
    if (COMPATMODE == 'F')
    {
      return receiveCredentialsCompat(is);
    } else if (COMPATMODE == 'N')
    {
      return receiveCredentialsSAG(is);
    }
    byte[] mag = new byte[6];
    int readbytes =  is.read(mag);
    if ( readbytes != mag.length)
    {
      throw new IllegalArgumentException(
          "Insufficient credentials data for any compat mode - read=" + readbytes);
    }
    is.rollback(mag);
    //Expected first integer field.. a COMPAT-MODE
    if (mag[0] != 0)
    {
      //UMServer
      return receiveCredentialsCompat(is);
    }
    //Expected serialization magic in bytes 4 and 5
    if (mag[4] == STREAM_MAGIC1 && mag[5] == STREAM_MAGIC2)
    {
      //SAG
      return receiveCredentialsSAG(is);
    }
    //JAAS
    return receiveCredentialsCompat(is);
  }

  /**
   * Receive a serialized java object in streaming mode.
   *
   * @param is input stream.
   * @return java object
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private Object receiveCredentialsSAG(fEventInputStream is)
      throws IOException, ClassNotFoundException
  {
    //Firstly, get their credentials as a object stream.. readByteArray is a bit gnarly
    //(reads length and allocates that length as byte[])
    //here because we know what this is..
    byte[] sag = is.readByteArray();
    //now turn that into credentials
    ByteArrayInputStream bais = new ByteArrayInputStream(sag);
    ObjectInputStream ois = new ObjectInputStream(bais)
    {
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
      {
        if (!isCredentialsClass(desc.getName()))
        {
          throw new InvalidClassException(desc.getName(), "Unexpected class in credentials stream");
        }
        return super.resolveClass(desc);
      }
    };
    Object juc = ois.readObject();
    return juc;
  }

  /**
   * Check whether a class name may appear in a SAG credentials stream.
   *
   * @param name the class name as given in the stream.
   * @return true for JDK classes, SAG credentials classes and arrays of these or of primitives.
   */
  private static boolean isCredentialsClass(String name)
  {
    String n = name;
    boolean array = false;
    while (n.startsWith("["))
    {
      n = n.substring(1);
      array = true;
    }
    if (array)
    {
      if (n.length() == 1)
      {
        return true;
      }
      if (n.startsWith("L") && n.endsWith(";"))
      {
        n = n.substring(1, n.length() - 1);
      }
    }
    return n.startsWith("java.") || n.startsWith(SAG_CREDENTIALS_PACKAGE);
  }

  /**
   * Receive a compat-mode byte followed by either:
   * (1) a serialized SAG JAAS credentials object, if the mode is COMPAT_JAASTYPE_MUTUAL, or
   * (2) a username and a password string, if the mode is COMPAT_JAASTYPE_SERVER.
   *
   * @param is input stream.
   * @return the credentials object.
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private Object receiveCredentialsCompat(fEventInputStream is)
      throws IOException, ClassNotFoundException
  {
    byte compatMode = is.readByte();
    if (fAuthConstants.sDebug)
    {
      fConstants.logger.log(debugPrefix() + "Receiving credentials in compat-mode=" + compatMode);
    }
    if (compatMode == COMPAT_JAASTYPE_MUTUAL)
    {
      return receiveCredentialsSAG(is);
    } else if (compatMode == COMPAT_JAASTYPE_SERVER)
    {
      return fAuthentication.constructCredentials(is.readString(), is.readString());
    }
    throw new IllegalArgumentException("Invalid JAAS-type compat-mode=" + compatMode);
  }

}
