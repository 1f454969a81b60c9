package com.zalvavio.nirvana.apps;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nDataStream;
import com.zalvavio.nirvana.client.nDataStreamListener;
import com.zalvavio.nirvana.client.nEventAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAlreadyInitialisedException;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Common base of the sample and admin programs: reads the environment (RNAME and the SSL and
 * proxy settings) into system properties, turns an RNAME into its list of realm URLs, builds and
 * initialises the session, prints the environment help and the attributes and properties of an
 * event.
 */
public abstract class nSampleApp
{
    /**
     * The session built by constructSession
     */
    protected nSession mySession = null;

    /**
     * The data stream of the session, set only when constructSession was given a listener
     */
    protected nDataStream myStream = null;

    /**
     * Reads the command line of the program into system properties (or its own fields).
     *
     * @param args the command line arguments
     */
    protected abstract void processArgs(String[] args);

    /**
     * Creates and initialises mySession for the given realm URLs. A failure prints its reason and
     * ends the process with status 1.
     *
     * @param aRealmDetails the realm URLs, e.g. from parseRealmProperties
     */
    protected void constructSession(String[] aRealmDetails)
    {
        constructSession(aRealmDetails, null);
    }

    /**
     * Creates and initialises mySession for the given realm URLs. With a listener the session is
     * initialised as a data stream, which is kept in myStream and delivers to the listener. A
     * failure prints its reason and ends the process with status 1.
     *
     * @param aRealmDetails the realm URLs, e.g. from parseRealmProperties
     * @param aListener the data stream listener, or null for a plain session
     */
    protected void constructSession(String[] aRealmDetails, nDataStreamListener aListener)
    {
        try
        {
            nSessionAttributes lAttributes = new nSessionAttributes(aRealmDetails);
            mySession = nSessionFactory.create(lAttributes);
            if (aListener != null)
            {
                myStream = mySession.init(aListener);
            }
            else
            {
                mySession.init();
            }
        }
        catch (nRealmUnreachableException lException)
        {
            System.out.println("The Nirvana REALM specified by the RNAME value is not reachable.");
            System.out.println("Please ensure the your RNAME value is correct and the realm is running.");
            lException.printStackTrace();
            System.exit(1);
        }
        catch (nSecurityException lException)
        {
            System.out.println("The current user is not authorised to connect to the specified Nirvana Realm Server.");
            System.out.println("Please check with your administrator the realm ACL settings.");
            lException.printStackTrace();
            System.exit(1);
        }
        catch (nSessionNotConnectedException lException)
        {
            System.out.println("The session object used is not physically connected to the Nirvana realm.");
            System.out.println("Please ensure the realm is up and check your RNAME value.");
            lException.printStackTrace();
            System.exit(1);
        }
        catch (nSessionAlreadyInitialisedException lException)
        {
            System.out.println("The session object has already been initialised.");
            System.out.println("Please make only one call to the .init() function.");
            lException.printStackTrace();
            System.exit(1);
        }
        catch (nBaseClientException lException)
        {
            System.out.println("An error occured while creating the Session Attributes object.");
            System.out.println("Please ensure the your RNAME value is correct.");
            lException.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Splits an RNAME into its realm URLs. The URLs are separated by commas and empty entries are
     * skipped, e.g. "nsp://a:9000,nhp://b:80" gives {"nsp://a:9000", "nhp://b:80"}.
     *
     * @param aRealmName the RNAME value
     * @return the realm URLs in the order given
     */
    public static String[] parseRealmProperties(String aRealmName)
    {
        StringTokenizer lTokens = new StringTokenizer(aRealmName, ",");
        String[] lRealms = new String[lTokens.countTokens()];
        for (int i = 0; i < lRealms.length; i++)
        {
            lRealms[i] = lTokens.nextToken().trim();
        }
        return lRealms;
    }

    /**
     * Copies the environment settings the programs understand into system properties; called
     * before any connection is made.
     */
    public static void processEnvironmentVariables()
    {
        processEnvironmentVariable("RNAME");
        processEnvironmentVariable("LOGLEVEL");
        processEnvironmentVariable("HPROXY");
        processEnvironmentVariable("HAUTH");
        processEnvironmentVariable("CKEYSTORE");
        processEnvironmentVariable("CKEYSTOREPASSWD");
        processEnvironmentVariable("CAKEYSTORE");
        processEnvironmentVariable("CAKEYSTOREPASSWD");

        // After the variables above, so that the proxy settings and the javax.net.ssl properties
        // are built from them
        fEnvironment.setProxyEnvironments();
        fEnvironment.setSSLEnvironments();
    }

    /**
     * Copies one environment variable into the system property of the same name. A
     * lax.nl.env.<name> system property stands before the environment; when neither is set nothing
     * changes, so a property given with -D stays.
     */
    public static void processEnvironmentVariable(String aName)
    {
        String lValue = System.getProperty("lax.nl.env." + aName);
        if (lValue == null)
        {
            lValue = System.getenv(aName);
        }
        if (lValue != null)
        {
            System.setProperty(aName, lValue);
        }
    }

    /**
     * Prints the help on the environment variables. It does not end the process.
     */
    public static void UsageEnv()
    {
        System.out.println("\n\n(Environment Variables) \n");
        System.out.println("(RNAME) - One or more RNAME entries in the form protocol://host:port");
        System.out.println("   protocol - Can be one of nsp, nhp, nsps, or nhps, where:");
        System.out.println("   nsp - Specifies Nirvana Socket Protocol (nsp)");
        System.out.println("   nhp - Specifies Nirvana HTTP Protocol (nhp)");
        System.out.println("   nsps - Specifies Nirvana Socket Protocol Secure (nsps), i.e. using SSL/TLS");
        System.out.println("   nhps - Specifies Nirvana HTTP Protocol Secure (nhps), i.e. using SSL/TLS");
        System.out.println("   port - The port number of the server");
        System.out.println("\nHint: - For multiple RNAME entries, use comma separated values which will be attempted in connection weight order\n");
        System.out.println("(LOGLEVEL) - This determines how much information the nirvana api will output 0 = verbose 7 = quiet\n");
        System.out.println("(CKEYSTORE) - If using SSL, the location of the keystore containing the client cert\n");
        System.out.println("(CKEYSTOREPASSWD) - If using SSL, the password for the keystore containing the client cert\n");
        System.out.println("(CAKEYSTORE) - If using SSL, the location of the ca truststore\n");
        System.out.println("(CAKEYSTOREPASSWD) - If using SSL, the password for the ca truststore\n");
        System.out.println("(HPROXY) - HTTP Proxy details in the form proxyhost:proxyport, where:");
        System.out.println("   proxyhost - The HTTP proxy host");
        System.out.println("   proxyport - The HTTP proxy port\n");
        System.out.println("(HAUTH) - HTTP Proxy authentication details in the form user:pass, where:");
        System.out.println("   user - The HTTP proxy authentication username");
        System.out.println("   pass - The HTTP proxy authentication password\n");
    }

    /**
     * Prints each attribute of an event as "Attribute <name> : <value>"; byte array values are
     * printed as text.
     *
     * @param anAttributes the event attributes
     */
    protected void displayEventAttributes(nEventAttributes anAttributes)
    {
        Enumeration lNames = anAttributes.getAttributeNamesEnumeration();
        while (lNames.hasMoreElements())
        {
            String lName = lNames.nextElement().toString();
            Object lValue = anAttributes.getAttribute(lName);
            if (lValue instanceof byte[])
            {
                lValue = new String((byte[]) lValue);
            }
            System.out.println("Attribute " + lName + " : " + lValue);
        }
    }

    /**
     * Prints each property of an event as "Property <key> : <value>"; nested property sets are
     * printed after their key, one level deeper.
     *
     * @param aProperties the event properties
     */
    protected void displayEventProperties(nEventProperties aProperties)
    {
        displayEventProperties(aProperties, "");
    }

    private void displayEventProperties(nEventProperties aProperties, String anIndent)
    {
        Enumeration lKeys = aProperties.getKeysAsStrings();
        while (lKeys.hasMoreElements())
        {
            String lKey = lKeys.nextElement().toString();
            Object lValue = aProperties.get(lKey);
            if (lValue instanceof nEventProperties)
            {
                System.out.println(anIndent + "Property " + lKey + " :");
                displayEventProperties((nEventProperties) lValue, anIndent + "  ");
            }
            else
            {
                System.out.println(anIndent + "Property " + lKey + " : " + lValue);
            }
        }
    }
}
