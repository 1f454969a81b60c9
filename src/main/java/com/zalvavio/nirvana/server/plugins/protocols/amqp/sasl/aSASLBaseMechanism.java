/*
 * Connects a Proton-J SASL engine to a javax.security.sasl server for one named mechanism. The
 * constructor builds the server's property map and creates the server. Each updateEngine call
 * feeds one client response to it, sends any challenge, and ends the exchange with an OK or AUTH
 * outcome.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.sasl;

import com.zalvavio.foundation.security.sasl.fSaslServerLoginContext;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Proton-J SASL Event handler which delegates the exchange to a
 * javax.security.sasl SaslServer for the given mechanism
 */
public class aSASLBaseMechanism extends aSASLEventHandler
{

    /**
     * Resolved once when the class loads, and falls back to "localhost" if the host name cannot be
     * resolved. Subclasses use it as a default.
     */
    protected static final String sServerName;
    static
    {
        String tmp;
        try
        {
            tmp = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            tmp = "localhost";
        }
        sServerName = tmp;
    }

    protected final SaslServer mySaslServer;
    /**
     * Set only when updateEngine sees completion, and stays false after a SaslException.
     */
    private boolean is_authenticated;

    public aSASLBaseMechanism(String mechs) throws SaslException
    {
        this(mechs, (String[][]) null);
    }

    public aSASLBaseMechanism(String mechs, final String[][] properties) throws SaslException
    {
        // Left null when no properties are given. Each inner array must hold a name then a value,
        // and a repeated name keeps its last value, e.g. {{"a","1"},{"a","2"}} maps a to "2".
        Map<String, String> pMap = null;
        if (properties != null)
        {
            pMap = new HashMap<String, String>();
            for (int i = 0; i != properties.length; i++)
            {
                String[] nameValue = properties[i];
                pMap.put(nameValue[0], nameValue[1]);
            }
        }
        mySaslServer = Sasl.createSaslServer(mechs, "amqp", sServerName, pMap,
                new fSaslServerLoginContext.CredentialsHandler());
    }

    public void updateEngine(org.apache.qpid.proton.engine.Sasl sasl, byte[] clientResponse)
    {
        if (aConstants.sDebug) {
            aConstants.log("SASL::>> Client-Response="
                    + (clientResponse == null ? null : clientResponse.length + "/"
                    + new String(clientResponse)));
        }

        // evaluateResponse takes a non-null array, so a missing response is evaluated as an empty
        // one.
        if (clientResponse == null)
            clientResponse = new byte[0];

        try
        {

            // Call evaluteResponse with this new buffer - may require additional processing
            // result would be a challenge or success
            byte[] data = mySaslServer.evaluateResponse(clientResponse);

            if (aConstants.sDebug) {
                aConstants.log("SASL::>> Server-Challenge="
                        + (data == null ? null : data.length + "/" + new String(data)) + " - complete=" +
                        mySaslServer.isComplete());
            }

            // A null or empty result means there is no challenge to send, though the exchange may
            // still be complete.
            if (data != null && data.length > 0)
                sasl.send(data, 0, data.length);

            if (mySaslServer.isComplete())
            {
                sasl.done(org.apache.qpid.proton.engine.Sasl.PN_SASL_OK);
                is_authenticated = true;
            }
        }
        catch (SaslException e)
        {
            // Any evaluation failure ends the exchange with the AUTH outcome and leaves
            // is_authenticated false.
            sasl.done(org.apache.qpid.proton.engine.Sasl.PN_SASL_AUTH);
            aConstants.log(e);
        }
    }

    /**
     * @return whether the authentication phase is now complete
     */
    public boolean isComplete() { return mySaslServer.isComplete(); }

    /**
     * @return the authenticated id of the validated user
     * @throws RuntimeException if called before the exchange is complete
     */
    public String getUser() { return mySaslServer.getAuthorizationID(); }

    public boolean isAuthenticated() {
        return is_authenticated;
    }
}
