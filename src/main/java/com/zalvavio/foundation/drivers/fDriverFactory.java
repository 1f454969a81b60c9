package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.drivers.rdma.fRDMADriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * This class allows applications to create extended fDriver from simple string URLs. All fDriver
 * created from this factory are fully authenticated.
 * 
 */
public class fDriverFactory extends fBaseObject {
    /**
     * Base retry sleep in milliseconds, read once from a system property with a default of 1000. A
     * value that is not a number fails class initialisation.
     */
    private static final long SLEEP_CONNRETRY = Long.parseLong(System.getProperty("Nirvana.drivers.connretry.sleep", "1000"));
    /**
     * List order is the order in which doConnect tries the entries on each pass.
     */
    protected final Vector<fConnectionDetails> myConnectionList = new Vector<fConnectionDetails>();
    protected final String        myUsername;
    protected final String        myPassword;
    protected final String[]      myPrincipals;
    private boolean customSocketFactorySet = false ;
    private String keyStorePath=null;
    private String keyStorePass=null;
    private String keyStoreCert=null;
    private String trustStorePath=null;
    private String trustStorePass=null;
    private String sslProtocol=null;
    private String[] enabledCiphers=null ;


    /**
     * Constructor fDriverFactory
     * @param aUsername
     * @param aPassword
     * @param principalList
     */
    public fDriverFactory(String aUsername,String aPassword,String[] principalList) {
        myUsername = aUsername;
        // An empty password becomes null, so attemptConnection picks the username-only login
        // context.
        myPassword = ((aPassword!=null) && (aPassword.length()==0)) ? null : aPassword;
        myPrincipals = principalList;
    }
    
    /**
     * Constructor fDriverFactory
     * @param aUsername
     * @param aPassword
     */
    public fDriverFactory(String aUsername,String aPassword) {
      this(aUsername,aPassword,null);
    }

    /**
     * Constructor fDriverFactory
     * 
     */
    public fDriverFactory() {
    	this(null,null);
    }

    /**
     * Constructor fDriverFactory
     * @param aUsername
     */
    public fDriverFactory(String aUsername) {
    	this(aUsername,null);
    }
    
    /**
     * Constructor fDriverFactory
     * @param principalList
     */
    public fDriverFactory(String[] principalList) {
    	this(null,null,principalList);
    }
    
    
    /**
     * set the trust store file path and password
     * @param aTrustStorePath trust store location, if null will try to take value from JVM setting
     * @param aTrustStorePass provide password
     */
    public void setTrustStore(String aTrustStorePath, String aTrustStorePass)
    {
    	//JVM setting
    	if (aTrustStorePath==null)
    	{
    		// Falls back to the JVM property only when no path is given. The password falls back
    		// only in that case too, so an explicit path with a null password keeps the null.
    		aTrustStorePath=System.getProperty("javax.net.ssl.trustStore");
    		if (aTrustStorePass==null)
    		{
    			aTrustStorePass=System.getProperty("javax.net.ssl.trustStorePassword");
    		}    		
    	}
    	trustStorePath=aTrustStorePath;
    	trustStorePass=aTrustStorePass;
    }
    
    /**
     * set the key store file path, password and certificate alias
     * @param aKeyStorePath key store location, if null will try to take value from JVM setting
     * @param aKeyStorePass 
     * @param aKeyStoreCert key store certificate alias, if null will take the configured connection settings alias
     */
    public void setKeyStore(String aKeyStorePath, String aKeyStorePass, String aKeyStoreCert)
    {
    	//JVM setting - default
    	if (aKeyStorePath==null)
    	{
    		// Same fallback rule as the trust store: the JVM password is used only when the path
    		// also came from the JVM.
    		aKeyStorePath=System.getProperty("javax.net.ssl.keyStore");
    		if (aKeyStorePass==null)
    		{
    			aKeyStorePass=System.getProperty("javax.net.ssl.keyStorePassword");
    		}
    	}
    	if (aKeyStoreCert==null)
    	{
            // The alias falls back independently of whether a path was given.
            aKeyStoreCert=fConnectionSettings.sCertificateAlias;
    	}    	
    	keyStorePath=aKeyStorePath;
    	keyStorePass=aKeyStorePass;
    	keyStoreCert=aKeyStoreCert;            
    }
    
    /**
     * set the SSL protocol to be used
     * @param aSSLProtocol the SSL protocol name
     */
    public void setSSLProtocol(String aSSLProtocol)
    {
    	sslProtocol=aSSLProtocol;
    }
    
    /**
     * limit the SSL ciphers enabled
     * @param ciphers list of ciphers to enable
     */
    public void setEnabledCiphers(String[] ciphers)
    {
    	enabledCiphers=ciphers;
    }
    
    
    /**
     * Adds a connection to the list of allowed connections. Connection strings take the form
     * <protocol>://<host>:<port>
     */
    public void addConnection(String connection) throws fException {
        try {
            // Parse failures are rethrown as fException carrying only the message; the original
            // exception is not attached.
            myConnectionList.add(new fConnectionDetails(connection));
        } catch (Exception e) {
            throw new fException(e.getMessage());
        }
    }

    /**
     * Adds a connection to the list of allowed connections
     * 
     */
    public void addConnection(fConnectionDetails connection) throws fException {
        try {
            myConnectionList.add(connection);
        } catch (Exception e) {
            throw new fException(e.getMessage());
        }
    }

    /**
     * Adds a connection to the list of allowed connections
     * 
     * @param aType the fConnectionDetails type
     * @param aHost the host to connect to
     * @param aPort the port to connect to
     * @param aFile the file part for URL connections or SHM filename for shared memory connections
     */
    public void addConnection(int aType, String aHost, int aPort, String aFile) throws fException {
        try {
            myConnectionList.add(new fConnectionDetails(aType, aHost, aPort, aFile));
        } catch (Exception e) {
            throw new fException(e.getMessage());
        }
    }
    
    /**
     * Gets the connection list
     * @return Vector<fConnectionDetails>
     */
    public Vector<fConnectionDetails> getConnectionList()
    {
    	// Returns the live list, not a copy, so changes made by the caller affect later connect
    	// calls.
    	return myConnectionList;
    }

    /**
     * Attmepts to connect to the remote end using the defined username and password for the
     * connections. Connections are attempted in order for each hostPort entry in the connection
     * list until a successfull connection is made. This method will attempt to connect as many
     * times as specified by the retryCount value and will sleep between attempts. Sleep time
     * will double between itterations - if it fails. If it still fails after all retry
     * attempts are exhausted then an exception will be thrown.
     * 
     * @param retryCount -
     *            this specifies how many times we will attempt to connect to the cluster before
     *            throwing an exception
     * @return fDriver - fully authenticated
     * @throws fException
     * @see com.zalvavio.foundation.drivers
     */
    public fDriver connect(int retryCount) throws fException {
        return connect(retryCount, false);
    }

    /**
     * Attempts to connect to the remote end, retrying as described in connect(int).
     * 
     * @param retryCount
     * @param truePhysical
     * @return fDriver
     * @throws fException
     */
    public fDriver connect(int retryCount, boolean truePhysical) throws fException {
        // Each pass tries every entry in the list, and the sleep doubles after each failed pass.
        // With the default and retryCount 3: pass, 1000 ms, pass, 2000 ms, pass, then throw. A
        // retryCount of 1 or less makes exactly one pass.
        int attempts = 0;
        long sleep = SLEEP_CONNRETRY;
        fDriver aDriver = null;

        while (aDriver == null) {

            aDriver = doConnect(myConnectionList, myUsername, myPassword, myPrincipals,truePhysical);

            if (aDriver == null) {
                if (++attempts < retryCount) {
                    if (fLogger.canLog(fLogger.sSuccess))
                        fLogger.log.report(fLogger.sSuccess, "Failed to connect to remote host - retrying " + myConnectionList);
                    try {
                        Thread.sleep(sleep);
                        sleep = sleep * 2;
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends all retries with an fException.
                        throw new fException("Interrupt Exception raised releasing attempts");
                    }
                } else
                    throw new fException("Retry count=" + retryCount + " exceeded attempting to connect to host - " + myConnectionList);
            }

        }

        if (fLogger.canLog(fLogger.sSuccess))
            fLogger.log.report(fLogger.sSuccess, "Connected to remote server, we have a driver...");
        return aDriver;
    }

    /**
     * Private method used to simplify connectn process
     * 
     * @param aConnectionList
     * @param aUsername
     * @param aPassword
     * @param aPrincipals
     * @param truePhysical
     * @return fDriver
     * @throws fException
     */
    private fDriver doConnect(Vector<fConnectionDetails> aConnectionList, String aUsername, String aPassword, String[] aPrincipals,boolean truePhysical) throws fException {
        fDriver aDriver = null;

        for (int idx = 0; idx < aConnectionList.size(); idx++) {

            fConnectionDetails connDetails = aConnectionList.elementAt(idx);
            // Type 3 is the HTTPS entry. When the HTTP factory finds a proxy, the same host and
            // port are tried as a type 2 SSL socket driver over the tunnelled socket.
            boolean isHTTPS = connDetails.getType() == fConnectionDetails.s_nhps;
            if (isHTTPS && connDetails.useConnect() && fJDKHelper.getHTTPFactory() != null) {
                fHTTPSettingsFactory factory = fJDKHelper.getHTTPFactory();
                try {
                    URL url = new URL("https://" + connDetails.getHost() + ":" + connDetails.getPort());
                    fProxyInfo pInfo = factory.getProxyInfo(url);
                    if (pInfo != null) {
                        Socket proxySocket = fJDKHelper.getProxySocket(pInfo, url);
                        // A timeout of 0 means reads on the tunnel socket block with no time
                        // limit.
                        if(proxySocket!=null)proxySocket.setSoTimeout(0);
                        // Try an SSL socket connection tunnelled through the proxy
                        fDriver proxyDriver = attemptConnection(new fConnectionDetails(fConnectionDetails.s_nsps, connDetails.getHost(), connDetails.getPort(), ""), aUsername, aPassword, aPrincipals, proxySocket,truePhysical);
                        if (proxyDriver != null) {
                            fLogger.println( fLogger.sAudit,"Connection: Direct connect to server via proxy successful");
                            return proxyDriver;
                        }
                        // Closed only when the tunnelled attempt returned null. Any exception from
                        // the proxy path is swallowed, and the direct attempt below still runs.
                        if(proxySocket!=null)proxySocket.close();
                    }
                } catch (Exception e) {
                }
            }

            aDriver = attemptConnection(connDetails, aUsername, aPassword, aPrincipals, null,truePhysical);
            if (aDriver != null)
                return aDriver;
        }

        // Null only when every entry in the list failed without throwing.
        return aDriver;

    }

    private fDriver attemptConnection(fConnectionDetails aConnectionDetails, String aUsername, String aPassword, String[] aPrincipals,
                                      Socket aProxySocket,boolean truePhysical) throws fException {
        fLogger.println( fLogger.sInformative,"Attempting connection to "+aConnectionDetails.toString());
        fDriver aDriver = null;
        try {

            fLoginContext ctx;
            // A null password selects the username-only context; the reason-1 retry below relies
            // on this.
            if (aPassword != null) {
                ctx = fClientLoginContext.getInstance(fConnectionDetails.getProtocolString(aConnectionDetails.getType()), aUsername, aPassword);
            } else {
                ctx = fClientLoginContext.getInstance(fConnectionDetails.getProtocolString(aConnectionDetails.getType()), aUsername);
            }

            // SSL settings are pushed to any context that accepts them, whatever the connection
            // type, and may be null.
            if(ctx instanceof fLoginContextSSLAttributes)
            {
            	((fLoginContextSSLAttributes)ctx).setKeyStore(keyStorePath, keyStorePass, keyStoreCert);            			
            	((fLoginContextSSLAttributes)ctx).setTrustStore(trustStorePath, trustStorePass);
            	((fLoginContextSSLAttributes)ctx).setEnabledCiphers(enabledCiphers);
            	((fLoginContextSSLAttributes)ctx).setSSLProtocol(sslProtocol);
            }
          
            if (aConnectionDetails.getVirtualName() != null && ctx instanceof fClientLoginContext) ((fClientLoginContext)ctx).setVirtualHostName(aConnectionDetails.getVirtualName());

            //Optional
            if (ctx instanceof fClientLoginContext && aPrincipals != null) ((fClientLoginContext) ctx).setPrincipals(aPrincipals);

            switch (aConnectionDetails.getType()) {
                case fConnectionDetails.s_nsp: {
                    aDriver = new fSocketDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), ctx);
                    break;
                }
                case fConnectionDetails.s_nhp: {
                    aDriver = new fURLDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), aConnectionDetails.getFile(), ctx, false);
                    break;
                }
                case fConnectionDetails.s_nsps: {
                    if (aProxySocket == null)
                        aDriver = new fSSLSocketDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), ctx);
                    else
                        aDriver = new fSSLSocketDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), ctx, aProxySocket);
                    break;
                }
                case fConnectionDetails.s_nhps:
                    // The default HTTPS socket factory is JVM-wide. It is replaced once per
                    // factory instance, and only when a certificate alias is configured.
                    if (fConnectionSettings.sCertificateAlias != null && fConnectionSettings.sCertificateAlias.length() != 0 && !customSocketFactorySet) {
                        customSocketFactorySet = true;
                        HttpsURLConnection.setDefaultSSLSocketFactory(new fSSLSocketFactory());
                    }                	
                    aDriver = new fURLDriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), aConnectionDetails.getFile(), ctx, true);
                    break;
                case fConnectionDetails.s_shm:
                    aDriver = new fSHMDriver(aConnectionDetails.getFile(), ctx);
                    break;
                case fConnectionDetails.s_rdma:
                    aDriver = new fRDMADriver(aConnectionDetails.getHost(), aConnectionDetails.getPort(), ctx);
                    break;
                // An unknown type leaves the driver null, which counts as a failed attempt without
                // throwing.
                default:
                    break;
            }
            if (aDriver != null) {
                // The connect timeout applies only while open() runs and is reset to 0 afterwards.
                // If open() throws, the driver is closed in the catch.
                aDriver.setTimeout(fConnectionSettings.getSocketConnectTimeout());
                aDriver.open();
                //Restore
                aDriver.setTimeout(0);
            }
            
        } catch (Exception e) {

            if (aDriver != null) {
                try {
                    aDriver.close();
                } catch (Exception ignored) {
                }
            }
            // An authentication failure with reason 1 retries the same entry with a null password.
            if (fAuthenticationException.isReason(e,1)) {

                // Retry without a password
                return attemptConnection(aConnectionDetails, aUsername, null, aPrincipals, aProxySocket,truePhysical);

            } else {

                Throwable t = e;
                // An authentication exception anywhere in the cause chain is rethrown. This aborts
                // connect entirely instead of moving on to the next entry.
                while (t != null) {
                    if (t instanceof fAuthenticationException) {
                        throw new fException(t);
                    }
                    t = t.getCause();
                }

                // SSL failures also abort connect. The message lists the whole connection list,
                // and the cause is kept.
                if (e instanceof SSLException
                        || (e.getCause() != null && e.getCause() instanceof SSLException)) {
                    fException fe = new fException("SSL exception received when connecting to - " + myConnectionList + " (check cause for underlying exception)");
                    fe.initCause(e);
                    throw fe;
                } else if (e instanceof IOException || (e instanceof fException && e.getCause() instanceof IOException)) {
                    String connectionString = "";
                    // For type 12 the shared-memory file name is added to the log line, since host
                    // and port do not identify that connection.
                    if (aConnectionDetails.getType() == fConnectionDetails.s_shm) {
                        connectionString = ":shm=" + aConnectionDetails.getFile();
                    }
                    fLogger.println( String.format("Connection type=%d failed on %s:%d%s for user=%s - %s", aConnectionDetails.getType(), aConnectionDetails.getHost(), aConnectionDetails.getPort(), connectionString, aUsername, e));

                } else {
                    fLogger.println( e);
                }
                aDriver = null;
            }
        }
        return aDriver;

    }

    /**
     * This method simply returns the username of this driver
     * 
     * @return String
     */
    public String getUserName() {
        return myUsername;
    }
}
