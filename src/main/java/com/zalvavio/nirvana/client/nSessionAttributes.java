package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Holds the addresses a session connects to, in list order, plus the SSL and cluster options used
 * when the session is created.
 */
public class nSessionAttributes 
{
    /**
     * Read once when the class loads; stays null when SSLClientProtocol is not set. It seeds
     * sslProtocol for every new instance.
     */
    private static final String 	   sConfiguredSSLConfig   = fEnvironment.getProperty("SSLClientProtocol");
    private static final boolean       sConfiguredFollowTheMaster;
    static {
		// FollowTheMaster defaults to "false" when absent.
		String ftm = fEnvironment.getProperty("FollowTheMaster", "false");
		boolean followTheMaster = true;
		try {
			// Any value other than "true", in any case, gives false.
			followTheMaster = Boolean.parseBoolean(ftm);
		} catch (Throwable t) {
			fLogger.println(fLogger.sWarning, t);
		}

		sConfiguredFollowTheMaster = followTheMaster;
	}

    /**
     * List order is the index order used by getConnection and getConnectionDetail.
     */
    private Vector<fConnectionDetails> myDetails = new Vector<fConnectionDetails>();
    
    /**
     * Stays 0 unless one of the retry count constructors is used.
     */
    private long INITIAL_COXN_RETRY_COUNT = 0;
    private String keyStore = null;
    private String keyStorePassword = null;
    private String certificateAlias = null;
    private String trustStore = null;
    private String trustStorePassword = null;
    private String enabledCiphers[] = null;
    private String sslProtocol = sConfiguredSSLConfig;
    private boolean requestPriorityConnection;
	private boolean followTheMaster = sConfiguredFollowTheMaster;
	private boolean disconnectOnClusterFailure = false;
	private String myName = null;
	private boolean requestUnthrottledConnection = false;
	private boolean reconnectImmediately = false;
	/** -1 means the interval of nConstants.getReconnectInterval() */
	private long reconnectInterval = -1;
	private boolean sessionThreadsAsDaemon = false;

	/**
	 * @return the name the session gives itself, or null
	 */
	public String getName() {
		return myName;
	}

	public void setName(String aName) {
		myName = aName;
	}

	public boolean isRequestUnthrottledConnection() {
		return requestUnthrottledConnection;
	}

	/**
	 * Asks the server not to throttle the connection (as admin connections are not).
	 */
	public void setRequestUnthrottledConnection(boolean unthrottled) {
		requestUnthrottledConnection = unthrottled;
	}

	public boolean isReconnectImmediately() {
		return reconnectImmediately;
	}

	/**
	 * @param immediately true to try the first reconnect at once instead of after the interval
	 */
	public void setReconnectImmediately(boolean immediately) {
		reconnectImmediately = immediately;
	}

	/**
	 * @return the time in milliseconds between reconnect attempts, or -1 for the default
	 */
	public long getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(long anInterval) {
		reconnectInterval = anInterval;
	}

	public boolean isSessionThreadsAsDaemon() {
		return sessionThreadsAsDaemon;
	}

	/**
	 * @param asDaemon true to run the session's threads as daemon threads, so they do not keep the
	 *            JVM alive
	 */
	public void setSessionThreadsAsDaemon(boolean asDaemon) {
		sessionThreadsAsDaemon = asDaemon;
	}

	/**
	 * @return false: these attributes describe one session connecting to one realm at a time, with
	 *         the other addresses as failover
	 */
	public boolean isHorizontalScalabilityEnabled() {
		return false;
	}
    
  public boolean isRequestPriorityConnection() {
		return requestPriorityConnection;
	}
	public void setRequestPriorityConnection(boolean requestPriorityConnection) {
		this.requestPriorityConnection = requestPriorityConnection;
	}
	
/**
* Instantiates a new nSessionAttributes object with the provided nRealm
* @param oRealm
* @throws nIllegalArgumentException
*/
  public nSessionAttributes(nRealm oRealm) throws nIllegalArgumentException
  {
	  if (oRealm == null)
	  {
		  throw new nIllegalArgumentException("Invalid nRealm object supplied : <null>");
	  }
	 // An empty realm is rejected here with its own message, not accepted as a session with no
	 // addresses.
	 if (oRealm.getConnections().size() == 0)
	 {
		 throw new nIllegalArgumentException("Realm has no defined connections");
	 }
	  try
	  {
		  java.util.Vector connections = oRealm.getConnections();
		  
		  for(int x=0;x<connections.size();x++)
		  {
			  // Each realm connection is rendered with toString and parsed again as an address.
			  fConnectionDetails detail = new fConnectionDetails(connections.elementAt(x).toString());
			  this.myDetails.add(detail);
		  }
	  }
	  catch (Exception e)
	  {
		  // Any failure, parse errors included, is rethrown keeping only its message, so the cause
		  // type is lost.
		  throw new nIllegalArgumentException(e.getMessage());
	  }
  }
  
/**
* Instantiates a new nSessionAttributes object with the provided nRealm and
* initial connection retry count.
* @param oRealm
* @param retry_count The initial connection retry count.
* @throws nIllegalArgumentException
*/
  public nSessionAttributes(nRealm oRealm, long retry_count) throws nIllegalArgumentException
  {
	  if (oRealm == null)
	  {
		  throw new nIllegalArgumentException("Invalid nRealm object supplied : <null>");
	  }
	  if (oRealm.getConnections().size() == 0)
	  {
		  throw new nIllegalArgumentException("Realm has no defined connections");
	  }
	  try
	  {
		  INITIAL_COXN_RETRY_COUNT = retry_count;
		  java.util.Vector connections = oRealm.getConnections();
		  
		  for(int x=0;x<connections.size();x++)
		  {
			  fConnectionDetails detail = new fConnectionDetails(connections.elementAt(x).toString());
			  this.myDetails.add(detail);
		  }
	  }
	  catch (Exception e)
	  {
		  throw new nIllegalArgumentException(e.getMessage());
	  }
  }
  
/**
* Instantiates a new nSessionAttributes for the supplied URL.
* Several addresses may be separated by ',' and ';'.
* 
* @param url
* @throws nIllegalArgumentException
*/
  public nSessionAttributes(String url) throws nIllegalArgumentException
  {
	  if (url == null)
	  {
		  throw new nIllegalArgumentException("Invalid url supplied : <null>");
	  }
	  try
	  {
		  processRnames(url);
	  }
	  catch (Exception e)
	  {
		  throw new nIllegalArgumentException(e.getMessage());
	  }
  }
  
/**
* Instantiates a new nSessionAttributes for the supplied URL and initial
* connection retry count.
* Several addresses may be separated by ',' and ';'.
*
* @param url
* @param retry The initial connection retry count
* @throws nIllegalArgumentException
*/
  public nSessionAttributes(String url, long retry) throws nIllegalArgumentException
  {
	  if (url == null)
	  {
		  throw new nIllegalArgumentException("Invalid url supplied : <null>");
	  }
	  try
	  {
		  // Set before parsing. If parsing throws, the constructor throws too and the value is
		  // never seen.
		  INITIAL_COXN_RETRY_COUNT = retry;
		  processRnames(url);
	  }
	  catch (Exception e)
	  {
		  throw new nIllegalArgumentException(e.getMessage());
	  }
  }

  // Comma separated groups keep their order; the semicolon separated
  // addresses within each group are shuffled.
  private void processRnames(String url) throws Exception
  {
	  // A lone address with no ',' or ';' is added as is, with no split and no shuffle.
	  if(!(url.contains(",") || url.contains(";"))){
		  fConnectionDetails detail = new fConnectionDetails(url);
		  this.myDetails.add(detail);
		  return;
	  }
	  
	  List<String> connections = new ArrayList<String>(10);
	  // For "a;b,c" the groups are "a;b" then "c", so the result is a,b,c or b,a,c. String.split
	  // drops trailing empty pieces, so "," yields no groups.
	  Collections.addAll(connections, url.split(","));

	  List<String> urls = new ArrayList<String>(10);
	  for (String msg : connections)
	  {
	  	  String strArray[] = msg.split(";");
	  	  List<String> shuffled = new ArrayList<String>(5);
	  	  Collections.addAll(shuffled, strArray);
	  	  // The shuffle uses the default random source, so two instances built from the same
	  	  // string may order a group differently.
	  	  Collections.shuffle(shuffled);
	  	  for (String s : shuffled)
	  	  {
	  		  urls.add(s);
	  	  }
	  }
	  
	  // Reached when every piece splits to nothing, for example "," or ";;". Error code 22 is
	  // raised.
	  if( urls.size() == 0) {
		  throw nExceptionFactory.getException(nExceptionFactory.nIllegalArgument, "Invalid URL : "+url);
	  } else {
	  	for (String s : urls)
	  	{
	  		try{
	  			  fConnectionDetails detail = new fConnectionDetails(s);
	  			  this.myDetails.add(detail);
	  		  }catch (Exception e)
	  		  {
	  			  // Wrapped here and wrapped again by the calling constructor; only the message
	  			  // survives both.
	  			  throw new nIllegalArgumentException(e.getMessage());
	  		  }
	  	}
	  }
	  	
  }

/**
* Instantiates a new nSessionAttributes object with the provided array of urls
* @param url
* @throws nIllegalArgumentException
*/
  public nSessionAttributes(String[] url) throws nIllegalArgumentException
  {
	  if (url == null)
	  {
		  throw new nIllegalArgumentException("Invalid url supplied : <null>");
	  }
	  // Each element is taken as one address. There is no ',' or ';' splitting and no shuffle, and
	  // array order is kept. An empty array gives zero connections with no error.
	  for (String s : url)
	  {
		  // One null element rejects the whole array, even after earlier elements were parsed.
		  if (s == null)
		  {
			  throw new nIllegalArgumentException("Invalid url supplied : <null>"); 
		  }
		  try
		  {
			  fConnectionDetails detail = new fConnectionDetails(s);
			  this.myDetails.add(detail);
		  }
		  catch (Exception e)
		  {
			  throw new nIllegalArgumentException(e.getMessage());
		  }		  
	  }
  }
  
/**
* Instantiates a new nSessionAttributes object with the provided urls within the provided array
* and the supplied initial connection retry count.
* @param url
* @param retry_count
* @throws nIllegalArgumentException
*/
  public nSessionAttributes(String[] url, long retry_count) throws nIllegalArgumentException
  {
	  if (url == null)
	  {
		  throw new nIllegalArgumentException("Invalid url supplied : <null>");
	  }
	  for (String s : url)
	  {
		  if (s == null)
		  {
			  throw new nIllegalArgumentException("Invalid url supplied : <null>"); 
		  }
		  try
		  {
			  fConnectionDetails detail = new fConnectionDetails(s);
			  this.myDetails.add(detail);
		  }
		  catch (Exception e)
		  {
			  throw new nIllegalArgumentException(e.getMessage());
		  }		  
	  }
	  // Only reached when every address parsed.
	  INITIAL_COXN_RETRY_COUNT = retry_count;
  }
  
  /**
   * Indicates whether the client is to automatically follow the master connection.
   * 
   * @see  #setFollowTheMaster(boolean)
   */
  public boolean isFollowTheMaster() {
	return followTheMaster;
}
  /** 
   * Allows the client to decide to automatically follow the master realm connection. 
   * <p>
   * The default is taken from the FollowTheMaster property.
   * 
   * @param followTheMaster true to enable auto master following. False otherwise.
   */
public void setFollowTheMaster(boolean followTheMaster) {
	this.followTheMaster = followTheMaster;
}

	/**
	 * Should the client disconnect if it cannot re-connect to the cluster master.
	 * 
	 * @see #isDisconnectOnClusterFailure()
	 */
	public void setDisconnectOnClusterFailure(boolean disconnectOnClusterFailure) {
		this.disconnectOnClusterFailure = disconnectOnClusterFailure;
	}

	/**
	 * 
	 * @see #setDisconnectOnClusterFailure(boolean)
	 */
	public boolean isDisconnectOnClusterFailure() {
		return this.disconnectOnClusterFailure;
	}

	/**
	 * Returns the initial connection retry count supplied at construction.
	 * 
	 * @see #nSessionAttributes(String[], long)
	 * @see #nSessionAttributes(nRealm, long)
	 */
  public long getInitialConnectionRetryCount()
  {
	  return INITIAL_COXN_RETRY_COUNT;
  }
  
/**
* Returns the number of connections defined in the attributes
*/
  public int getNumberOfConnections()
  {
	  return myDetails.size();
  }

 /**
 * Supply the connection you want to retrieve the details for
 * @param index
 * @return Returns the details for the specified connection index.
 * @throws Exception
 */
 public String getConnectionDetail(int index) throws Exception
 {
	 return getConnection(index).toString();
 }
 
 /**
  * Out of range ids throw NoSuchElementException, not an index exception.
  */
 protected fConnectionDetails getConnection(int id)
 {
     if ((id < 0) || (id >= myDetails.size()))
       throw new NoSuchElementException("Array index out of bounds");
     return myDetails.elementAt(id);
 }

 protected List<fConnectionDetails> getConnections()
 {
	// Returns the live list, so caller changes alter this object.
	return myDetails;
 }

 /**
  * Replaces the list wholesale. Later calls read the caller's vector.
  */
 protected void setConnectionDetails(Vector<fConnectionDetails> details) {
	this.myDetails = details;
}

@Override
public String toString() {
	// Gives, for example, "nSessionAttributes:conns=2/" followed by the list's own text.
	return this.getClass().getSimpleName()+":conns="+this.myDetails.size()+"/"+this.myDetails;
}

/**
 * 
 * @param keyStore The path of the java keystore file that 
 *                 contains the private key to use for encryption
 * 				      of the session
 * @param keyStorePassword The password for the key store
 */
public void setKeystore (String keyStore, String keyStorePassword)
{
	this.keyStore = keyStore;
	this.keyStorePassword = keyStorePassword;
}

/**
 * 
 * @param keyStore The path of the java keystore file that 
 *                 contains the private key to use for encryption
 * 				      of the session
 * @param keyStorePassword The password for the key store
 * @param certificateAlias The alias of the certificate in the keystore to use
 */
public void setKeystore (String keyStore, String keyStorePassword, String certificateAlias)
{
	this.keyStore = keyStore;
	this.keyStorePassword = keyStorePassword;
	if( certificateAlias != null ){
		// Lowercased with the default locale; getKeyStoreCert returns this lowercased form.
		certificateAlias = certificateAlias.toLowerCase();
	}

	this.certificateAlias = certificateAlias;
}


/**
 * 
 * @param trustStore The path of the java trust store file that 
 *                   will be used to authenticate data coming from the server
 * @param trustStorePassword The password of the trust store
 */
public void setTruststore (String trustStore, String trustStorePassword)
{
	this.trustStore = trustStore;
	this.trustStorePassword = trustStorePassword;
}

/**
 * 
 * @param enabledCiphers The SSL ciphers that are allowed to be used when
 *                       the client is communicating with the server
 */
public void setEnabledCiphers(String[] enabledCiphers)
{
	// The array is kept by reference; later changes to it by the caller are seen here.
	this.enabledCiphers = enabledCiphers;
}

/**
 * 
 * @param sslProtocol  The SSL communication protocol to use when communicating with the server
 */
public void setSSLProtocol(String sslProtocol)
{
	// Overrides the SSLClientProtocol default for this instance only; null is stored as given.
	this.sslProtocol = sslProtocol;
}

/**
 * 
 * @return The keystore path if set, null otherwise
 */
public String getKeyStorePath()
{
	return keyStore;
}

/**
 * 
 * @return The keystore password if set, null otherwise
 */
public String getKeyStorePass()
{
	return keyStorePassword;
}

/**
 * 
 * @return the keystore certificate alias if set, null otherwise
 */
public String getKeyStoreCert()
{
	return certificateAlias;
}

public String getTrustStorePath()
{
	return trustStore;
}

public String getTrustStorePass()
{
	return trustStorePassword;
}

public String[] getEnabledCiphers()
{
	return enabledCiphers;
}

public String getSSLProtocol()
{
	return sslProtocol;
}

}
