package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.drivers.fSSLSocketDriver;
import com.zalvavio.foundation.drivers.fSocketDriver;
import com.zalvavio.foundation.drivers.fURLDriver;
import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.drivers.nio.handlers.PlainChannelFactory;
import com.zalvavio.foundation.drivers.rdma.fRDMADriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fClientLoginContext;
import com.zalvavio.foundation.security.fLoginContext;

import java.net.Socket;
import java.net.URL;

/**
 * The driver factory is responsible for creating the correct underlying comms
 * driver for the protocol specified. In most cases this will be a fSocketDriver
 * although other drivers exist and can be added
 */
public class fExtendedDriverFactory extends fDriverFactory
{
    /**
     * Constructor
     * 
     * @param username the username
     */
    public fExtendedDriverFactory(String username)
    {
        super(username);
    }

    /**
     * Creates the correct driver based on the fConnectionDetails stored in the
     * factory
     * 
     * @param retryCount the number of connection attempts to make
     * @return the created driver
     * @throws fException if the retry count is exceeded
     */
    public fDriver connect(int retryCount) throws fException
    {
        return connect(retryCount, false);
    }

    /**
     * Tries every connection entry per attempt, with a doubling pause between attempts. With
     * retryCount 3 there are 3 attempts and pauses of 1000 and 2000 ms; the third failure throws.
     * A retryCount of 0 or 1 allows a single attempt.
     */
    public fDriver connect(int retryCount, boolean useValuesSpecifiedNIO) throws fException
    {
        int retry = 0;
        boolean connected = false;
        fDriver driver = null;
        long sleepPeriod = 1000;
        while (connected == false)
        {
            driver = doConnect(myConnectionList, myUsername, useValuesSpecifiedNIO);
            if (driver == null)
            {
                if(fLogger.canLog(fLogger.sSuccess)){
                    fLogger.log.report(fLogger.sSuccess, "Failed to connect to remote host");
                }
                retry++;
                if (retry >= retryCount)
                {
                    throw new fException("Retry count exceeded on attempt to connect to host");
                }
                try
                {
                    // An interrupt during the pause ends the connect and keeps the interrupt status.
                    Thread.sleep(sleepPeriod);
                    sleepPeriod *= 2;
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new fException("Interrupted while waiting to connect to host");
                }
            }
            else
            {
                if(fLogger.canLog(fLogger.sSuccess)){
                    fLogger.log.report(fLogger.sSuccess, "Connected to remote server, we have a driver...");
                }
                return driver;
            }
        }
        return driver;
    }

    /**
     * Attempts to connect using each entry of the connection list in turn.
     * For HTTPS entries that use connect, a connection through a proxy
     * obtained from the fHTTPSettingsFactory is tried first if one is
     * available.
     * 
     * @param connList ordered list of connection details
     * @param name the username
     * @param useValuesSpecifiedNIO whether to use the NIO channel driver for NSP
     * @return the connected driver, or null if none could be created
     */
    private fDriver doConnect(Vector connList, String name, boolean useValuesSpecifiedNIO)
    {
        // Entries are tried in list order; the first entry that yields an opened driver wins.
        // Returns null when every entry fails.
        fDriver driver = null;
        Object obj = null;
        fConnectionDetails details = null;
        fConnectionDetails localDetails = null;
        // loop over and see if we have a working protocol
        for (int i = 0; i < connList.size(); i++)
        {
            details = (fConnectionDetails) connList.elementAt(i);
            // For a type 3 entry that uses connect, a type 2 (SSL socket) connection through the
            // HTTP proxy is tried first. The entry itself is tried after that.
            if ((details.getType() == fConnectionDetails.s_nhps) && (details.useConnect()))
            {
                localDetails = new fConnectionDetails(
                        fConnectionDetails.s_nsps, details.getHost(), details.getPort(), "");

                if (driver != null)
                {
                    fLogger.println(fLogger.sAudit, "Connection: Direct connect to server successful");
                    break;
                }
                if (fJDKHelper.getHTTPFactory() != null)
                {
                    fHTTPSettingsFactory webFactory = fJDKHelper.getHTTPFactory();
                    try
                    {
                        // The URL is built only to ask the proxy settings which proxy to use.
                        URL url = new URL("https://"+ details.getHost() + ":" + details.getPort());
                        fProxyInfo proxyInfo = webFactory.getProxyInfo(url);
                        if (proxyInfo != null)
                        {
                            Socket s = fJDKHelper.getProxySocket(proxyInfo, url);
                            if (s != null)
                            {
                                // Clear any read timeout on the proxy socket
                                s.setSoTimeout(0);
                            }
                            // The proxied attempt wraps the tunnelled socket in an SSL socket
                            // driver to the same host and port. If it fails, the socket is closed
                            // and any exception is ignored.
                            localDetails = new fConnectionDetails(
                                    fConnectionDetails.s_nsps, details.getHost(),
                                    details.getPort(), "");
                            driver = attemptConnection(localDetails, name, s, useValuesSpecifiedNIO);
                            if (driver != null)
                            {
                                fLogger.println(fLogger.sAudit, "Connection: Direct connect to server via proxy successful");
                                break;
                            }
                            // Close the proxy socket since we couldnt create a
                            // driver to talk to the server
                            s.close();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Ignore this exception as we failed to negotiate proxy
                    }
                }
            }
            // Direct attempt is made for every entry that the proxy route did not already satisfy.
            driver = attemptConnection(details, name,null, useValuesSpecifiedNIO);
            if (driver != null)
            {
                break;
            }
        }
        return driver;
    }

    /**
     * Maps the connection type code to a driver and opens it. Returns null for an unknown code, or
     * when construction, login context lookup or open throws.
     */
    protected fDriver attemptConnection(fConnectionDetails details,
            String name, Socket s, boolean useValuesSpecifiedNIO)
    {
        fDriver driver = null;
        Object obj = null;
        fLoginContext loginContext = null;
        try
        {
            // The login context is chosen by the protocol string of the entry's type.
            loginContext = fClientLoginContext.getInstance(fConnectionDetails
                    .getProtocolString(details.getType()), name);

            switch (details.getType())
            {
            case fConnectionDetails.s_nsp:
                // The flag chooses between the NIO channel driver and the blocking socket driver
                // for the same host and port.
                if(useValuesSpecifiedNIO){
                    driver = new fChannelDriver(details.getHost(), details.getPort(), loginContext, new PlainChannelFactory());                    
                }else{
                    driver = new fSocketDriver(details.getHost(), details.getPort(), loginContext);                    
                }
                break;
            case fConnectionDetails.s_nhp:
                // Types 1 and 3 differ only in the final flag passed to fURLDriver.
                driver = new fURLDriver(details.getHost(), details.getPort(),
                        details.getFile(), loginContext, false);
                break;

            case fConnectionDetails.s_nsps:
                // A non-null socket is the proxy tunnel from doConnect.
                if (s == null)
                {
                    driver = new fSSLSocketDriver(details.getHost(),
                            details.getPort(), loginContext);
                }
                else
                {
                    driver = new fSSLSocketDriver(details.getHost(),
                            details.getPort(), loginContext, s);
                }
                break;
            case fConnectionDetails.s_nhps:
                driver = new fURLDriver(details.getHost(), details.getPort(),
                        details.getFile(), loginContext, true);
                break;

            case fConnectionDetails.s_shm:
                // Uses the entry's file field rather than host and port.
                driver = new fSHMDriver(details.getFile(), loginContext);
                break;
            case fConnectionDetails.s_rdma:
                driver = new fRDMADriver(details.getHost(), details.getPort(), loginContext);
                break;
            default:
                driver = null;
            }
            if (driver != null)
            {
                // Callers always receive an opened driver.
                driver.open();
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return driver;
    }

}
