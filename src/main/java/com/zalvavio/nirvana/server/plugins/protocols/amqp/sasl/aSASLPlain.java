package com.zalvavio.nirvana.server.plugins.protocols.amqp.sasl;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.sasl.fSaslServerLoginContext;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.aConstants;
import com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.ProtonEngine;
import com.softwareag.security.jaas.login.SagCredentials;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.qpid.proton.engine.Sasl;

/**
 * Proton-J SASL Event handler which handles Plain SASL
 *
 * Username/Password is parsed and then another mechanism is used to verify
 * user details
 */
public class aSASLPlain extends aSASLEventHandler
{

    private final ProtonEngine  myEngine;
    private String                      username;

    private boolean is_authenticated = false;

    public aSASLPlain(ProtonEngine myEngine)
    {
        this.myEngine = myEngine;
    }

    /**
     * Parses the PLAIN response and, if authentication is enabled, verifies the user.
     *
     * @param ss the sasl engine
     * @param clientResponse the client response holding the user name and password
     */
    public void updateEngine(Sasl ss, byte[] clientResponse)
    {
        if (aConstants.sDebug)
            aConstants.log("[" + myEngine.getSessionIDHex() + "] SASL-Plain response received, length=" + clientResponse.length);


        // State is reset on every call, so a failed response clears a user set earlier.
        username = null;
        is_authenticated = false;

        boolean success = false;

        // With authentication enabled the response is verified. Otherwise it is only parsed, and
        // any parsable user is accepted.
        if(fAuthentication.authenticationEnabled) {
            try {
                SagCredentials credentials = new SagCredentials();
                if(myEngine.getDriver() instanceof ProtocolDriver) {
                    ProtocolDriver driver = (ProtocolDriver)  myEngine.getDriver();
                    // On a secure transport the peer certificate chain is added to the
                    // credentials. If the peer is unverified, the credentials go without it.
                    if(driver.isSecure()) {
                        try {
                            credentials.setX509CertChain(
                                              driver.getPeerCertificateChain());
                        } catch (SSLPeerUnverifiedException e) {
                            // no cert details available
                        }
                    }
                }
                // Throws on rejected credentials, leaving username null and is_authenticated
                // false.
                username = fSaslServerLoginContext.processSaslPlainResponse(clientResponse, credentials);
                is_authenticated = true;
                success = true;
            } catch (Exception e) {
                aConstants.log(fLogLevel.ERROR, "[" + myEngine.getSessionIDHex() + "] SASL-Plain Authentication failed - " + e);
            }
        } else {
            try {
                // Only parse the response, the user is not verified
                List<String> response = fSaslServerLoginContext.parseSaslPlainResponse(clientResponse);
                // Element 0 is taken as alt and element 1 as the user name.
                String alt = response.get(0);
                username = response.get(1);
                if (aConstants.sDebug)
                    aConstants.log("[" + myEngine.getSessionIDHex() + "] User=" + username + " with alternative=" + alt + " - permitted=" + fSaslServerLoginContext.ALT_AUTHID_PERMITTED);

                // alt replaces the user name only when it is not null and ALT_AUTHID_PERMITTED is
                // set.
                if (alt != null && fSaslServerLoginContext.ALT_AUTHID_PERMITTED)
                {
                    username = alt;
                }
                // Success here means parsed, not verified, so is_authenticated stays false.
                success = true;
            } catch (Exception e) {
                aConstants.log(fLogLevel.LOG, "[" + myEngine.getSessionIDHex() + "] Failed to parse SASL response - " + e);
            }
        }

        // done is always called, so the exchange ends after this single response whatever the
        // outcome.
        ss.done(success ? Sasl.PN_SASL_OK : Sasl.PN_SASL_AUTH);

    }

    /**
     * @return whether the authentication phase is now complete
     */
    public boolean isComplete() {
        // PLAIN finishes in one step, so this is true even before any response is handled.
        return true;
    }

    /**
     * @return the id of the user, or null if the response could not be processed
     */
    public String getUser() { return username; }

    public boolean isAuthenticated() {
        return is_authenticated;
    }
}
